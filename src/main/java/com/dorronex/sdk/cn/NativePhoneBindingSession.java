package com.dorronex.sdk.cn;

import org.json.JSONObject;

final class NativePhoneBindingSession {
    private NativePhoneBindingSession() {}

    /**
     * Returns {@code current} when it refers to the same session as
     * {@code expected}, otherwise {@code null}.
     */
    static JSONObject latest(JSONObject expected, JSONObject current) {
        // Whether two sessions match is decided by NativeTapBindingSession.same alone.
        return NativeTapBindingSession.same(expected, current) ? current : null;
    }
}
