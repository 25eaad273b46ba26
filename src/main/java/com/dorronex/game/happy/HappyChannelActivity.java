/*
 * Installs one channel provider at activity creation, choosing it by the provider key in the
 * manifest metadata and loading that provider's bootstrap class by reflection. Each branch of
 * installSelected calls the bootstrap's static install method with its own argument list. The
 * loaded class is kept in bootstrapClass so that onActivityResult and onDestroy can reach the same
 * bootstrap later. The installed flag gates the public methods: until install succeeds they throw
 * or report nothing.
 */
package com.dorronex.game.happy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.dorronex.sdk.bridge.UnifiedSdkUnityBridge;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;

/** Installs the channel provider selected in the manifest metadata. */
public final class HappyChannelActivity extends UnityPlayerActivity {

    /**
     * Prepended to every metadata key, so required(metadata, "app_id") reads
     * "unified.channel.app_id".
     */
    private static final String META_PREFIX = "unified.channel.";
    private boolean installed;
    private String providerKey = "";
    private Class<?> bootstrapClass;

    /**
     * super.onCreate runs first. Any failure after it throws, so the activity never runs without a
     * provider installed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle metadata = getPackageManager().getApplicationInfo(
                getPackageName(), PackageManager.GET_META_DATA
            ).metaData;
            // Null when the manifest declares no metadata at all.
            if (metadata == null) {
                throw new IllegalStateException("channel_metadata_missing");
            }
            providerKey = required(metadata, "provider");
            installed = installSelected(metadata);
            if (!installed) {
                throw new IllegalStateException("channel_provider_install_failed");
            }
            Log.i(
                "HappyChannel",
                "installed provider=" + providerKey + "; nativeFusionAccounts=false"
            );
        } catch (RuntimeException error) {
            throw error;
        } catch (Throwable error) {
            throw new IllegalStateException("channel_provider_install_failed", error);
        }
    }

    /**
     * Calls the selected provider bootstrap's static install method.
     */
    private boolean installSelected(Bundle metadata) throws Exception {
        String appId = required(metadata, "app_id");
        // Only the first supported key gets the first bridge name. Every other key, supported or
        // not, gets the second.
        String callbackName = "huawei".equals(providerKey) ? "HuaweiSDKBridge" : "PiFengSDKBridge";

        // Each branch sets bootstrapClass before invoking install, so the field holds the class
        // even when install returns false. The parameter types must match the bootstrap's install
        // signature exactly, because getMethod looks it up by those types. A mismatch surfaces
        // from onCreate as a wrapped NoSuchMethodException.
        if ("huawei".equals(providerKey)) {
            bootstrapClass = Class.forName(
                "com.dorronex.sdk.cn.huawei.HuaweiChannelUnityBootstrap"
            );
            return invokeInstall(
                new Class<?>[] {
                    Context.class, Activity.class,
                    String.class, String.class, String.class
                },
                new Object[] {
                    getApplicationContext(), this, appId,
                    required(metadata, "package_name"), callbackName
                }
            );
        }
        if ("oppo".equals(providerKey)) {
            bootstrapClass = Class.forName(
                "com.dorronex.sdk.cn.oppo.OppoChannelUnityBootstrap"
            );
            return invokeInstall(
                new Class<?>[] {
                    Context.class, Activity.class,
                    String.class, String.class, String.class
                },
                new Object[] {
                    getApplicationContext(), this, appId,
                    required(metadata, "app_secret"), callbackName
                }
            );
        }
        if ("xiaomi".equals(providerKey)) {
            bootstrapClass = Class.forName(
                "com.dorronex.sdk.cn.xiaomi.XiaomiChannelUnityBootstrap"
            );
            // This provider takes "mode" before appId, so the argument order differs from the
            // other branches.
            return invokeInstall(
                new Class<?>[] {
                    Context.class, Activity.class,
                    String.class, String.class, String.class, String.class, String.class
                },
                new Object[] {
                    getApplicationContext(), this,
                    required(metadata, "mode"), appId,
                    required(metadata, "app_key"),
                    required(metadata, "package_name"), callbackName
                }
            );
        }
        if ("vivo".equals(providerKey)) {
            bootstrapClass = Class.forName(
                "com.dorronex.sdk.cn.vivo.VivoChannelUnityBootstrap"
            );
            return invokeInstall(
                new Class<?>[] {
                    Context.class, Activity.class, String.class, String.class
                },
                new Object[] {getApplicationContext(), this, appId, callbackName}
            );
        }
        if ("honor".equals(providerKey)) {
            bootstrapClass = Class.forName(
                "com.dorronex.sdk.cn.honor.HonorChannelUnityBootstrap"
            );
            return invokeInstall(
                new Class<?>[] {
                    Context.class, Activity.class,
                    String.class, String.class, String.class
                },
                new Object[] {
                    getApplicationContext(), this, appId,
                    required(metadata, "cp_id"), callbackName
                }
            );
        }
        // Reached for any unknown key. The message survives because onCreate rethrows runtime
        // exceptions unchanged.
        throw new IllegalStateException("channel_provider_unsupported");
    }

    /**
     * The method is invoked statically with a null receiver. Only Boolean.TRUE counts as success,
     * so a null or non-boolean result means failure.
     */
    private boolean invokeInstall(
        Class<?>[] parameterTypes,
        Object[] arguments
    ) throws Exception {
        Method install = bootstrapClass.getMethod("install", parameterTypes);
        Object result = install.invoke(null, arguments);
        return Boolean.TRUE.equals(result);
    }

    /**
     * Returns the trimmed value. A missing or whitespace-only entry throws with the suffix in the
     * message, e.g. "cp_id" gives "channel_cp_id_missing".
     */
    private static String required(Bundle metadata, String suffix) {
        String value = metadata.getString(META_PREFIX + suffix, "").trim();
        if (value.length() == 0) {
            throw new IllegalStateException("channel_" + suffix + "_missing");
        }
        return value;
    }

    public boolean isUnifiedSdkAvailable() {
        return installed;
    }

    public boolean isNativeFusionAccountMode() {
        return false;
    }

    /**
     * Empty until install has succeeded, and again after onDestroy.
     */
    public String unifiedSdkProviderKey() {
        return installed ? providerKey : "";
    }

    /**
     * The check runs on the caller's thread and throws there. The query itself is posted to the UI
     * thread.
     */
    public void huaweiQueryProducts() {
        if (!installed || !"huawei".equals(providerKey)) {
            throw new IllegalStateException("huawei_provider_required");
        }
        runOnUiThread(() -> {
            try {
                Class<?> iap = Class.forName(
                    "com.dorronex.game.happy.HappyHuaweiIap"
                );
                iap.getMethod("query", Activity.class).invoke(null, HappyChannelActivity.this);
            } catch (Exception error) {
                Log.e(
                    "HappyHuaweiIap",
                    "catalog_helper_failed type=" + error.getClass().getSimpleName()
                );
            }
        });
    }

    public void unifiedSdkInvoke(String request) {
        if (!installed) {
            throw new IllegalStateException("channel_provider_unavailable");
        }
        UnifiedSdkUnityBridge.onUnityInvoke(request);
    }

    /**
     * When the bootstrap returns true it has consumed the result, and super is skipped. A
     * bootstrap without this method falls through to super. Any other failure is rethrown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bootstrapClass != null) {
            try {
                Method onResult = bootstrapClass.getMethod(
                    "onActivityResult", int.class, int.class, Intent.class
                );
                if (Boolean.TRUE.equals(
                    onResult.invoke(null, requestCode, resultCode, data)
                )) {
                    return;
                }
            } catch (NoSuchMethodException ignored) {
            } catch (Throwable error) {
                throw new IllegalStateException("channel_activity_result_failed", error);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Errors from the bootstrap's destroy are swallowed so that state is always reset and
     * super.onDestroy always runs.
     */
    @Override
    protected void onDestroy() {
        try {
            if (bootstrapClass != null) {
                bootstrapClass.getMethod("destroy").invoke(null);
            }
        } catch (Throwable ignored) {
        }
        installed = false;
        bootstrapClass = null;
        super.onDestroy();
    }
}
