/*
 * Base implementation of PlatformApi that forwards setup, logout, role and activity-result calls
 * to SdkCore and leaves the other callbacks as logging stubs. A Handler on the main looper runs
 * SDK initialization, toasts and order-response parsing on the UI thread, whatever thread posts
 * the message. A subclass should start init with startInitSdk only after onCreate, since the init
 * result goes only to the listener onCreate registers. It shows messages with showToast, receives
 * parsed orders through requestOrderResult, and gets any message code not handled here through
 * handlerCallback.
 */
package com.weldatra.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.cp.RoleInfo;
import com.weldatra.sdk.cp.SDKCode;
import com.weldatra.sdk.cp.SdkCore;
import com.weldatra.sdk.cp.SdkListener;

import java.util.HashMap;
import java.util.Map;

/**
 * 平台SDK基类接口，平台SDK可通过实现接口方式实现接入
 */
public abstract class PlatformBaseSdk implements PlatformApi {
    /**
     * Message codes for handler; a subclass posting its own codes must pick other values so they
     * fall through to handlerCallback.
     */
    protected final int PLATFORM_HANDLER_PAY_REQUEST_ORDER = 0x8001;
    protected final int PLATFORM_HANDLER_START_INIT = 0x8002;
    protected final int PLATFORM_HANDLER_TOAST = 0x8003;

    protected Context mContext;
    /**
     * Written on the main thread by the init message and left false until that init reports
     * success.
     */
    protected boolean isSDKInitSuccess = false;
    protected Handler handler;
    /**
     * Pending payments keyed by request id; the order handler looks up the response's request_id
     * here and passes null on a miss.
     */
    protected Map<String, Payinfo> requestPayData = new HashMap<>();
    /**
     * May return null before the game activity is known; the toast path checks for that.
     */
    protected Activity getActivity() {
        return SdkCore.get().getGameActivity();
    }
    @Override
    public void showProtocolDialog(Activity activity, ProtocolListener listener) {
        SdkCore.get().showProtocolDialog(activity, listener);
    }

    public PlatformBaseSdk() {
        // Bound to the main looper, so handleMessage always runs on the UI thread even when this
        // object is built on another thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Activity activity;
                switch (msg.what) {
                    case PLATFORM_HANDLER_PAY_REQUEST_ORDER:
                        // obj must be the JSON text of an order response, e.g.
                        // {"ret":0,"request_id":"r1","data":{"order_id":"o9"}} leads to
                        // requestOrderResult("r1", "o9", "", null, requestPayData.get("r1")).
                        String data = (String) msg.obj;
                        try {
                            JsonObject jsonObj = new Gson().fromJson(data, JsonObject.class);
                            // A missing ret, data, order_id or msg field, or unparsable text,
                            // throws. It is caught below and shown as a toast, as a refused order
                            // is; requestOrderResult is not called.
                            if (jsonObj.get("ret").getAsInt() == 0) {
                                if (jsonObj.has("request_id")) {
                                    String requestId = jsonObj.get("request_id").getAsString();
                                    JsonObject dataObj = jsonObj.getAsJsonObject("data");
                                    String orderId = dataObj.get("order_id").getAsString();
                                    String myProductId = "";
                                    if (dataObj.has("my_product_id")) {
                                        myProductId = dataObj.get("my_product_id").getAsString();
                                    }
                                    JsonObject extend = null;
                                    if (dataObj.has("extend")) {
                                        extend = dataObj.getAsJsonObject("extend");
                                    }
                                    Payinfo payinfo = requestPayData.get(requestId);
                                    requestOrderResult(requestId, orderId, myProductId, extend, payinfo);
                                } else {
                                    // A successful response without request_id cannot be matched
                                    // to a payment, so only a toast results.
                                    showToast("缺少request id");
                                }
                            } else {
                                showToast(jsonObj.get("msg").getAsString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            showToast("订单数据解析失败");
                        }
                        break;
                    case PLATFORM_HANDLER_START_INIT:
                        // Init uses SdkCore's current game activity, and that activity's
                        // orientation picks the landscape flag.
                        activity = SdkCore.get().getGameActivity();
                        isSDKInitSuccess = SdkCore.get().initSdk(activity,
                                isLandscape(activity), getPlatformId());
                        // The listener is the one set in onCreate; if init runs before that, no
                        // onInit is delivered.
                        SdkListener listener = SdkCore.get().getSdkListener();
                        if (listener != null) {
                            listener.onInit(isSDKInitSuccess ? SDKCode.SUCCESS : SDKCode.FAIL);
                        }
                        break;
                    case PLATFORM_HANDLER_TOAST:
                        String str = (String) msg.obj;
                        activity = getActivity();
                        if (activity != null) {
                            Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        // Any code other than the three above is passed on unchanged with its obj.
                        handlerCallback(msg.what, msg.obj);
                        break;
                }
            }
        };
    }

    /**
     * Runs on the main thread for every handler message whose what is not one of the three codes
     * above.
     */
    protected abstract void handlerCallback(int what, Object msg);

    @Override
    public void initApp(Context application) {
        log("[platform]:initApp");
        SdkCore.get().preInit(application);
        SdkCore.get().initApp(application);
    }

    @Override
    public void onCreate(Activity activity, Bundle savedInstanceState, SdkListener sdkListener) {
        mContext = activity;
        log("[platform]:onCreate");
        SdkCore.get().onCreate(activity);
        // The listener has to be set before any init message is handled, because that handler
        // reads it back from SdkCore to report onInit.
        SdkCore.get().setSdkListener(sdkListener);
    }

    /**
     * login, submitEvent, roleCreate, pay, quit, the account checks and most lifecycle callbacks
     * only log here and do nothing else unless overridden.
     */
    @Override
    public void login() {
        log("[platform]:login");
    }

    @Override
    public void logout() {
        log("[platform]:logout");
        SdkCore.get().logout();
    }

    @Override
    public void submitEvent(Context applicationContext, String event, HashMap<String, String> map) {
        log("[platform]:submitEvent:" + event);
    }

    @Override
    public void enterGame(RoleInfo roleInfo) {
        log("[platform]:enterGame");
        SdkCore.get().setRole(roleInfo);
    }

    @Override
    public void roleCreate(RoleInfo roleInfo) {
        // roleInfo must not be null, since its name is read for the log line.
        log("[platform]:roleCreate:" + roleInfo.getRoleName());
    }

    @Override
    public void roleUpgrade(int level) {
        log("[platform]:roleUpgrade:" + level);
        SdkCore.get().updateRoleLevel(level);
    }

    @Override
    public void pay(Payinfo payinfo) {
        // payinfo must not be null; its amount is read for the log line.
        log("[platform]:pay:" + payinfo.getAmount());
    }

    @Override
    public void quit() {
        log("[platform]:quit");
    }

    @Override
    public void delAccount(Activity activity) {
        log("[platform]:delAccount");
    }

    @Override
    public void realNameAuth(Activity activity) {
        log("[platform]:realNameAuth");
    }

    @Override
    public void checkAntiAddiction(Activity activity) {
        log("[platform]:checkAntiAddiction");
    }

    @Override
    public void onStart(Activity activity) {
        log("[platform]:onStart");
    }

    @Override
    public void onResume(Activity activity) {
        log("[platform]:onResume");
    }

    @Override
    public void onPause(Activity activity) {
        log("[platform]:onPause");
    }

    @Override
    public void onStop(Activity activity) {
        log("[platform]:onStop");
    }

    @Override
    public void onDestroy(Activity activity) {
        log("[platform]:onDestroy");
    }

    @Override
    public void onRestart(Activity activity) {
        log("[platform]:onRestart");
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        log("[platform]:onNewIntent");
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        log("[platform]:onActivityResult");
        // The only lifecycle callback here that is forwarded; requestCode, resultCode and data
        // pass to SdkCore and the activity argument is not passed on.
        SdkCore.get().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        log("[platform]:onRequestPermissionsResult");
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        log("[platform]:onSaveInstanceState");
    }

    @Override
    public void onConfigurationChanged(Activity activity, Configuration newConfig) {
        log("[platform]:onConfigurationChanged");
    }

    /**
     * Posts init to the handler instead of running it, so it happens on the main thread; the
     * activity argument is not used, as the handler reads SdkCore's game activity.
     */
    protected void startInitSdk(Activity activity) {
        handler.sendEmptyMessage(PLATFORM_HANDLER_START_INIT);
    }

    /**
     * Callable from any thread: the text travels as the message obj and the toast is shown on the
     * main thread, or dropped if no game activity exists by then.
     */
    protected void showToast(String text) {
        Message m = Message.obtain();
        m.what = PLATFORM_HANDLER_TOAST;
        m.obj = text;
        handler.sendMessage(m);
    }

    private boolean isLandscape(Activity act) {
        // Reads the current configuration, so a square or undefined orientation counts as not
        // landscape.
        return act.getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Empty here, so every log call in this class does nothing unless a subclass overrides it.
     */
    protected void log(String msg) {

    }

    @Override
    public void onDispatchTouchEvent(MotionEvent event) {

    }

    /**
     * Called on the main thread after a ret 0 response that carries a request_id. myProductId is
     * "" and extend null when absent, and payinfo is null when no entry was stored.
     */
    protected abstract void requestOrderResult(String requestId, String orderId,
                                               String myProductId, JsonObject extend, Payinfo payinfo);
}
