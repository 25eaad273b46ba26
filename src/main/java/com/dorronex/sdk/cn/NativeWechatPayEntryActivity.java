package com.dorronex.sdk.cn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * WeChat's payment result entry. The manifest declares it as
 * com.dallerio.yyj.game.wxapi.WXPayEntryActivity, the name WeChat calls back; it hands each
 * intent to NativeWechatAppLauncher and closes.
 */
public final class NativeWechatPayEntryActivity extends Activity {
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        NativeWechatAppLauncher.callback(getIntent());
        finish();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        NativeWechatAppLauncher.callback(intent);
        finish();
    }
}
