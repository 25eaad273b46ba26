/*
 * Registers a reflective proxy listener with the bootstrap class's attachHost and forwards host
 * pause and resume to that class. Each string event from the listener is relayed to Unity on the
 * main thread. The latest payload and the latest successful begin payload are kept for polling
 * through current and currentBegin. The activity is held only weakly, and close detaches the
 * listener by passing null and resets both cached strings to "{}".
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;

import org.json.JSONObject;

public final class NativeTapUnityLifecycle {
    private static final String FACTORY = "com.dorronex.sdk.cn.taptap.NativeTapTapUnityBootstrap";
    private final WeakReference<Activity> owner;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created once and reused, so every reattach on resume hands attachHost the same object.
     */
    private Object listener;
    private volatile String latest = "{}";
    private volatile String latestBegin = "{}";
    /**
     * After close, attach, invoke and any already-posted event do nothing.
     */
    private boolean closed;

    public NativeTapUnityLifecycle(Activity activity) {
        owner = new WeakReference<>(activity);
        attach();
    }

    public String current() {
        return latest;
    }

    public String currentBegin() {
        return latestBegin;
    }

    private void attach() {
        Activity activity = owner.get();
        if (closed || activity == null) return;
        // Reflection failures are swallowed, so without the bootstrap class the lifecycle stays
        // inert.
        try {
            Class<?> contract =
                Class.forName("com.dorronex.sdk.cn.taptap.NativeCnTapTapLogin$HostListener");
            if (listener == null) {
                listener =
                    Proxy.newProxyInstance(
                        contract.getClassLoader(),
                        new Class<?>[] {contract},
                        (proxy, method, args) -> {
                            // Only onEvent calls with a single String argument are relayed;
                            // anything else falls through to the checks below.
                            if ("onEvent".equals(method.getName())
                                && args != null
                                && args.length == 1
                                && args[0] instanceof String) {
                                String payload = (String) args[0];
                                // Handling is posted to the main looper and skipped if the object
                                // was closed or the activity was collected or destroyed.
                                main.post(
                                    () -> {
                                        Activity current = owner.get();
                                        if (closed || current == null || current.isDestroyed()) {
                                            return;
                                        }
                                        try {
                                            JSONObject body = new JSONObject(payload);
                                            // latestBegin changes only when code is 0 and binding
                                            // is non-empty: {"code":0,"binding":"x"} updates both
                                            // fields, {"code":1} updates only latest.
                                            if (body.optInt("code", -1) == 0
                                                && !body.optString("binding", "").isEmpty()) {
                                                latestBegin = payload;
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        // Unparsable payloads still update latest and are still
                                        // forwarded to Unity.
                                        latest = payload;
                                        UnityPlayer.UnitySendMessage(
                                            "PiFengSDKBridge", "OnNativeTapLifecycle", payload);
                                    });
                                return null;
                            }
                            // Object methods answer by identity so the proxy behaves consistently
                            // in hash-based collections; other methods return null.
                            if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                            if ("equals".equals(method.getName())) {
                                return args != null && args.length == 1 && proxy == args[0];
                            }
                            if ("toString".equals(method.getName())) return "NativeTapRestrictionListener";
                            return null;
                        });
            }
            // attachHost is called on every attach, even when the listener already exists.
            Class.forName(FACTORY)
                .getMethod("attachHost", Activity.class, contract)
                .invoke(null, activity, listener);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    public void onPause() {
        invoke("onHostPause");
    }

    public void onResume() {
        // Reattaches before resuming so the host has the listener again after a pause.
        attach();
        invoke("onHostResume");
    }

    private void invoke(String method) {
        Activity activity = owner.get();
        if (closed || activity == null) return;
        try {
            Class.forName(FACTORY).getMethod(method, Activity.class).invoke(null, activity);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    /**
     * The activity is captured before the reference is cleared; if it was already collected, null
     * is passed as the activity.
     */
    public void close() {
        Activity activity = owner.get();
        closed = true;
        latest = "{}";
        latestBegin = "{}";
        try {
            Class<?> contract =
                Class.forName("com.dorronex.sdk.cn.taptap.NativeCnTapTapLogin$HostListener");
            Class.forName(FACTORY)
                .getMethod("attachHost", Activity.class, contract)
                .invoke(null, activity, null);
        } catch (ReflectiveOperationException ignored) {
        }
        listener = null;
        owner.clear();
    }
}
