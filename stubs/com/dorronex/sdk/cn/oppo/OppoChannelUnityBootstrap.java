package com.dorronex.sdk.cn.oppo;

import android.app.Activity;
import android.content.Context;

import com.dorronex.standin.ChannelStandIn;

/** Stand-in for the Oppo channel SDK's Unity bootstrap (the vendor's SDK is not rebuilt). */
public final class OppoChannelUnityBootstrap {
    private static final ChannelStandIn STAND_IN = new ChannelStandIn("oppo");

    private OppoChannelUnityBootstrap() {
    }

    public static Boolean install(Context context, Activity activity, String appId, String appSecret, String callbackName) {
        return STAND_IN.install(callbackName, context, activity, appId, appSecret, callbackName);
    }

    public static void destroy() {
        STAND_IN.destroy();
    }
}
