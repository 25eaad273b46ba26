/*
 * Decides whether two account:session snapshots describe one open cn session: both need
 * gameplay_authorized false, and six identity fields must be equal non-empty strings.
 */
package com.dorronex.sdk.cn;

import org.json.JSONObject;

/** Compares the session identity of two account:session snapshots. */
final class NativeTapBindingSession {
    private NativeTapBindingSession() {}

    static boolean same(JSONObject expected, JSONObject current) {
        if (expected == null || current == null) {
            return false;
        }
        JSONObject left = expected.optJSONObject("session");
        JSONObject right = current.optJSONObject("session");
        if (left == null || right == null
                || !"account:session".equals(expected.opt("scope"))
                || !"account:session".equals(current.opt("scope"))
                || !Boolean.FALSE.equals(expected.opt("gameplay_authorized"))
                || !Boolean.FALSE.equals(current.opt("gameplay_authorized"))) {
            return false;
        }
        // A missing, non-string or empty value on the left, or a different value on the right,
        // rejects the pair.
        for (String key : new String[]{"id", "player_account_id", "application_id",
                "distribution_id", "market", "status"}) {
            Object value = left.opt(key);
            if (!(value instanceof String) || ((String) value).isEmpty()
                    || !value.equals(right.opt(key))) {
                return false;
            }
        }
        // Both ids must match the same 26-character pattern, with the first character 0–7. A
        // missing authentication_provider counts as "password" on either side, so an absent value
        // and an explicit "password" compare equal.
        return "open".equals(left.opt("status")) && "cn".equals(left.opt("market"))
                && left.optString("id").matches("[0-7][0-9a-hjkmnp-tv-z]{25}")
                && left.optString("player_account_id").matches("[0-7][0-9a-hjkmnp-tv-z]{25}")
                && left.optString("authentication_provider", "password")
                .equals(right.optString("authentication_provider", "password"));
    }
}
