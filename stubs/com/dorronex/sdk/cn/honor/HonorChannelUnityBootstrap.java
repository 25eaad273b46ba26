package com.dorronex.sdk.cn.honor;

import android.app.Activity;
import android.content.Context;

import com.dorronex.standin.ChannelStandIn;

/** Stand-in for the Honor channel SDK's Unity bootstrap (the vendor's SDK is not rebuilt). */
public final class HonorChannelUnityBootstrap {
    private static final ChannelStandIn STAND_IN = new ChannelStandIn("honor");

    private HonorChannelUnityBootstrap() {
    }

    public static Boolean install(Context context, Activity activity, String appId, String cpId, String callbackName) {
        return STAND_IN.install(callbackName, context, activity, appId, cpId, callbackName);
    }

    public static void destroy() {
        STAND_IN.destroy();
    }
}
