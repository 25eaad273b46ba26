/*
 * Implements both the game-facing platform SDK and the channel interface in one class, with get()
 * holding the shared instance. A purchase keeps a request id in two maps, the inherited
 * requestPayData and payCallbacks. It sends the order request, receives the answer through the
 * handler's order case, opens the cashier with the offered methods and balances, then asks the
 * server for the chosen method's parameters and runs the matching pay handler. Each outcome closes
 * the cashier before it reaches the game's callback. Other members keep login, quit,
 * anti-addiction and role reporting on platform classes or the inherited base.
 */
package com.weldatra.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldatra.platform.pay.AlipayHandler;
import com.weldatra.platform.pay.H5PayHandler;
import com.weldatra.platform.pay.MchPayActivity;
import com.weldatra.platform.pay.WechatPayHandler;
import com.weldatra.sdk.antiaddiction.AntiAddictionManager;
import com.weldatra.sdk.channel.ChannelConfig;
import com.weldatra.sdk.channel.ChannelDispatcher;
import com.weldatra.sdk.channel.IChannelSdk;
import com.weldatra.sdk.channel.LoginCallback;
import com.weldatra.sdk.channel.PayCallback;
import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.cp.RoleInfo;
import com.weldatra.sdk.cp.SdkListener;
import com.weldatra.sdk.floatball.FloatBallManager;
import com.weldatra.sdk.net.ApiClient;
import com.weldatra.sdk.net.SdkApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The domestic platform: the SDK object the game drives (PlatformApi) and the channel SdkCore
 * routes to (IChannelSdk). ChannelDispatcher builds its own instance for the channel side.
 */
public class DomesticSdk extends PlatformBaseSdk implements IChannelSdk {
    private static final String PLATFORM_ID = "weldatra";
    /**
     * Lazily created by get(); the public constructor can still make other instances.
     */
    private static DomesticSdk instance;

    private WechatPayHandler wechatPayHandler;
    private final Map<String, PayCallback> payCallbacks = new HashMap<>();

    public DomesticSdk() {
    }

    public static synchronized DomesticSdk get() {
        if (instance == null) {
            instance = new DomesticSdk();
        }
        return instance;
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState, SdkListener sdkListener) {
        // The base setup runs first; the channel is then registered under this platform's id, and
        // init starts.
        super.onCreate(activity, savedInstanceState, sdkListener);
        ChannelDispatcher.get().registerChannel(getPlatformId(), DomesticSdk.class);
        startInitSdk(activity);
    }

    /** The pay result from WeChat must reach the handler the pay ran on, kept on the shared object. */
    public synchronized WechatPayHandler getWechatPayHandler() {
        // Any instance other than the shared one forwards, so the handler a payment started on and
        // the one the callback looks up are the same object.
        if (this != get()) {
            return get().getWechatPayHandler();
        }
        if (wechatPayHandler == null) {
            wechatPayHandler = new WechatPayHandler();
        }
        return wechatPayHandler;
    }

    /** The platform's own consent dialog; the inherited route through SdkCore would come back here. */
    @Override
    public void showProtocolDialog(Activity activity, ProtocolListener listener) {
        ProtocolDialog.show(activity, listener);
    }

    /** No quit panel of its own (hadQuitUI): takes the ball off and ends the game activity. */
    @Override
    public void quit(Activity activity) {
        // The ball is removed before the activity ends so it does not outlive the game screen.
        FloatBallManager.get().dismiss();
        activity.finish();
    }

    // IChannelSdk

    @Override
    public void init(Context context, ChannelConfig config) {
        // Only the context is kept from channel init; the config values are not read here.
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

    /**
     * Asks the platform server for an order; its answer comes back through the base handler's
     * order case to requestOrderResult, which opens the cashier.
     */
    @Override
    public void pay(Activity activity, Payinfo payinfo, PayCallback callback) {
        requestOrder(payinfo, "game", callback);
    }

    @Override
    public void rechargePlatformCoin(Activity activity, String goodsId, double amount, String extras, PayCallback callback) {
        // A platform-coin top-up has no game order, so one is built here: the order id is "ptb-"
        // plus the current milliseconds, and the amount is narrowed from double to float.
        Payinfo payinfo = new Payinfo();
        payinfo.setCpOrderId("ptb-" + System.currentTimeMillis());
        payinfo.setProductId(goodsId);
        payinfo.setProductName("平台币");
        payinfo.setAmount((float) amount);
        payinfo.setExtend(extras);
        requestOrder(payinfo, "ptb", callback);
    }

    private void requestOrder(Payinfo payinfo, String goodsType, PayCallback callback) {
        // A random id links the order answer back to this purchase's Payinfo and callback.
        final String requestId = UUID.randomUUID().toString();
        // Both entries are stored before the request is sent, so even an immediate answer finds
        // them.
        requestPayData.put(requestId, payinfo);
        payCallbacks.put(requestId, callback);
        SdkApi.createOrder(requestId, goodsType, payinfo, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String body) {
                // The raw body goes to the base handler, which parses it and ends up in
                // requestOrderResult.
                handler.obtainMessage(PLATFORM_HANDLER_PAY_REQUEST_ORDER, body).sendToTarget();
            }

            @Override
            public void onFailure(String error) {
                handler.post(() -> {
                    // Both entries are removed before the callback runs. If requestOrderResult
                    // already took them, remove returns null and the failure is not reported
                    // twice.
                    requestPayData.remove(requestId);
                    PayCallback pending = payCallbacks.remove(requestId);
                    if (pending != null) {
                        pending.onFailure(error);
                    }
                });
            }
        });
    }

    @Override
    protected void requestOrderResult(String requestId, String orderId, String myProductId, JsonObject extend,
                                      Payinfo payinfo) {
        // Removing first makes each request settle once; a request already failed, or one whose
        // Payinfo is gone, stops here.
        requestPayData.remove(requestId);
        final PayCallback callback = payCallbacks.remove(requestId);
        if (callback == null || payinfo == null) {
            return;
        }
        List<String> methods = new ArrayList<>();
        // NaN marks a balance the server did not send, distinct from a real zero balance.
        double platformBalance = Double.NaN;
        double bindBalance = Double.NaN;
        if (extend != null) {
            if (extend.has("methods")) {
                for (JsonElement method : extend.getAsJsonArray("methods")) {
                    methods.add(method.getAsString());
                }
            }
            if (extend.has("platform_balance")) platformBalance = extend.get("platform_balance").getAsDouble();
            if (extend.has("bind_balance")) bindBalance = extend.get("bind_balance").getAsDouble();
        }
        MchPayActivity.launch(getActivity(), payinfo, methods, platformBalance, bindBalance,
                new MchPayActivity.PaymentSelectionListener() {
                    @Override
                    public void onPaymentSelected(MchPayActivity cashier, String payType) {
                        payWith(cashier, orderId, payType, payinfo, callback);
                    }

                    @Override
                    public void onPaymentCancelled() {
                        callback.onCancel();
                    }
                });
    }

    /** Gets the chosen method's parameters for the order and runs its handler; the outcome ends the cashier. */
    private void payWith(MchPayActivity cashier, String orderId, String payType, Payinfo payinfo, PayCallback callback) {
        // Each outcome finishes the cashier before telling the game, and failure also passes its
        // message to the cashier.
        PayCallback result = new PayCallback() {
            @Override
            public void onSuccess(String cpOrderId) {
                cashier.finishPayment();
                callback.onSuccess(cpOrderId);
            }

            @Override
            public void onFailure(String message) {
                cashier.finishPaymentWithError(message);
                callback.onFailure(message);
            }

            @Override
            public void onCancel() {
                cashier.finishPayment();
                callback.onCancel();
            }
        };
        SdkApi.payOrder(orderId, payType, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String body) {
                handler.post(() -> {
                    JsonObject root;
                    try {
                        // Parsing runs on the handler thread; a body that does not parse is
                        // treated like a server error.
                        root = new Gson().fromJson(body, JsonObject.class);
                    } catch (Exception e) {
                        root = null;
                    }
                    // Only ret 0 counts as success; otherwise the server's msg is used, or the
                    // default text when msg is absent.
                    if (root == null || !root.has("ret") || root.get("ret").getAsInt() != 0) {
                        result.onFailure(root != null && root.has("msg") ? root.get("msg").getAsString() : "下单失败");
                        return;
                    }
                    // A missing data object becomes empty, so every field read through text()
                    // yields "".
                    JsonObject data = root.has("data") ? root.getAsJsonObject("data") : new JsonObject();
                    switch (payType) {
                        case "alipay_app":
                            new AlipayHandler().pay(cashier, payinfo, text(data, "order_info"), result);
                            break;
                        case "wechat_app":
                            // The WeChat app pay runs on the shared handler so the payment entry
                            // activity's result reaches the same object.
                            getWechatPayHandler().pay(cashier, payinfo, text(data, "appid"), text(data, "partnerid"),
                                    text(data, "prepayid"), text(data, "package"), text(data, "noncestr"),
                                    text(data, "timestamp"), text(data, "sign"), result);
                            break;
                        case "alipay_h5":
                        // Both web methods share one handler; the boolean tells it the URL is the
                        // WeChat one.
                        case "wechat_h5":
                            H5PayHandler.pay(cashier, payinfo, orderId, text(data, "payment_url"),
                                    "wechat_h5".equals(payType), result);
                            break;
                        default:
                            // Any other pay type completes on the server: data.paid true succeeds
                            // with the game's own order id, and false or absent fails.
                            if (data.has("paid") && data.get("paid").getAsBoolean()) {
                                result.onSuccess(payinfo.getCpOrderId());
                            } else {
                                result.onFailure("支付未完成");
                            }
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                handler.post(() -> result.onFailure(error));
            }
        });
    }

    private static String text(JsonObject data, String key) {
        // Missing keys and JSON null both become "", so pay handlers never receive null
        // parameters.
        return data.has(key) && !data.get(key).isJsonNull() ? data.get(key).getAsString() : "";
    }

    @Override
    public void submitRoleData(Context context, RoleInfo roleInfo) {
        // Role data from the channel side is reported through the base enterGame.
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
    public String getPlatformName() {
        return "weldatra";
    }

    @Override
    public String getPlatformVersion() {
        return "1.0";
    }

    @Override
    public String getPlatformId() {
        // The same id is used to register the channel and returned as its channel id.
        return PLATFORM_ID;
    }

    @Override
    public String getPlatformPayType() {
        return "mch";
    }

    @Override
    public boolean hadQuitUI() {
        // false tells callers there is no quit panel, so quit() closes the game directly.
        return false;
    }

    @Override
    public boolean isFanchenmi() {
        return true;
    }
}
