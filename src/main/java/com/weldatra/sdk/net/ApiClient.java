package com.weldatra.sdk.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts form requests to the platform server at api_base_url. Every request carries the game key
 * and the current token. Callbacks run on a worker thread; callers switch threads themselves.
 */
public class ApiClient {
    private static final ApiClient instance = new ApiClient();

    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "weldatra-api");
        thread.setDaemon(true);
        return thread;
    });
    private volatile String baseUrl;
    private volatile String gameKey;
    private volatile String token = "";

    public interface ApiCallback {
        void onResponse(String body);

        void onFailure(String error);
    }

    public static ApiClient get() {
        return instance;
    }

    public void init(String baseUrl, String gameKey) {
        this.baseUrl = baseUrl;
        this.gameKey = gameKey;
    }

    public void setToken(String token) {
        this.token = token == null ? "" : token;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void post(String path, Map<String, String> params, final ApiCallback callback) {
        final String base = baseUrl;
        if (base == null || base.isEmpty()) {
            callback.onFailure("SDK未配置服务器地址");
            return;
        }
        final StringBuilder form = new StringBuilder()
                .append("game_key=").append(encode(gameKey))
                .append("&token=").append(encode(token));
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.append('&').append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        final String url = base.endsWith("/") ? base + path : base + "/" + path;
        executor.execute(() -> {
            String body;
            int code;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(15000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                code = connection.getResponseCode();
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                body = in == null ? "" : read(in);
                connection.disconnect();
            } catch (Exception e) {
                callback.onFailure("网络请求失败");
                return;
            }
            if (code >= 200 && code < 300) {
                callback.onResponse(body);
            } else {
                callback.onFailure("服务器错误(" + code + ")");
            }
        });
    }

    private static String read(InputStream in) throws java.io.IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }
}
