package com.dorronex.sdk.cn.vivo;

import android.app.Activity;
import android.content.Context;

import com.dorronex.standin.ChannelStandIn;

/** Stand-in for the Vivo channel SDK's Unity bootstrap (the vendor's SDK is not rebuilt). */
public final class VivoChannelUnityBootstrap {
    private static final ChannelStandIn STAND_IN = new ChannelStandIn("vivo");

    private VivoChannelUnityBootstrap() {
    }

    public static Boolean install(Context context, Activity activity, String appId, String callbackName) {
        return STAND_IN.install(callbackName, context, activity, appId, callbackName);
    }

    public static void destroy() {
        STAND_IN.destroy();
    }
}
