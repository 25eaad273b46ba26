/*
 * Declares the calls a game makes into a platform SDK: app and activity setup, consent, account
 * actions, role and payment reporting, activity lifecycle forwarding, and queries about the
 * platform's name, version, id, pay type and quit panel.
 */
package com.weldatra.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;

import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.cp.RoleInfo;
import com.weldatra.sdk.cp.SdkListener;

import java.util.HashMap;

public interface PlatformApi {
    /**
     * 初始化
     */
    void initApp(Context application);

    /**
     * Shows the consent flow on the given activity; the listener is told through onFinish whether
     * the user agreed.
     */
    void showProtocolDialog(Activity activity, ProtocolListener listener);

    /**
     * Called from the host activity's onCreate; sdkListener is where results such as the init
     * outcome are reported back to the game.
     */
    void onCreate(Activity activity, Bundle savedInstanceState, SdkListener sdkListener);

    /**
     * 登录
     */
    void login();

    /**
     * 登出
     */
    void logout();

    /**
     * 注销账号
     */
    void delAccount(Activity activity);

    /**
     * 实名认证
     */
    void realNameAuth(Activity activity);

    /**
     * 检查防沉迷信息
     */
    void checkAntiAddiction(Activity activity);

    void submitEvent(Context applicationContext, String event, HashMap<String, String> map);

    void enterGame(RoleInfo roleInfo);

    void roleCreate(RoleInfo roleInfo);

    void roleUpgrade(int level);

    void pay(Payinfo payinfo);

    /**
     * 退出
     */
    void quit();

    /**
     * The lifecycle methods from here on mirror the host activity's callbacks of the same name and
     * are meant to be called from them.
     */
    void onStart(Activity activity);

    void onResume(Activity activity);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onSaveInstanceState(Activity activity, Bundle outState);

    void onConfigurationChanged(Activity activity, Configuration newConfig);

    void onDispatchTouchEvent(MotionEvent event);

    /**
     * 获取平台名称
     */
    String getPlatformName();

    /**
     * 获取平台版本
     */
    String getPlatformVersion();

    /**
     * 获取平台ID
     */
    String getPlatformId();

    /**
     * 获取平台支付类型
     */
    String getPlatformPayType();

    /**
     * 是否有退出面板
     */
    boolean hadQuitUI();

    boolean isFanchenmi();

}
