/*
 * Accepts a TapTap binding result only when it has exactly four keys: account:binding scope,
 * taptap provider, bound true and gameplay_authorized false.
 */
package com.dorronex.sdk.cn;

import org.json.JSONObject;

public final class NativeTapBindingResult {
    private NativeTapBindingResult() {
    }

    public static boolean valid(JSONObject result) {
        return result != null && result.length() == 4
                && "account:binding".equals(result.opt("scope"))
                && "taptap".equals(result.opt("provider"))
                && Boolean.TRUE.equals(result.opt("bound"))
                && Boolean.FALSE.equals(result.opt("gameplay_authorized"));
    }
}
