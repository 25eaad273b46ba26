/*
 * Builds the ChannelConfig from the first source that yields one: a channel_config.json asset,
 * then a key=value pfgameinfo.txt asset, then manifest meta-data. A loader returns null only when
 * its source cannot be opened, read or parsed. A readable file with missing keys therefore still
 * wins and leaves those fields unset. When the chosen config has both an API base URL and a game
 * key, ApiClient is initialised with them as a side effect.
 */
package com.weldatra.sdk.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.weldatra.sdk.channel.ChannelConfig;
import com.weldatra.sdk.net.ApiClient;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConfigLoader {

    private static final String CONFIG_FILE = "channel_config.json";
    private static final String GAMEINFO_FILE = "pfgameinfo.txt";

    public static ChannelConfig loadFromAssets(Context context) {
        ChannelConfig config = loadChannelConfig(context);
        if (config == null) {
            config = loadFromGameInfo(context);
        }
        if (config == null) {
            config = loadFromManifest(context);
        }

        // Both values must be non-empty. Otherwise ApiClient is left untouched, but the config is
        // still returned.
        if (config != null && !TextUtils.isEmpty(config.getApiBaseUrl()) && !TextUtils.isEmpty(config.getGameKey())) {
            ApiClient.get().init(config.getApiBaseUrl(), config.getGameKey());
        }

        return config;
    }

    private static ChannelConfig loadChannelConfig(Context context) {
        try {
            InputStream is = context.getAssets().open(CONFIG_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without separators, which drops only newlines, and JSON treats
                // those as whitespace. Any exception from opening, reading or fromJson returns
                // null, which moves on to the game info file.
                sb.append(line);
            }
            reader.close();
            return ChannelConfig.fromJson(sb.toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static ChannelConfig loadFromGameInfo(Context context) {
        ChannelConfig config = new ChannelConfig();
        try {
            InputStream is = context.getAssets().open(GAMEINFO_FILE);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit 2 keeps every later '=' in the value: "a=b=c" gives key "a" and value
                // "b=c". Lines without '=' and unknown keys are skipped without error.
                String[] parts = line.split("=", 2);
                if (parts.length == 2) {
                    String key = parts[0].trim();
                    String value = parts[1].trim();
                    switch (key) {
                        case "game_id": config.setGameId(value); break;
                        case "game_key": config.setGameKey(value); break;
                        case "channel_id": config.setChannelId(value); break;
                        case "api_base_url": config.setApiBaseUrl(value); break;
                        case "login_callback_url": config.setLoginCallbackUrl(value); break;
                        case "pay_callback_url": config.setPayCallbackUrl(value); break;
                    }
                }
            }
            reader.close();
            return config;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the four meta-data keys below are read; login and pay callback URLs are never set from
     * the manifest.
     */
    private static ChannelConfig loadFromManifest(Context context) {
        ChannelConfig config = new ChannelConfig();
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            // With no meta-data an empty config is still returned, so this source yields null only
            // when the package lookup throws. Empty meta-data values are skipped, which leaves
            // those fields at their defaults.
            if (ai.metaData != null) {
                String channelId = ai.metaData.getString("WELDATRA_CHANNEL_ID");
                String gameId = ai.metaData.getString("WELDATRA_GAME_ID");
                String gameKey = ai.metaData.getString("WELDATRA_GAME_KEY");
                String apiBaseUrl = ai.metaData.getString("WELDATRA_API_BASE_URL");

                if (!TextUtils.isEmpty(channelId)) config.setChannelId(channelId);
                if (!TextUtils.isEmpty(gameId)) config.setGameId(gameId);
                if (!TextUtils.isEmpty(gameKey)) config.setGameKey(gameKey);
                if (!TextUtils.isEmpty(apiBaseUrl)) config.setApiBaseUrl(apiBaseUrl);
            }
            return config;
        } catch (Exception e) {
            return null;
        }
    }
}
