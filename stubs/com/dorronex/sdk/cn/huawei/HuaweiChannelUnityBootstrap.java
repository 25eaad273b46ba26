package com.dorronex.sdk.cn.huawei;

import android.app.Activity;
import android.content.Context;

import com.dorronex.standin.ChannelStandIn;

/** Stand-in for the Huawei channel SDK's Unity bootstrap (the vendor's SDK is not rebuilt). */
public final class HuaweiChannelUnityBootstrap {
    private static final ChannelStandIn STAND_IN = new ChannelStandIn("huawei");

    private HuaweiChannelUnityBootstrap() {
    }

    public static Boolean install(Context context, Activity activity, String appId, String packageName, String callbackName) {
        return STAND_IN.install(callbackName, context, activity, appId, packageName, callbackName);
    }

    public static void destroy() {
        STAND_IN.destroy();
    }
}
