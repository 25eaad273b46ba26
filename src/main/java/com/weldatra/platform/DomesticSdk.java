package com.weldatra.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.weldatra.platform.pay.WechatPayHandler;
import com.weldatra.sdk.antiaddiction.AntiAddictionManager;
import com.weldatra.sdk.channel.ChannelConfig;
import com.weldatra.sdk.channel.ChannelDispatcher;
import com.weldatra.sdk.channel.IChannelSdk;
import com.weldatra.sdk.channel.LoginCallback;
import com.weldatra.sdk.channel.PayCallback;
import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.cp.RoleInfo;
import com.weldatra.sdk.cp.SdkCore;
import com.weldatra.sdk.cp.SdkListener;
import com.weldatra.sdk.floatball.FloatBallManager;

/**
 * The domestic platform: the SDK object the game drives (PlatformApi) and the channel SdkCore
 * routes to (IChannelSdk). ChannelDispatcher builds its own instance for the channel side.
 */
public class DomesticSdk extends PlatformBaseSdk implements IChannelSdk {
    private static final String PLATFORM_ID = "weldatra";
    private static DomesticSdk instance;

    private WechatPayHandler wechatPayHandler;

    public DomesticSdk() {
    }

    public static synchronized DomesticSdk get() {
        if (instance == null) {
            instance = new DomesticSdk();
        }
        return instance;
    }

    @Override
    public void onCreate(Activity actvity, Bundle savedInstanceState, SdkListener sdkListener) {
        super.onCreate(actvity, savedInstanceState, sdkListener);
        ChannelDispatcher.get().registerChannel(getPlatformId(), DomesticSdk.class);
        startInitSdk(actvity);
    }

    /** The pay result from WeChat must reach the handler the pay ran on, kept on the shared object. */
    public synchronized WechatPayHandler getWechatPayHandler() {
        if (this != get()) {
            return get().getWechatPayHandler();
        }
        if (wechatPayHandler == null) {
            wechatPayHandler = new WechatPayHandler();
        }
        return wechatPayHandler;
    }

    @Override
    public void showProtocolDialog(Activity activity, ProtocolListener listener) {
        if (this == get()) {
            super.showProtocolDialog(activity, listener);
        } else {
            ProtocolDialog.show(activity, listener);
        }
    }

    @Override
    public void quit(Activity activity) {
        if (this == get()) {
            SdkCore.get().quit(activity);
            return;
        }
        FloatBallManager.get().dismiss();
        activity.finish();
    }

    // IChannelSdk

    @Override
    public void init(Context context, ChannelConfig config) {
        mContext = context;
    }

    @Override
    public String getChannelId() {
        return getPlatformId();
    }

    @Override
    public String getChannelName() {
        return getPlatformName();
    }

    @Override
    public void checkAntiAddiction(Activity activity) {
        AntiAddictionManager.get().check(activity);
    }

    @Override
    public void login(Activity activity, LoginCallback callback) {
        AccountLoginDialog.show(activity, callback);
    }

    @Override
    public void logout(Activity activity) {
    }

    @Override
    public void pay(Activity activity, Payinfo payinfo, PayCallback callback) {
        callback.onFailure("支付暂不可用");
    }

    @Override
    public void submitRoleData(Context context, RoleInfo roleInfo) {
        enterGame(roleInfo);
    }

    @Override
    public String getLoginMethod() {
        return "account";
    }

    @Override
    public String getPayMethod() {
        return "mch";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
    }

    // PlatformApi

    @Override
    protected void handlerCallback(int what, Object msg) {
    }

    @Override
    protected void requestOrderResult(String requestId, String orderId, String my_product_id, JsonObject extend,
                                      Payinfo payinfo) {
    }

    @Override
    public String getPlatformName() {
        return "weldatra";
    }

    @Override
    public String getPlatformVersion() {
        return "1.0";
    }

    @Override
    public String getPlatformId() {
        return PLATFORM_ID;
    }

    @Override
    public String getPlatformPayType() {
        return "mch";
    }

    @Override
    public boolean hadQuitUI() {
        return false;
    }

    @Override
    public boolean isFanchenmi() {
        return true;
    }
}
