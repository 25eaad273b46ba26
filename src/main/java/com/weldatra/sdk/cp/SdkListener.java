/*
 * Receives SDK events: the init, login, payment and logout outcomes as SDKCode values, plus
 * real-name results with an adult flag and remainTime.
 */
package com.weldatra.sdk.cp;

public interface SdkListener {
    void onInit(SDKCode code);

    void onLogin(SDKCode code, LoginInfo loginInfo);

    void onPay(SDKCode code, String tradeId, String message);

    void onLogout(SDKCode code);

    void onRealNameAuth(boolean adult, int remainTime);
}
