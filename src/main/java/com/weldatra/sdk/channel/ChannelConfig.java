/*
 * Holds the channel settings read from a JSON object by fromJson; the setters allow later changes.
 * Each key maps to one field, and a key that is missing or JSON null leaves its field null rather
 * than empty.
 */
package com.weldatra.sdk.channel;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Channel settings: game id and key, channel id, the platform server's base URL and the callback
 * URLs. The JSON form uses the keys of pfgameinfo.txt.
 */
public class ChannelConfig {
    private String gameId;
    private String gameKey;
    private String channelId;
    private String apiBaseUrl;
    private String loginCallbackUrl;
    private String payCallbackUrl;

    public static ChannelConfig fromJson(String json) {
        // The whole string is parsed as one JSON object; each field below is read from it by its
        // snake_case key.
        JsonObject object = new Gson().fromJson(json, JsonObject.class);
        ChannelConfig config = new ChannelConfig();
        config.gameId = text(object, "game_id");
        config.gameKey = text(object, "game_key");
        config.channelId = text(object, "channel_id");
        config.apiBaseUrl = text(object, "api_base_url");
        config.loginCallbackUrl = text(object, "login_callback_url");
        config.payCallbackUrl = text(object, "pay_callback_url");
        return config;
    }

    private static String text(JsonObject object, String key) {
        // Unlike DomesticSdk.text, this yields null for absent or JSON-null keys, so callers must
        // check for null, not for "".
        return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : null;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public void setApiBaseUrl(String apiBaseUrl) {
        this.apiBaseUrl = apiBaseUrl;
    }

    public String getLoginCallbackUrl() {
        return loginCallbackUrl;
    }

    public void setLoginCallbackUrl(String loginCallbackUrl) {
        this.loginCallbackUrl = loginCallbackUrl;
    }

    public String getPayCallbackUrl() {
        return payCallbackUrl;
    }

    public void setPayCallbackUrl(String payCallbackUrl) {
        this.payCallbackUrl = payCallbackUrl;
    }
}
