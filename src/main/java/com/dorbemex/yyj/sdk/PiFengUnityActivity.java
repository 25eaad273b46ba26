/*
 * Bridges Unity script calls to the SDK and sends SDK results back to Unity as UnitySendMessage
 * calls to the PiFengSDKBridge object. Unity invokes the public sdk* methods. The first run of
 * ensureSdkCreated registers one SdkListener, which turns init, login, pay, logout and real-name
 * callbacks into named bridge messages. The sdkCreated flag is set at that registration. After
 * onCreate, it gates every lifecycle and activity-result forward to the SDK, so nothing is
 * forwarded before the listener exists.
 */
package com.dorbemex.yyj.sdk;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.weldatra.platform.DomesticSdk;
import com.weldatra.platform.ProtocolListener;
import com.weldatra.sdk.cp.LoginInfo;
import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.cp.RoleInfo;
import com.weldatra.sdk.cp.SDKCode;
import com.weldatra.sdk.cp.SdkCore;
import com.weldatra.sdk.cp.SdkListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

/**
 * Unity 主 Activity：继承 UnityPlayerActivity，可调用 sdk* 方法，回调到 PiFengSDKBridge。
 */
public class PiFengUnityActivity extends UnityPlayerActivity {

    private static final String TAG = "PiFengUnityActivity";
    /**
     * Name of the Unity GameObject that every UnitySendMessage in this class targets; the scene
     * needs an object with exactly this name to receive the callbacks.
     */
    private static final String BRIDGE_OBJECT = "PiFengSDKBridge";

    private final DomesticSdk sdk = DomesticSdk.get();
    /**
     * Set once in ensureSdkCreated and never cleared; true means sdk.onCreate has already been
     * called with this activity's listener.
     */
    private boolean sdkCreated;
    /** 等待 SDK 初始化完成的次数，超过上限则放弃并回调 OnInitFail */
    private int privacyInitAttempts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 固定竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Registers the SDK listener at creation with the real saved state; later ensureSdkCreated
        // calls from Unity pass null and return early because the flag is already set.
        ensureSdkCreated(savedInstanceState);
    }

    /** Unity 调用：显示隐私协议弹窗 */
    public void sdkShowPrivacyDialog() {
        ensureSdkCreated(null);
        // Polls readiness on the main thread every 150 ms. Each unready call bumps the counter, so
        // calls 1 to 20 reschedule and the 21st gives up with OnInitFail, about 3 seconds after
        // the first.
        if (!SdkCore.get().isInitialized()) {
            privacyInitAttempts++;
            if (privacyInitAttempts > 20) {
                UnityPlayer.UnitySendMessage(BRIDGE_OBJECT, "OnInitFail", "SDK初始化超时");
                return;
            }
            // SDK 尚未初始化完成，稍后再尝试
            new Handler(Looper.getMainLooper()).postDelayed(this::sdkShowPrivacyDialog, 150);
            return;
        }
        // Reset only once the SDK is ready, so a later call starts with a fresh budget of 20
        // waits.
        privacyInitAttempts = 0;
        sdk.showProtocolDialog(this, new ProtocolListener() {
            @Override
            public void onFinish(boolean agreed) {
                // Declining closes this activity; only agreement is reported to Unity.
                if (agreed) {
                    UnityPlayer.UnitySendMessage(BRIDGE_OBJECT, "OnPrivacyAgree", "");
                } else {
                    finish();
                }
            }
        });
    }

    /** Unity 调用，初始化 SDK 并回调 OnInitSuccess */
    public void sdkInit() {
        ensureSdkCreated(null);
        // Sent right away, independent of the listener's onInit, which may also send OnInitSuccess
        // or OnInitFail when the SDK reports.
        UnityPlayer.UnitySendMessage(BRIDGE_OBJECT, "OnInitSuccess", "");
    }

    /** Unity 调用，拉起登录 */
    public void sdkLogin() {
        ensureSdkCreated(null);
        // Registering first means onLogin has a listener to report the result through.
        SdkCore.get().login();
    }

    /** Unity 调用，退出登录 */
    public void sdkLogout() {
        SdkCore.get().logout();
    }

    /**
     * Unity 调用，拉起支付。extend 由 Unity 侧传入。
     */
    public void sdkPay(String cpOrderId, String productId, String productName, float amount,
                       String serverName, String serverId, String roleName, String roleId, String roleLevel,
                       String extend) {
        Payinfo payinfo = new Payinfo();
        payinfo.setCpOrderId(cpOrderId);
        payinfo.setProductId(productId);
        payinfo.setProductName(productName);
        payinfo.setAmount(amount);
        payinfo.setServerName(serverName);
        payinfo.setServerId(serverId);
        payinfo.setRoleName(roleName);
        payinfo.setRoleId(roleId);
        payinfo.setExtend(extend);
        // Unity passes the level as text. Null, blank, non-numeric or out-of-int-range input such
        // as "12a" lands in the catch and sends level 0.
        try {
            payinfo.setRoleLevel(Integer.parseInt(roleLevel));
        } catch (NumberFormatException e) {
            payinfo.setRoleLevel(0);
        }
        SdkCore.get().pay(payinfo);
    }

    /** Unity 调用，上报角色数据（在合适时机调用，如创建/进入游戏） */
    public void sdkUploadRole(String serverId, String serverName, String roleName, String roleId,
                              String roleLevel, String power) {
        RoleInfo roleInfo = new RoleInfo();
        roleInfo.setServerId(serverId);
        roleInfo.setServerName(serverName);
        roleInfo.setRoleName(roleName);
        roleInfo.setRoleId(roleId);
        try {
            roleInfo.setRoleLevel(Integer.parseInt(roleLevel));
        } catch (NumberFormatException e) {
            roleInfo.setRoleLevel(0);
        }
        // Power is parsed like the level, so "9999999999", which exceeds int range, becomes 0.
        try {
            roleInfo.setPower(Integer.parseInt(power));
        } catch (NumberFormatException e) {
            roleInfo.setPower(0);
        }
        SdkCore.get().submitRoleData(roleInfo);
        // Reported as success as soon as submitRoleData returns; no SDK callback is awaited.
        UnityPlayer.UnitySendMessage(BRIDGE_OBJECT, "OnUploadRoleSuccess", "");
    }

    /** Unity 调用，退出游戏；无 Java 回调 */
    public void sdkExit() {
        sdk.quit(this);
    }

    /** Unity 调用，同步判断是否已登录 */
    public boolean sdkIsLogin() {
        return SdkCore.get().isLogin();
    }

    /**
     * Unity 调用，检查/拉起实名认证。
     */
    public void sdkRealNameAuth() {
        SdkCore.get().checkAntiAddiction(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The SDK sees lifecycle events only after its listener exists. Pause and stop are
        // forwarded before the superclass call, and resume after it.
        if (sdkCreated) sdk.onResume(this);
    }

    @Override
    protected void onPause() {
        if (sdkCreated) sdk.onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (sdkCreated) sdk.onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Both flags are only logged, to tell a real exit from a configuration-change recreation;
        // the SDK is notified of destruction in either case.
        boolean finishingForReal = isFinishing();
        boolean configChange = isChangingConfigurations();
        Log.w(TAG, "onDestroy: finishing=" + finishingForReal + ", changingConfigurations=" + configChange);
        if (sdkCreated) {
            sdk.onDestroy(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (sdkCreated) sdk.onActivityResult(this, requestCode, resultCode, data);
    }

    private void ensureSdkCreated(Bundle savedInstanceState) {
        if (sdkCreated) return;
        // Set before calling sdk.onCreate so the registration runs at most once per activity
        // instance.
        sdkCreated = true;
        sdk.onCreate(this, savedInstanceState, new SdkListener() {
            @Override
            public void onInit(SDKCode statusCode) {
                UnityPlayer.UnitySendMessage(BRIDGE_OBJECT,
                        statusCode == SDKCode.SUCCESS ? "OnInitSuccess" : "OnInitFail", "");
            }

            @Override
            public void onLogin(SDKCode statusCode, LoginInfo loginInfo) {
                if (statusCode == SDKCode.SUCCESS && loginInfo != null) {
                    // The payload is five '|'-separated fields:
                    // userId|token|ageGroup|birthday|extraParam. String concatenation writes a
                    // null field as the text null.
                    UnityPlayer.UnitySendMessage(BRIDGE_OBJECT, "OnLoginSuccess",
                            loginInfo.getUserId() + "|" + loginInfo.getToken() + "|" + loginInfo.getAgeGroup() + "|" + loginInfo.getBirthday() + "|" + loginInfo.getExtraParam());
                } else {
                    UnityPlayer.UnitySendMessage(BRIDGE_OBJECT, "OnLoginFail", "");
                }
            }

            @Override
            public void onPay(SDKCode statusCode, String orderId, String extra) {
                // A null order id is sent as an empty string, so Unity always gets a string
                // argument.
                UnityPlayer.UnitySendMessage(BRIDGE_OBJECT,
                        statusCode == SDKCode.SUCCESS ? "OnPaySuccess" : "OnPayFail",
                        orderId == null ? "" : orderId);
            }

            @Override
            public void onLogout(SDKCode statusCode) {
                UnityPlayer.UnitySendMessage(BRIDGE_OBJECT,
                        statusCode == SDKCode.SUCCESS ? "OnLogoutSuccess" : "OnLogoutFail", "");
            }

            @Override
            public void onRealNameAuth(boolean adult, int remainTime) {
                // Sent as "2|" for adults and "1|" otherwise; remainTime is not included.
                UnityPlayer.UnitySendMessage(BRIDGE_OBJECT,
                        "OnRealNameAuth", (adult ? "2" : "1") + "|" + "");
            }
        });
    }
}
