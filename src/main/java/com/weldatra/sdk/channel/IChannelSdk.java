/*
 * Contract that each channel adapter implements, covering init, login, payment, role reporting,
 * anti-addiction checks, the protocol dialog, quitting and activity lifecycle forwarding. Login
 * and payment outcomes are reported through LoginCallback and PayCallback.
 */
package com.weldatra.sdk.channel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.weldatra.platform.ProtocolListener;
import com.weldatra.sdk.cp.Callback;
import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.cp.RoleInfo;

public interface IChannelSdk {

    void init(Context context, ChannelConfig config);

    String getChannelId();

    String getChannelName();

    boolean isFanchenmi();

    void checkAntiAddiction(Activity activity);

    void login(Activity activity, LoginCallback callback);

    void logout(Activity activity);

    void pay(Activity activity, Payinfo payinfo, PayCallback callback);

    /**
     * By default this reports failure at once with a fixed message, so channels without platform
     * coin support need not override it. With a null callback it does nothing.
     */
    default void rechargePlatformCoin(Activity activity, String goodsId, double amount, String extras, PayCallback callback) {
        if (callback != null) {
            callback.onFailure("当前渠道不支持平台币充值");
        }
    }

    /**
     * Delegates to the two-argument overload and then reports success whenever a callback is
     * given, whatever that call did.
     */
    default void submitRoleData(Context context, RoleInfo roleInfo, Callback callback) {
        submitRoleData(context, roleInfo);
        if (callback != null) {
            callback.onSuccess();
        }
    }

    void submitRoleData(Context context, RoleInfo roleInfo);

    void showProtocolDialog(Activity activity, ProtocolListener listener);

    String getLoginMethod();

    String getPayMethod();

    void quit(Activity activity);

    boolean hadQuitUI();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onDestroy();
}
