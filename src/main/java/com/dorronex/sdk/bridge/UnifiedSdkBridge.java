/*
 * Routes invocation requests from a script layer to one registered native Provider and queues the
 * replies for the script to fetch. Requests reach onScript either through the Cocos callback proxy
 * that register installs or by direct calls. A valid UNIFIED_SDK_INVOKE message is forwarded to
 * the provider, and its Callback answer becomes a UNIFIED_SDK_RESULT message. Results and
 * publishEvent notifications share one queue of JSON envelope strings, which pollResult drains one
 * entry per call. A provider must be set before requests arrive; otherwise each request fails with
 * provider_unavailable.
 */
package com.dorronex.sdk.bridge;

import android.util.Log;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class UnifiedSdkBridge {
    /**
     * onScript acts only on INVOKE_EVENT. The other two names label queued envelopes, so script
     * code tells replies from pushed events by eventName.
     */
    public static final String INVOKE_EVENT = "UNIFIED_SDK_INVOKE";
    public static final String RESULT_EVENT = "UNIFIED_SDK_RESULT";
    public static final String EVENT_EVENT = "UNIFIED_SDK_EVENT";

    /**
     * The payload passed in is never null. Each success or failure call on the Callback queues its
     * own result tagged with the request's requestId.
     */
    public interface Provider {
        void invoke(String providerKey, String method, JSONObject payload, Callback callback);
    }

    public interface Callback {
        void success(JSONObject result);
        void failure(String error);
    }

    private static final String TAG = "UnifiedSdkBridge";
    /**
     * Set only after the JsbBridge callback is installed. Once it is set, later register calls
     * just swap the provider.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean(false);
    /**
     * A lock-free FIFO: provider callbacks and publishEvent may add entries from any thread while
     * pollResult removes them.
     */
    private static final ConcurrentLinkedQueue<String> PENDING_SCRIPT_EVENTS = new ConcurrentLinkedQueue<>();
    /**
     * Volatile, so onScript on any thread sees the latest provider without taking the class lock.
     */
    private static volatile Provider provider;
    private static volatile Object callbackProxy;

    private UnifiedSdkBridge() {
    }

    /**
     * Sets the provider without touching JsbBridge, for scripts that call onScript through
     * UnifiedSdkReflection. REGISTERED stays unchanged, so a later register still installs the
     * callback.
     */
    public static synchronized void registerReflection(Provider nativeProvider) {
        if (nativeProvider == null) throw new IllegalArgumentException("provider_required");
        provider = nativeProvider;
    }

    /**
     * The provider is replaced on every call, even when already registered. If registration fails
     * and false is returned, the new provider stays set, so direct onScript calls still reach it.
     */
    public static synchronized boolean register(Provider nativeProvider) {
        if (nativeProvider == null) throw new IllegalArgumentException("provider_required");
        provider = nativeProvider;
        if (REGISTERED.get()) return true;
        try {
            // Cocos JsbBridge is resolved reflectively so the bridge works without a compile-time dependency.
            Class<?> jsbBridge = Class.forName("com.cocos.lib.JsbBridge");
            Class<?> callback = Class.forName("com.cocos.lib.JsbBridge$ICallback");
            // The handler forwards only onScript calls with at least two arguments, turning each
            // into text with String.valueOf. All other interface calls return null.
            callbackProxy = Proxy.newProxyInstance(
                    callback.getClassLoader(),
                    new Class<?>[]{callback},
                    (proxy, method, args) -> {
                        if ("onScript".equals(method.getName()) && args != null && args.length >= 2) {
                            onScript(String.valueOf(args[0]), String.valueOf(args[1]));
                        }
                        return null;
                    });
            // Tries setCallback first, then addICallback. If neither exists, NoSuchMethodException
            // falls through to the outer catch.
            Method set;
            try {
                set = jsbBridge.getMethod("setCallback", callback);
            } catch (NoSuchMethodException ignored) {
                set = jsbBridge.getMethod("addICallback", callback);
            }
            // Both lookups are static methods, so the receiver is null.
            set.invoke(null, callbackProxy);
            REGISTERED.set(true);
            Log.i(TAG, "registered");
            return true;
        } catch (Throwable error) {
            Log.e(TAG, "register_failed", error);
            callbackProxy = null;
            return false;
        }
    }

    public static void onScript(String eventName, String payloadText) {
        Log.i(TAG, "on_script=" + eventName);
        if (!INVOKE_EVENT.equals(eventName)) return;
        final JSONObject root;
        try {
            // A null payload is parsed as {}, which then fails the required-field check. Text that
            // does not parse is dropped without queuing any result.
            root = new JSONObject(payloadText == null ? "{}" : payloadText);
        } catch (Throwable ignored) {
            return;
        }
        // Example: {"requestId":"r1","providerKey":"p"} has no method, so a failure with requestId
        // r1, providerKey p and error invalid_invocation is queued.
        final String requestId = root.optString("requestId", "");
        final String providerKey = root.optString("providerKey", "");
        final String method = root.optString("method", "");
        if (requestId.length() == 0 || providerKey.length() == 0 || method.length() == 0) {
            sendFailure(requestId, providerKey, "invalid_invocation");
            return;
        }
        // A missing or non-object payload becomes an empty object, so the provider never receives
        // null.
        final JSONObject payload = root.optJSONObject("payload") == null ? new JSONObject() : root.optJSONObject("payload");
        // Reads the volatile field once, so the null check and the call use the same provider.
        Provider nativeProvider = provider;
        if (nativeProvider == null) {
            sendFailure(requestId, providerKey, "provider_unavailable");
            return;
        }
        try {
            nativeProvider.invoke(providerKey, method, payload, new Callback() {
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
            // An exception thrown synchronously by invoke becomes provider_request_failed. If the
            // provider had already answered through the Callback, two results are queued for the
            // same requestId.
            sendFailure(requestId, providerKey, "provider_request_failed");
        }
    }

    /**
     * Events without a providerKey or name are dropped. A null payload or timestamp is replaced
     * with {} or "".
     */
    public static void publishEvent(String providerKey, String name, JSONObject payload, String occurredAtISO) {
        if (providerKey == null || providerKey.length() == 0 || name == null || name.length() == 0) return;
        JSONObject root = new JSONObject();
        try {
            root.put("providerKey", providerKey);
            root.put("name", name);
            root.put("payload", payload == null ? new JSONObject() : payload);
            root.put("occurredAt", occurredAtISO == null ? "" : occurredAtISO);
            sendToScript(EVENT_EVENT, root.toString());
        } catch (Throwable ignored) {
        }
    }

    private static void sendFailure(String requestId, String providerKey, String error) {
        sendResult(requestId, providerKey, false, null, error);
    }

    /**
     * Builds {requestId, providerKey, ok} plus result on success or error on failure. A failure
     * with an empty error gets native_sdk_request_failed.
     */
    private static void sendResult(String requestId, String providerKey, boolean ok, JSONObject result, String error) {
        JSONObject root = new JSONObject();
        try {
            root.put("requestId", requestId == null ? "" : requestId);
            root.put("providerKey", providerKey == null ? "" : providerKey);
            root.put("ok", ok);
            if (ok) {
                root.put("result", result == null ? new JSONObject() : result);
            } else {
                root.put("error", error == null || error.length() == 0 ? "native_sdk_request_failed" : error);
            }
            sendToScript(RESULT_EVENT, root.toString());
        } catch (Throwable ignored) {
        }
    }

    /**
     * The inner JSON is stored as a string under payload, so script code parses the envelope and
     * then parses its payload again.
     */
    private static void sendToScript(String eventName, String payload) {
        JSONObject event = new JSONObject();
        try {
            event.put("eventName", eventName == null ? "" : eventName);
            event.put("payload", payload == null ? "" : payload);
            PENDING_SCRIPT_EVENTS.offer(event.toString());
        } catch (Throwable ignored) {
            Log.w(TAG, "queue_script_event_failed");
        }
    }

    /**
     * Returns the oldest queued envelope, or "" when the queue is empty, so script code polls
     * until it gets "".
     */
    public static String pollResult() {
        String value = PENDING_SCRIPT_EVENTS.poll();
        if (value != null) Log.i(TAG, "poll_result=ready");
        return value == null ? "" : value;
    }
}
