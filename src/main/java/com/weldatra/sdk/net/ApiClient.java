package com.weldatra.sdk.net;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Posts form requests to the platform server at api_base_url. Every request carries the game key
 * and the current token. Callbacks run on OkHttp's thread; callers switch threads themselves.
 */
public class ApiClient {
    private static final ApiClient instance = new ApiClient();

    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();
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
        if (baseUrl == null || baseUrl.isEmpty()) {
            callback.onFailure("SDK未配置服务器地址");
            return;
        }
        FormBody.Builder form = new FormBody.Builder()
                .add("game_key", gameKey == null ? "" : gameKey)
                .add("token", token);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        String url = baseUrl.endsWith("/") ? baseUrl + path : baseUrl + "/" + path;
        Request request;
        try {
            request = new Request.Builder().url(url).post(form.build()).build();
        } catch (IllegalArgumentException e) {
            callback.onFailure("服务器地址无效");
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure("网络请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body() == null ? "" : response.body().string();
                response.close();
                if (response.isSuccessful()) {
                    callback.onResponse(body);
                } else {
                    callback.onFailure("服务器错误(" + response.code() + ")");
                }
            }
        });
    }
}
