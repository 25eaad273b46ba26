package com.dorronex.sdk.cn;

import android.content.Intent;
import android.os.Bundle;

import com.weldatra.platform.pay.WechatPayHandler;

/**
 * WeChat's payment result entry. The manifest declares it as
 * com.dallerio.yyj.game.wxapi.WXPayEntryActivity, the one name WeChat calls back for the app: the
 * PiFeng SDK's entry (the superclass) takes each intent first, then NativeWechatAppLauncher, and
 * it closes.
 */
public final class NativeWechatPayEntryActivity extends WechatPayHandler.WechatPayCallbackActivity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        NativeWechatAppLauncher.callback(getIntent());
        finish();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        NativeWechatAppLauncher.callback(intent);
        finish();
    }
}
