package com.dorronex.sdk.cn.xiaomi;

import android.app.Activity;
import android.content.Context;

import com.dorronex.standin.ChannelStandIn;

/** Stand-in for the Xiaomi channel SDK's Unity bootstrap (the vendor's SDK is not rebuilt). */
public final class XiaomiChannelUnityBootstrap {
    private static final ChannelStandIn STAND_IN = new ChannelStandIn("xiaomi");

    private XiaomiChannelUnityBootstrap() {
    }

    public static Boolean install(Context context, Activity activity, String mode, String appId, String appKey, String packageName, String callbackName) {
        return STAND_IN.install(callbackName, context, activity, mode, appId, appKey, packageName, callbackName);
    }

    public static void destroy() {
        STAND_IN.destroy();
    }
}
