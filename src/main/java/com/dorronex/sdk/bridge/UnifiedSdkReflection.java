/*
 * Gives reflective script callers two static entry points: one sends messages into
 * UnifiedSdkBridge.onScript, the other fetches queued replies.
 */
package com.dorronex.sdk.bridge;

public final class UnifiedSdkReflection {
    private UnifiedSdkReflection() {
    }

    public static void sendToNative(String eventName, String payload) {
        UnifiedSdkBridge.onScript(eventName, payload);
    }

    public static String pollResult() {
        return UnifiedSdkBridge.pollResult();
    }
}
