package com.dorronex.standin;

import android.util.Log;

import com.dorronex.sdk.bridge.UnifiedSdkUnityBridge;

/**
 * Shared part of the channel vendors' stand-ins (Huawei, OPPO, Xiaomi, vivo, HONOR sign-in and
 * billing SDKs, which are not rebuilt): install checks its arguments and registers a provider that
 * answers every request with a failure naming its vendor; destroy unregisters it.
 */
public final class ChannelStandIn {
    private final String vendor;
    private UnifiedSdkUnityBridge.Provider provider;

    public ChannelStandIn(String vendor) {
        this.vendor = vendor;
    }

    public synchronized Boolean install(String callbackName, Object... arguments) {
        for (Object argument : arguments) {
            if (argument == null || argument instanceof String && ((String) argument).trim().isEmpty()) {
                Log.w(vendor, "install_argument_missing");
                return Boolean.FALSE;
            }
        }
        provider = (providerKey, method, payload, callback) -> callback.failure(vendor + "_sdk_unavailable");
        return UnifiedSdkUnityBridge.register(callbackName, provider);
    }

    public synchronized void destroy() {
        if (provider != null) UnifiedSdkUnityBridge.unregister(provider);
        provider = null;
    }
}
