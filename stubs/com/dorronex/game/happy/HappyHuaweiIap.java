package com.dorronex.game.happy;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * Stand-in for the Huawei in-app purchase helper (the vendor's billing SDK is not rebuilt): a
 * product query reaches it and is answered, on the Huawei callback object, as unavailable.
 */
public final class HappyHuaweiIap {
    private HappyHuaweiIap() {
    }

    public static void query(Activity activity) {
        UnityPlayer.UnitySendMessage("HuaweiSDKBridge", "OnHuaweiProducts", "{\"ok\":false,\"error\":\"huawei_sdk_unavailable\"}");
    }
}
