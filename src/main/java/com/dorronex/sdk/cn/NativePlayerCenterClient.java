/*
 * Sends authenticated POST requests to a player-center HTTP API and returns either a parsed JSON
 * reply or raw image bytes. transport binds a configuration into a Transport whose two methods
 * both go through exchange. exchange checks the section, action and token, builds a JSON or
 * multipart body, runs one call on the shared client and reads the reply under a size cap. Non-2xx
 * replies surface as Failure with the status code, and every other rejection is an IOException
 * with a fixed message.
 */
package com.dorronex.sdk.cn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.CookieJar;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class NativePlayerCenterClient {
    public interface Transport {
        JSONObject request(String token, String section, String action, JSONObject body, String key, byte[] image) throws Exception;
        byte[] image(String token, String section, String action, JSONObject body) throws Exception;
    }

    /**
     * Thrown for any non-2xx status so callers can branch on the code; a 404 gives the message
     * player_center_http_404.
     */
    public static final class Failure extends IOException {
        public final int status;
        public Failure(int status) { super("player_center_http_" + status); this.status = status; }
    }

    public static Transport transport(final NativeAccountHttpClient.Config config) {
        return new Transport() {
            @Override public JSONObject request(String token, String section, String action, JSONObject body, String key, byte[] image) throws Exception {
                byte[] bytes = NativePlayerCenterClient.exchange(config, token, section, action, body, key, image, 1048576, false);
                JSONObject response = new JSONObject(new String(bytes, "UTF-8"));
                // Only a JSON boolean true under ok passes: a missing field, the string "true" or
                // 1 all fail. A body that is not a JSON object already fails in the constructor
                // above.
                if (!Boolean.TRUE.equals(response.opt("ok"))) throw new IOException("player_center_response_invalid");
                return response;
            }
            @Override public byte[] image(String token, String section, String action, JSONObject body) throws Exception {
                // Image replies get an 8 MiB cap and the Content-Type check, and this path never
                // sends an idempotency key or an upload.
                return NativePlayerCenterClient.exchange(config, token, section, action, body, null, null, 8388608, true);
            }
        };
    }

    private static byte[] exchange(NativeAccountHttpClient.Config config, String token, String section, String action, JSONObject body, String key, byte[] image, int responseLimit, boolean imageResponse) throws Exception {
        // Only two sections and ten actions are accepted, and the token must be us1_a_ followed by
        // exactly 43 letters, digits, underscores or hyphens.
        if ((!"feedback".equals(section) && !"personal-profile".equals(section)) ||
                !action.matches("create|list|detail|reply|read|unread|upload|attachment|save|avatar") ||
                token == null || !token.matches("us1_a_[A-Za-z0-9_-]{43}")) throw new IOException("player_center_scope_invalid");
        RequestBody requestBody;
        if (image != null) {
            // Empty images are rejected, and the upper bound depends on the section: 1 MiB for
            // personal-profile and 8 MiB for feedback, so a 2 MB photo fails only for the profile.
            if (image.length < 1 || image.length > ("personal-profile".equals(section) ? 1048576 : 8388608)) {
                throw new IOException("player_center_image_limit");
            }
            MultipartBody.Builder multipart = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("image", "image.jpg", RequestBody.create(image, MediaType.parse("image/jpeg")));
            // Of the JSON body, only expected_version is carried into the multipart form.
            if (body.has("expected_version")) multipart.addFormDataPart("expected_version", body.get("expected_version").toString());
            requestBody = multipart.build();
        } else {
            byte[] payload = body.toString().getBytes("UTF-8");
            // The 32768 limit applies to the UTF-8 bytes, so multi-byte characters count more than
            // once.
            if (payload.length > 32768) throw new IOException("player_center_body_limit");
            requestBody = RequestBody.create(payload, MediaType.parse("application/json; charset=utf-8"));
        }
        Request.Builder builder = new Request.Builder()
                .url(config.baseUrl + "/api/player/v1/applications/" + config.applicationId + "/" + section + "/" + action)
                .header("Authorization", "Bearer " + token)
                .header("Accept", imageResponse ? "image/jpeg, image/png, image/webp" : "application/json")
                .post(requestBody);
        if (key != null) {
            if (!key.matches("[A-Za-z0-9._:-]{8,190}")) throw new IOException("player_center_key_invalid");
            builder.header("Idempotency-Key", key);
        }
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) throw new Failure(response.code());
            // contentLength is -1 when the length is unknown, which passes this check; the read
            // loop below then enforces the cap on the bytes actually received.
            if (response.body() == null || response.body().contentLength() > responseLimit) throw new IOException("player_center_response_limit");
            if (imageResponse && !response.header("Content-Type", "").matches("image/(jpeg|png|webp)(;.*)?")) {
                throw new IOException("player_center_image_invalid");
            }
            try (InputStream stream = response.body().byteStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192]; int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Checking before each write allows exactly responseLimit bytes and fails on
                    // the first chunk that would go past it.
                    if (output.size() + read > responseLimit) throw new IOException("player_center_response_limit");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        }
    }

    /**
     * One client serves every call, with no cookies, no auth retries, no proxy, no cache, no
     * redirects and no connection retries. The 35-second call timeout bounds the whole call on top
     * of the 8-second connect and 30-second read limits.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE)
            .proxy(Proxy.NO_PROXY).cache(null).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false)
            .connectTimeout(8, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).callTimeout(35, TimeUnit.SECONDS)
            .addNetworkInterceptor(chain -> {
                Response response = chain.proceed(chain.request());
                // Removing Retry-After from a 503 keeps OkHttp's follow-up handling from repeating
                // the request, so the 503 reaches exchange and becomes a Failure.
                return response.code() == 503 ? response.newBuilder().removeHeader("Retry-After").build() : response;
            })
            .build();
}
