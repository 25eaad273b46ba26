package com.dorronex.sdk.cn;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends payment envelopes {operation, orderId?, accessToken?, body} to the platform's payment
 * endpoint for one environment and returns {status, body} with the server's JSON reply.
 */
public final class NativePaymentHttpClient {
    /**
     * A payment failure reported by its code; callers pass the code on unchanged.
     */
    public static final class Failure extends Exception {
        public final String code;

        public Failure(String code) {
            super(code);
            this.code = code;
        }
    }

    private final NativeAccountHttpClient.Config config;
    private final String environment;

    public NativePaymentHttpClient(NativeAccountHttpClient.Config config, String environment) {
        if (config == null || (!"sandbox".equals(environment) && !"production".equals(environment))) {
            throw new IllegalArgumentException("payment_config_invalid");
        }
        this.config = config;
        this.environment = environment;
    }

    /**
     * POSTs {market, environment, distribution_id, client_version, order_id, body} to
     * /api/payment/v1/applications/{applicationId}/{operation}. A non-2xx reply fails with the
     * server's error code, or payment_http_<status> when it gives none; a 2xx reply must carry
     * ok=true.
     */
    public JSONObject request(JSONObject envelope) throws Failure {
        String operation = envelope == null ? "" : envelope.optString("operation");
        Object token = envelope == null ? null : envelope.opt("accessToken");
        Object orderId = envelope == null ? null : envelope.opt("orderId");
        Object body = envelope == null ? null : envelope.opt("body");
        if (!operation.matches("[a-z][a-z0-9_]{0,63}") || (token != null && !(token instanceof String))
                || (orderId != null && !(orderId instanceof String)) || (body != null && !(body instanceof JSONObject))) {
            throw new Failure("payment_fields_invalid");
        }
        HttpURLConnection connection = null;
        int status;
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try {
            byte[] bytes = new JSONObject().put("market", config.market).put("environment", environment)
                    .put("distribution_id", config.distributionId).put("client_version", config.clientVersion)
                    .put("order_id", orderId == null ? JSONObject.NULL : orderId)
                    .put("body", body == null ? new JSONObject() : body).toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL(config.baseUrl + "/api/payment/v1/applications/" + config.applicationId + "/" + operation);
            connection = (HttpURLConnection) ("http".equals(url.getProtocol())
                    ? url.openConnection(Proxy.NO_PROXY) : url.openConnection());
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10_000);
            connection.setReadTimeout(20_000);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            status = connection.getResponseCode();
            // Error replies are read too, since they carry the server's error code.
            try (InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8_192];
                int count;
                while (input != null && (count = input.read(buffer)) != -1) {
                    if (read.size() + count > 262_144) throw new Failure("payment_response_invalid");
                    read.write(buffer, 0, count);
                }
            }
        } catch (Failure failure) {
            throw failure;
        } catch (Exception exception) {
            throw new Failure("payment_network_unavailable");
        } finally {
            if (connection != null) connection.disconnect();
        }
        JSONObject reply;
        try {
            reply = read.size() == 0 ? new JSONObject() : new JSONObject(new String(read.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            reply = new JSONObject();
        }
        if (status < 200 || status >= 300) {
            JSONObject error = reply.optJSONObject("error");
            Object code = error == null ? null : error.opt("code");
            throw new Failure(code instanceof String && ((String) code).matches("[a-z][a-z0-9_]{0,79}")
                    ? (String) code : "payment_http_" + status);
        }
        if (!Boolean.TRUE.equals(reply.opt("ok"))) throw new Failure("payment_response_invalid");
        try {
            return new JSONObject().put("status", status).put("body", reply);
        } catch (Exception impossible) {
            throw new Failure("payment_response_invalid");
        }
    }
}
