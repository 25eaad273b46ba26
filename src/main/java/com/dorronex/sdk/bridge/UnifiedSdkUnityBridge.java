/*
 * Passes Unity requests to a registered Provider and sends each answer straight back to a named
 * Unity object through UnitySendMessage, with no queue. onUnityInvoke parses a JSON request,
 * checks that requestId, providerKey and method are present, and calls the provider with a
 * Callback. Each Callback answer becomes one result message. register sets the provider and
 * optionally the target object name. unregister clears the provider only when the caller still
 * owns it.
 */
package com.dorronex.sdk.bridge;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public final class UnifiedSdkUnityBridge {
    public interface Provider {
        void invoke(String providerKey, String method, JSONObject payload, Callback callback);
    }

    public interface Callback {
        void success(JSONObject result);
        void failure(String error);
    }

    private static final String TAG = "UnifiedSdkUnityBridge";
    private static volatile Provider provider;
    /**
     * Target object for results. It changes only when register receives a non-empty name.
     */
    private static volatile String unityObjectName = "PiFengSDKBridge";

    private UnifiedSdkUnityBridge() {
    }

    /**
     * Always returns true. A null or empty objectName keeps the current target name.
     */
    public static synchronized boolean register(String objectName, Provider nativeProvider) {
        if (nativeProvider == null) throw new IllegalArgumentException("provider_required");
        provider = nativeProvider;
        if (objectName != null && objectName.length() != 0) unityObjectName = objectName;
        Log.i(TAG, "registered");
        return true;
    }

    /**
     * Uses an identity comparison, so a caller that was replaced by a newer provider cannot clear
     * it.
     */
    public static synchronized void unregister(Provider currentProvider) {
        if (provider == currentProvider) {
            provider = null;
        }
    }

    public static void onUnityInvoke(String payloadText) {
        final JSONObject root;
        try {
            // A null payloadText is parsed as {}. Text that fails to parse is still answered, with
            // invalid_invocation and empty ids.
            root = new JSONObject(payloadText == null ? "{}" : payloadText);
        } catch (Throwable ignored) {
            sendResult("", "", false, null, "invalid_invocation");
            return;
        }
        final String requestId = root.optString("requestId", "");
        final String providerKey = root.optString("providerKey", "");
        final String method = root.optString("method", "");
        if (requestId.length() == 0 || providerKey.length() == 0 || method.length() == 0) {
            sendResult(requestId, providerKey, false, null, "invalid_invocation");
            return;
        }
        JSONObject payload = root.optJSONObject("payload");
        // Reads the volatile field once, so the null check and the call use the same provider.
        Provider nativeProvider = provider;
        if (nativeProvider == null) {
            sendResult(requestId, providerKey, false, null, "provider_unavailable");
            return;
        }
        try {
            // An empty error string from the provider is replaced with provider_request_failed,
            // the same text used when invoke throws.
            nativeProvider.invoke(providerKey, method, payload == null ? new JSONObject() : payload, new Callback() {
                @Override
                public void success(JSONObject result) {
                    sendResult(requestId, providerKey, true, result, null);
                }

                @Override
                public void failure(String error) {
                    sendResult(requestId, providerKey, false, null, error == null || error.length() == 0 ? "provider_request_failed" : error);
                }
            });
        } catch (Throwable ignored) {
            sendResult(requestId, providerKey, false, null, "provider_request_failed");
        }
    }

    /**
     * Sends the same {requestId, providerKey, ok, result|error} shape as UnifiedSdkBridge to the
     * OnUnifiedSdkResult method of the target object. Any failure while sending is only logged.
     */
    private static void sendResult(String requestId, String providerKey, boolean ok, JSONObject result, String error) {
        JSONObject root = new JSONObject();
        try {
            root.put("requestId", requestId == null ? "" : requestId);
            root.put("providerKey", providerKey == null ? "" : providerKey);
            root.put("ok", ok);
            if (ok) root.put("result", result == null ? new JSONObject() : result);
            else root.put("error", error == null || error.length() == 0 ? "native_sdk_request_failed" : error);
            UnityPlayer.UnitySendMessage(unityObjectName, "OnUnifiedSdkResult", root.toString());
        } catch (Throwable ignored) {
            Log.w(TAG, "send_result_failed");
        }
    }
}
