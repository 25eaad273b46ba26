/*
 * Runs an Alipay payment from a prepared order string and reports success, cancellation or failure
 * to a PayCallback on the main thread. init and pay only store the activity in the PayBase field.
 * The PayBase overrides and handleResult have empty bodies, so the order-request path of the base
 * class does nothing here.
 */
package com.weldatra.platform.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.weldatra.sdk.channel.PayCallback;
import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.pay.PayBase;

public class AlipayHandler extends PayBase {
    public void init(Activity activity) {
        this.mActivity = activity;
    }

    public void pay(Activity mActivity, Payinfo payinfo, String orderInfo, PayCallback callback) {
        this.mActivity = mActivity;
        // With no callback there is nobody to report to, so the payment is not started at all.
        if (callback == null) {
            return;
        }
        if (mActivity == null || orderInfo == null || orderInfo.trim().isEmpty()) {
            if (callback != null) callback.onFailure("支付宝订单参数为空");
            return;
        }
        // The PayTask call runs on a worker thread named mch-alipay, and each outcome is posted
        // back to the main looper before the callback sees it.
        new Thread(() -> {
            try {
                String resultStatus = (String) new PayTask(mActivity).payV2(orderInfo, true).get("resultStatus");
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The status string is mapped as follows: "9000" reports success with the
                    // caller's cp order id, "6001" reports cancel, and anything else, including a
                    // missing status, reports failure with the status shown in the message.
                    if ("9000".equals(resultStatus)) {
                        callback.onSuccess(payinfo.getCpOrderId());
                    } else if ("6001".equals(resultStatus)) {
                        callback.onCancel();
                    } else {
                        callback.onFailure("支付宝支付失败("
                                + (resultStatus == null ? "未知状态" : resultStatus) + ")");
                    }
                });
            } catch (Exception e) {
                // Any exception thrown while paying or reading the result map ends as a generic
                // failure, also delivered on the main thread.
                new Handler(Looper.getMainLooper()).post(() -> callback.onFailure("支付宝客户端异常"));
            }
        }, "mch-alipay").start();
    }

    @Override
    protected void requestOrderResult(String requestId, String orderId, String myProductId, JsonObject extend, Payinfo payinfo) {}

    @Override
    protected void handlerCallback(int what, Object data) {}

    public void handleResult(int requestCode, int resultCode, Intent data) {}
}
