/*
 * Base for payment flows. It holds the paying activity, a map of Payinfo by request id, and a
 * main-thread Handler that all results pass through. A PAY_HANDLER_PAY_REQUEST_ORDER message
 * carries the raw order-creation response. The handler parses it with Gson, looks up the stored
 * Payinfo by request id and hands the order to requestOrderResult. showToast can be called from
 * any thread, and any other message code goes to handlerCallback.
 */
package com.weldatra.sdk.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weldatra.sdk.cp.Payinfo;

import java.util.HashMap;
import java.util.Map;

public abstract class PayBase {
    protected Activity mActivity;
    /**
     * Read here by request id; nothing in this class adds or removes entries, and an unknown id
     * yields a null Payinfo.
     */
    protected Map<String, Payinfo> requestPayData = new HashMap<>();

    protected Handler handler = new Handler(Looper.getMainLooper()){

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case PAY_HANDLER_PAY_REQUEST_ORDER:{
                    // obj must hold the response body as a String.
                    String result = (String)msg.obj;
                    try {
                        // A malformed body, or a missing ret, msg, data or order_id, throws here
                        // and is shown as a toast by the catch, as a refused order is.
                        JsonObject resultData = new Gson().fromJson(result, JsonObject.class);
                        int code = resultData.get("ret").getAsInt();
                        if (code == 0) {
                            // request_id sits at the top level next to ret, while the order fields
                            // live under data.
                            if (!resultData.has("request_id")) {
                                showToast("缺少request id");
                                return;
                            }
                            String requestId = resultData.get("request_id").getAsString();

                            JsonObject data = resultData.getAsJsonObject("data");
                            String orderId = data.get("order_id").getAsString();
                            // Optional fields: my_product_id defaults to an empty string and
                            // extend to null.
                            String myProductId = data.has("my_product_id") ? data.get("my_product_id").getAsString() : "";
                            JsonObject extend = data.has("extend") ? data.getAsJsonObject("extend") : null;

                            Payinfo paydata = requestPayData.get(requestId);
                            requestOrderResult(requestId, orderId, myProductId, extend, paydata);
                        } else {
                            showToast(resultData.get("msg").getAsString());
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        showToast("订单数据解析失败");
                    }
                } break;

                case PAY_HANDLER_TOAST:{
                    String message = (String)msg.obj;
                    // Toasts queued while mActivity is null are dropped.
                    if (mActivity != null) {
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    }
                } break;

                default: handlerCallback(msg.what, msg.obj);
            }
        }
    };

    protected abstract void handlerCallback(int what, Object data);

    protected final int PAY_HANDLER_PAY_REQUEST_ORDER = 0x9001;
    protected final int PAY_HANDLER_TOAST = 0x9003;

    protected abstract void requestOrderResult(String requestId, String orderId, String myProductId, JsonObject extend, Payinfo payinfo);

    protected void showToast(String message){
        Message msg = Message.obtain();
        msg.what = PAY_HANDLER_TOAST;
        msg.obj = message;
        handler.sendMessage(msg);
    }
}
