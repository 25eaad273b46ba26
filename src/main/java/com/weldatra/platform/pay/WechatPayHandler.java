/*
 * Starts a WeChat app payment from order fields supplied by the caller and reports the outcome
 * once to a PayCallback. pay keeps the activity, order and callback on the instance and the app id
 * in a static field, checks the fields, registers the app and sends a PayReq. The result comes
 * back later through the nested WechatPayCallbackActivity, which builds its own API with the
 * stored app id and passes the response to onPayResponse on the handler that DomesticSdk returns.
 * onPayResponse and fail both clear the callback and order, so a payment gets at most one report,
 * and a second pay call before the response replaces them.
 */
package com.weldatra.platform.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.weldatra.platform.DomesticSdk;
import com.weldatra.sdk.channel.PayCallback;
import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.pay.PayBase;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WechatPayHandler extends PayBase {
    /**
     * Static so that the callback activity, which the WeChat client starts on its own, can build
     * its API with the app id that pay used. It is set before validation, so it holds the last
     * requested id even when that order fails.
     */
    private static volatile String callbackAppId;

    /**
     * Held from pay until a pay response or failure is reported, then set back to null.
     */
    private Payinfo payinfo;
    private PayCallback callback;

    public void init(Activity activity) {
        this.mActivity = activity;
    }

    public void pay(Activity activity,
                    Payinfo payinfo,
                    String appId,
                    String partnerId,
                    String prepayId,
                    String packageValue,
                    String nonceStr,
                    String timeStamp,
                    String sign,
                    PayCallback callback) {
        mActivity = activity;
        this.payinfo = payinfo;
        this.callback = callback;
        callbackAppId = appId;

        // Any blank required field ends the flow through onFailure before WeChat is contacted;
        // packageValue is the only string parameter allowed to be blank.
        if (mActivity == null || isBlank(appId) || isBlank(partnerId) || isBlank(prepayId)
                || isBlank(nonceStr) || isBlank(timeStamp) || isBlank(sign)) {
            fail("微信支付订单参数不完整");
            return;
        }

        // The app is registered under the same id before the install check and the send, since the
        // request is tied to that id.
        IWXAPI api = WXAPIFactory.createWXAPI(mActivity.getApplicationContext(), appId, false);
        api.registerApp(appId);

        if (!api.isWXAppInstalled()) {
            fail("未安装微信客户端");
            return;
        }

        PayReq req = new PayReq();
        req.appId = appId;
        req.partnerId = partnerId;
        req.prepayId = prepayId;
        // A blank package value falls back to "Sign=WXPay".
        req.packageValue = isBlank(packageValue) ? "Sign=WXPay" : packageValue;
        req.nonceStr = nonceStr;
        req.timeStamp = timeStamp;
        req.sign = sign;

        // true only means the request was handed to WeChat; the real outcome arrives later in
        // onPayResponse, while false is reported as a failure at once.
        boolean sent = api.sendReq(req);
        if (!sent) {
            fail("微信支付请求发送失败");
        }
    }

    public void onPayResponse(BaseResp resp) {
        // Responses that are not pay responses return early without clearing the callback, so a
        // later pay response can still report.
        if (resp == null || resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return;
        }

        // Success reports the order's cp order id, and only when both callback and order are still
        // set.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            if (callback != null && payinfo != null) {
                callback.onSuccess(payinfo.getCpOrderId());
            }
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            if (callback != null) {
                callback.onCancel();
            }
        } else {
            // Any other code, for example -1, goes to onFailure with the code in the message.
            fail("微信支付失败(" + resp.errCode + ")");
        }

        callback = null;
        payinfo = null;
    }

    /**
     * Reports through onFailure if a callback is set, then drops the callback and order so later
     * responses for this payment report nothing.
     */
    private void fail(String message) {
        if (callback != null) {
            callback.onFailure(message);
        }
        callback = null;
        payinfo = null;
    }

    @Override
    protected void requestOrderResult(String requestId, String orderId, String myProductId, JsonObject extend, Payinfo payinfo) {

    }

    @Override
    protected void handlerCallback(int what, Object data) {

    }

    /**
     * Whitespace-only text such as "  " counts as blank.
     */
    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String getCallbackAppId() {
        return callbackAppId;
    }

    public void handleResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Receives the WeChat pay result and forwards it to the SDK's pay handler.
     */
    public static class WechatPayCallbackActivity extends Activity implements IWXAPIEventHandler {
        private IWXAPI api;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // handleIntent reads the WeChat result from the launching intent and calls onResp on
            // this activity.
            api = WXAPIFactory.createWXAPI(getApplicationContext(), WechatPayHandler.getCallbackAppId(), false);
            api.handleIntent(getIntent(), this);
        }

        @Override
        protected void onNewIntent(Intent intent) {
            super.onNewIntent(intent);
            // setIntent keeps getIntent in step with the newest intent when the activity is
            // reused.
            setIntent(intent);
            api.handleIntent(intent, this);
        }

        @Override
        public void onReq(BaseReq req) {
        }

        @Override
        public void onResp(BaseResp resp) {
            // The activity finishes right after forwarding, since it exists only to relay the
            // result.
            DomesticSdk.get().getWechatPayHandler().onPayResponse(resp);
            finish();
        }
    }
}
