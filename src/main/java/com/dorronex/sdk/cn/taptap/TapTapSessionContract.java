/*
 * Returns true only when the authenticated JSON has a "session" object whose
 * authentication_provider is "taptap", and the restored JSON's user_identifier equals openId. Its
 * realname_verified must also be Boolean.FALSE itself, so a missing key or the string "false"
 * fails. Any null input gives false.
 */
package com.dorronex.sdk.cn.taptap;

import org.json.JSONObject;

/** Checks that a restored session belongs to the authenticated TapTap account. */
public final class TapTapSessionContract {
    private TapTapSessionContract() {
    }

    public static boolean matches(
            JSONObject authenticated,
            JSONObject restored,
            String openId
    ) {
        JSONObject session = authenticated == null
                ? null : authenticated.optJSONObject("session");
        return session != null
                && "taptap".equals(session.opt("authentication_provider"))
                && restored != null
                && openId != null
                && openId.equals(restored.opt("user_identifier"))
                && Boolean.FALSE.equals(restored.opt("realname_verified"));
    }
}
