/*
 * Builds the account SDK's configuration from a JSON profile and rejects the whole profile with
 * IllegalArgumentException("account_profile_invalid") on any unexpected key, wrong type or invalid
 * value. The constructor checks the key set first. It then builds the
 * NativeAccountHttpClient.Config for the cn market, the policy records for terms, privacy and an
 * optional third-party SDK, and an optional game server target. After construction the object is
 * read through its public fields and two accessor methods, which produce JSON targets for login
 * and game connection.
 */
package com.dorronex.sdk.cn;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public final class NativeAccountUnityProfile {
    public final NativeAccountHttpClient.Config account;
    public final NativeAccountLoginUi.Policy terms;
    public final String privacyVersion;
    public final String privacyUrl;
    public final String thirdPartySdkVersion;
    public final String thirdPartySdkUrl;
    public final boolean sandbox;
    /**
     * The three game fields are set together from gameTarget; gameServerId and the origin are null
     * and the number is 0 when no target was given.
     */
    private final String gameServerId;
    private final int gameServerNumber;
    private final String gameGatewayOrigin;

    public NativeAccountUnityProfile(JSONObject source) {
        try {
            // These are the ten keys every profile needs; optional keys are added below only when
            // present, so the later size and membership checks together demand exactly this set.
            Set<String> fields = new HashSet<>(Arrays.asList(
                    "baseUrl", "applicationId", "distributionId", "clientVersion", "sandbox",
                    "allowLoopbackHttp", "termsVersion", "termsUrl", "privacyVersion", "privacyUrl"));
            if (source == null) {
                throw new Exception();
            }
            // The third-party SDK version and URL come as a pair: one without the other fails.
            if (source.has("thirdPartySdkVersion") != source.has("thirdPartySdkUrl")) {
                throw new Exception();
            }
            if (source.has("thirdPartySdkUrl")) {
                fields.add("thirdPartySdkVersion");
                fields.add("thirdPartySdkUrl");
            }
            if (source.has("gameTarget")) {
                fields.add("gameTarget");
            }
            if (source.has("nativeCnRoleCreation")) {
                fields.add("nativeCnRoleCreation");
            }
            // Size alone cannot catch an unknown key standing in for a required one, so each key
            // is also checked against the set; together they reject both missing and extra keys.
            if (source.length() != fields.size()) {
                throw new Exception();
            }
            Iterator<String> keys = source.keys();
            while (keys.hasNext()) {
                if (!fields.contains(keys.next())) {
                    throw new Exception();
                }
            }
            if (!(source.opt("sandbox") instanceof Boolean)
                    || !(source.opt("allowLoopbackHttp") instanceof Boolean)) {
                throw new Exception();
            }
            sandbox = source.getBoolean("sandbox");
            if (source.has("nativeCnRoleCreation")
                    && !(source.opt("nativeCnRoleCreation") instanceof Boolean)) {
                throw new Exception();
            }
            // Role creation defaults to false and, when enabled, needs a gameTarget.
            boolean roleCreation = source.optBoolean("nativeCnRoleCreation", false);
            if (roleCreation && !source.has("gameTarget")) {
                throw new Exception();
            }
            // Market is fixed to cn, and the language comes from the device default locale at
            // construction time.
            account = new NativeAccountHttpClient.Config(
                    text(source, "baseUrl"),
                    text(source, "applicationId"),
                    text(source, "distributionId"),
                    text(source, "clientVersion"),
                    source.getBoolean("sandbox"),
                    source.getBoolean("allowLoopbackHttp"),
                    "cn",
                    NativeSdkStrings.language(Locale.getDefault()),
                    roleCreation);
            privacyVersion = text(source, "privacyVersion");
            privacyUrl = text(source, "privacyUrl");
            thirdPartySdkVersion = source.has("thirdPartySdkVersion")
                    ? text(source, "thirdPartySdkVersion") : null;
            thirdPartySdkUrl = source.has("thirdPartySdkUrl")
                    ? text(source, "thirdPartySdkUrl") : null;
            // Policies built here only to validate their values.
            if (thirdPartySdkUrl != null) {
                new NativeAccountLoginUi.Policy(thirdPartySdkVersion, thirdPartySdkUrl);
            }
            terms = new NativeAccountLoginUi.Policy(
                    text(source, "termsVersion"), text(source, "termsUrl"),
                    privacyVersion, privacyUrl);
            new NativeAccountLoginUi.Policy(privacyVersion, privacyUrl);
            if (source.has("gameTarget")) {
                JSONObject target = source.getJSONObject("gameTarget");
                Object number = target.opt("serverNumber");
                // gameTarget must hold exactly three keys, with serverNumber an Integer or Long
                // from 1 to 32767, so it fits the int field.
                if (target.length() != 3
                        || !(number instanceof Integer || number instanceof Long)
                        || ((Number) number).longValue() < 1
                        || ((Number) number).longValue() > 32767) {
                    throw new Exception();
                }
                gameServerId = text(target, "serverId");
                gameServerNumber = ((Number) number).intValue();
                String origin = text(target, "gatewayOrigin");
                URI uri = new URI(origin);
                // The gateway origin must be https with a host, no user info, query or fragment, a
                // port if any in 1..65535, and a path that is empty or a single slash.
                if (!gameServerId.matches("[0-7][0-9a-hjkmnp-tv-z]{25}")
                        || origin.length() > 2048 || origin.matches("(?s).*[\\x00-\\x20\\x7f].*")
                        || !"https".equals(uri.getScheme()) || uri.getHost() == null
                        || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                        || uri.getRawFragment() != null || uri.getPort() == 0
                        || uri.getPort() > 65535
                        || !(uri.getRawPath().isEmpty() || "/".equals(uri.getRawPath()))) {
                    throw new Exception();
                }
                // The stored origin is rebuilt from scheme and raw authority, so a trailing slash
                // is dropped and any explicit port is kept.
                gameGatewayOrigin = "https://" + uri.getRawAuthority();
            } else {
                gameServerId = null;
                gameGatewayOrigin = null;
                gameServerNumber = 0;
            }
        } catch (Exception ignored) {
            throw new IllegalArgumentException("account_profile_invalid");
        }
    }

    private static String text(JSONObject source, String name) throws Exception {
        Object value = source.opt(name);
        if (!(value instanceof String)) {
            throw new Exception();
        }
        return (String) value;
    }

    /**
     * Exposes only the four login connection fields of the validated config.
     */
    public JSONObject loginTarget() {
        try {
            return new JSONObject()
                    .put("baseUrl", account.baseUrl)
                    .put("applicationId", account.applicationId)
                    .put("distributionId", account.distributionId)
                    .put("clientVersion", account.clientVersion);
        } catch (Exception ignored) {
            throw new IllegalStateException("account_profile_invalid");
        }
    }

    /**
     * Returns an empty object when no game target was configured, otherwise five fields combining
     * the config's ids with the server target.
     */
    public JSONObject gameTarget() {
        try {
            JSONObject target = new JSONObject();
            if (gameServerId != null) {
                target.put("applicationId", account.applicationId)
                        .put("distributionId", account.distributionId)
                        .put("serverId", gameServerId)
                        .put("serverNumber", gameServerNumber)
                        .put("gatewayOrigin", gameGatewayOrigin);
            }
            return target;
        } catch (Exception ignored) {
            throw new IllegalStateException("account_profile_invalid");
        }
    }
}
