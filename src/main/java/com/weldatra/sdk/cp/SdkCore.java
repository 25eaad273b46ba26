/*
 * Acts as the single entry point the game calls. It loads the channel config, sets up the channel
 * dispatcher and API client, and forwards login, pay, logout, quit and role calls to the current
 * channel SDK, reporting their results through one SdkListener. The calls share state: the init
 * flag, the login flag, the LoginInfo whose token is copied into ApiClient, the role, and the game
 * activity. The expected order is initApp, then initSdk, then onCreate, then login. A channel
 * login passes through the anti-addiction gate before completeLogin marks the session and shows
 * the float ball. The server helper calls parse the JSON reply into maps or LoginInfo and hand the
 * result to the caller's callback, using fixed fallback messages.
 */
package com.weldatra.sdk.cp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weldatra.platform.ProtocolListener;
import com.weldatra.sdk.antiaddiction.AntiAddictionManager;
import com.weldatra.sdk.channel.ChannelConfig;
import com.weldatra.sdk.channel.ChannelDispatcher;
import com.weldatra.sdk.channel.IChannelSdk;
import com.weldatra.sdk.channel.LoginCallback;
import com.weldatra.sdk.channel.PayCallback;
import com.weldatra.sdk.config.ConfigLoader;
import com.weldatra.sdk.floatball.FloatBallActionHandler;
import com.weldatra.sdk.floatball.FloatBallConfig;
import com.weldatra.sdk.floatball.FloatBallManager;
import com.weldatra.sdk.net.ApiClient;
import com.weldatra.sdk.net.SdkApi;
import com.weldatra.sdk.ui.SdkPrompt;

import java.util.HashMap;
import java.util.Map;

public class SdkCore {
    /**
     * Created on the first get() call and kept for the life of the process.
     */
    private static SdkCore instance = null;
    private ChannelConfig mChannelConfig;

    /**
     * Static, unlike the other state. Only initSdk sets it true and nothing here resets it; login
     * checks it before touching the channel.
     */
    private static boolean isInitSuccess = false;
    /**
     * Set true by completeLogin and oneClickLogin. Cleared by logout, abortPendingLogin and a
     * successful unsubscribe.
     */
    private boolean isLogin = false;
    /**
     * The current session. The setter also pushes its token into ApiClient, so later SdkApi calls
     * run as this user.
     */
    private LoginInfo mLoginInfo;
    private RoleInfo mRoleInfo;
    /**
     * Set by onCreate and null before that. It hosts channel login and pay, the float ball and the
     * prompts shown by SdkCoreHandler.
     */
    private Activity mActivity;
    private SdkListener mSdkListener;
    /**
     * Set by initApp. initSdk returns false while it is null, and getPackageVersionCode returns 0.
     */
    private Context app;

    private SdkCore(){
    }

    public static SdkCore get(){
        // Locking on the class on every call means concurrent first callers still share one
        // instance.
        synchronized (SdkCore.class) {
            if(instance == null){
                instance = new SdkCore();
            }
            return  instance;
        }
    }

    public SdkListener getSdkListener() {
        return mSdkListener;
    }

    public void setSdkListener(SdkListener sdkListener) {
        this.mSdkListener = sdkListener;
    }

    public void preInit(Context context){

    }

    public void initApp(Context context){
        this.app = context;
    }
    public Context getApp() {
        return app;
    }

    /**
     * initApp must run first. Only channelId is read from the arguments: it fills the channel id
     * when the assets config is missing or has an empty one. For example, a missing assets file
     * plus channelId "c1" gives a fresh ChannelConfig with id "c1". Once app is set, the method
     * returns true.
     */
    public boolean initSdk(Activity activity, boolean isDebug, String channelId) {
        if (app == null) return false;
        ChannelConfig config = ConfigLoader.loadFromAssets(app);
        if (config == null) config = new ChannelConfig();
        if (TextUtils.isEmpty(config.getChannelId())) {
            config.setChannelId(channelId);
        }
        mChannelConfig = config;
        // The dispatcher and ApiClient both get the merged config before the init flag is raised.
        // This means login never sees a flag set with an uninitialised channel.
        ChannelDispatcher.get().init(app, mChannelConfig);
        ApiClient.get().init(config.getApiBaseUrl(), config.getGameKey());
        isInitSuccess = true;
        return true;
    }

    public void onCreate(Activity activity) {
        mActivity = activity;
    }

    public void onResume() {

    }

    public void onPause() {

    }

    public Activity getGameActivity(){
        return mActivity;
    }

    public boolean isLogin() {
        return isLogin;
    }

    public boolean isInitialized() {
        return isInitSuccess;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public LoginInfo getLoginInfo() {
        return mLoginInfo;
    }

    /**
     * Passing null clears the info but leaves the last token in ApiClient. An empty game id is
     * filled from the channel config, which only exists after initSdk; before that it stays empty.
     */
    public void setLoginInfo(LoginInfo info) {
        this.mLoginInfo = info;
        if (info != null) {
            ApiClient.get().setToken(info.getToken());
            if (TextUtils.isEmpty(info.getGameId()) && mChannelConfig != null) {
                info.setGameId(mChannelConfig.getGameId());
            }
        }
    }

    /**
     * Without init success it only shows a prompt and returns, with no listener call. Otherwise
     * the channel handles the login UI, and its result goes through the anti-addiction gate before
     * the game is told.
     */
    public void login() {
        if (!isInitSuccess) {
            showToast("SDK未初始化成功");
            return;
        }
        IChannelSdk channel = ChannelDispatcher.get().getCurrentChannel();
        channel.login(mActivity, new LoginCallback() {
            @Override
            public void onSuccess(LoginInfo loginInfo) {
                // The info and token are stored before the gate decides, so anti-addiction checks
                // can already call the server as this user. A denial undoes this in
                // abortPendingLogin.
                setLoginInfo(loginInfo);
                AntiAddictionManager.get().verifyBeforeLogin(mActivity, loginInfo, new AntiAddictionManager.GateCallback() {
                    @Override
                    public void onAllowed() {
                        completeLogin(loginInfo);
                    }

                    @Override
                    public void onDenied() {
                        abortPendingLogin();
                    }
                });
            }

            @Override
            public void onFailure(String msg) {
                // The channel's failure message is not forwarded; the game only gets FAIL with
                // null info.
                if (mSdkListener != null) {
                    mSdkListener.onLogin(SDKCode.FAIL, null);
                }
            }

            @Override
            public void onCancel() {
                if (mSdkListener != null) {
                    mSdkListener.onLogin(SDKCode.CANCEL, null);
                }
            }
        });
    }

    /**
     * Order: the channel logs out, the float ball hides, role, info and token are cleared, the
     * anti-addiction state resets, and only then is the listener told. The token is set to an
     * empty string rather than null. It needs initSdk to have run so that a current channel
     * exists.
     */
    public void logout(){
        IChannelSdk channel = ChannelDispatcher.get().getCurrentChannel();
        channel.logout(mActivity);
        stopFloating(mActivity);
        mRoleInfo = null;
        mLoginInfo = null;
        ApiClient.get().setToken("");
        setLogin(false);
        AntiAddictionManager.get().reset();
        if (mSdkListener != null) {
            mSdkListener.onLogout(SDKCode.SUCCESS);
        }
    }

    public void switchAccount() {
        // The activity is captured before logout so the delayed re-login can check it.
        final Activity activity = mActivity;
        logout();
        // A finishing or destroyed activity stops the re-login. The game then receives only
        // onLogout.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // The 200 ms delay on the main looper lets the logout work posted to the UI settle before
        // the channel login opens.
        new Handler(Looper.getMainLooper()).postDelayed(this::login, 200);
    }

    public RoleInfo getRole() {
        return mRoleInfo;
    }

    public void setRole(RoleInfo role) {
        mRoleInfo = role;
    }

    /**
     * Does nothing when no role has been set.
     */
    public void updateRoleLevel(int newLevel) {
        if (mRoleInfo != null) {
            mRoleInfo.setRoleLevel(newLevel);
        }
    }

    /**
     * Null roles are dropped. The fixed value 1 goes to reportRole, and the server result is
     * ignored either way.
     */
    public void roleCreate(RoleInfo role){
        if (role == null) return;
        SdkApi.reportRole(role, 1, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String json) {
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Each failed check shows a prompt and returns without calling the listener. The checks run in
     * order: null info, then empty role id, then empty server id. There is no init check here.
     */
    public void pay(Payinfo payinfo) {
        if (payinfo == null) {
            showToast("支付信息为空");
            return;
        }
        if (TextUtils.isEmpty(payinfo.getRoleId())) {
            showToast("请在Payinfo设置角色id");
            return;
        }
        if (TextUtils.isEmpty(payinfo.getServerId())) {
            showToast("请在Payinfo设置服务器id");
            return;
        }
        IChannelSdk channel = ChannelDispatcher.get().getCurrentChannel();
        // A channel order number is only passed on success; failure and cancel pass an empty order
        // number.
        channel.pay(mActivity, payinfo, new PayCallback() {
            @Override
            public void onSuccess(String channelOrderNo) {
                if (mSdkListener != null) {
                    mSdkListener.onPay(SDKCode.SUCCESS, channelOrderNo, "success");
                }
            }

            @Override
            public void onFailure(String msg) {
                if (mSdkListener != null) {
                    mSdkListener.onPay(SDKCode.FAIL, "", msg);
                }
            }

            @Override
            public void onCancel() {
                if (mSdkListener != null) {
                    mSdkListener.onPay(SDKCode.CANCEL, "", "cancel");
                }
            }
        });
    }

    public void quit(Activity activity) {
        ChannelDispatcher.get().getCurrentChannel().quit(activity);
    }

    /**
     * With no current channel the listener is called at once with true, so the game is not left
     * waiting for a dialog.
     */
    public void showProtocolDialog(Activity activity, ProtocolListener listener) {
        IChannelSdk channel = ChannelDispatcher.get().getCurrentChannel();
        if (channel == null) {
            if (listener != null) {
                listener.onFinish(true);
            }
            return;
        }
        channel.showProtocolDialog(activity, listener);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IChannelSdk channel = ChannelDispatcher.get().getCurrentChannel();
        channel.onActivityResult(requestCode, resultCode, data);
    }

    public void submitRoleData(RoleInfo role) {
        ChannelDispatcher.get().getCurrentChannel().submitRoleData(app, role);
    }

    public void submitRoleData(RoleInfo role, Callback callback) {
        ChannelDispatcher.get().getCurrentChannel().submitRoleData(app, role, callback);
    }

    public void checkAntiAddiction(Activity activity) {
        ChannelDispatcher.get().getCurrentChannel().checkAntiAddiction(activity);
    }

    public void stopFloating(Activity activity) {
        // Falls back to the game activity. If both are null, runOnActivityThread drops the hide.
        runOnActivityThread(activity == null ? mActivity : activity, () -> FloatBallManager.get().hide());
    }

    /**
     * The config is fetched from the server on every call. A finishing or destroyed target returns
     * before any request is made, and the game id becomes an empty string when the dispatcher has
     * no config.
     */
    public void showFloating(Activity activity) {
        final Activity target = activity != null ? activity : mActivity;
        if (target == null || target.isFinishing() || target.isDestroyed()) return;
        ChannelConfig cfg = ChannelDispatcher.get().getChannelConfig();
        String gameId = cfg != null ? cfg.getGameId() : "";
        SdkApi.getConfig(gameId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String response) {
                // Parsing runs on the callback's thread before the switch to the UI.
                // parseFloatConfig does not throw, so config is never null here.
                final FloatBallConfig config = parseFloatConfig(response);
                runOnActivityThread(target, () -> {
                    FloatBallManager manager = FloatBallManager.get();
                    manager.setConfig(config);
                    manager.setActionListener(new FloatBallActionHandler(target));
                    // A show status of false also hides a ball that is already showing.
                    if (config.isShowStatus()) {
                        manager.show(target);
                    } else {
                        manager.hide();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                // If the config request fails, the ball is still shown with whatever config the
                // manager already holds, and its menu acts on this activity.
                runOnActivityThread(target, () -> {
                    FloatBallManager manager = FloatBallManager.get();
                    // The menu handler is rebound to the current target on both paths, so its
                    // actions act on that activity.
                    manager.setActionListener(new FloatBallActionHandler(target));
                    manager.show(target);
                });
            }
        });
    }

    /**
     * Called only after the anti-addiction gate allows the login. The flag and the float ball are
     * set before the listener hears SUCCESS, so the game sees isLogin() true in its callback.
     */
    private void completeLogin(LoginInfo loginInfo) {
        setLogin(true);
        showFloating(mActivity);
        if (mSdkListener != null) {
            mSdkListener.onLogin(SDKCode.SUCCESS, loginInfo);
        }
    }

    /**
     * Reverses what onSuccess set before the gate. The listener is not called on denial, and the
     * role is left as it was.
     */
    private void abortPendingLogin() {
        setLogin(false);
        mLoginInfo = null;
        ApiClient.get().setToken("");
        stopFloating(mActivity);
    }

    /**
     * Expects a reply shaped as {"data":{"float_config":{...}}}. A missing data or float_config
     * passes an empty string to FloatBallConfig.fromJson. Bad JSON, or a data that is not an
     * object, throws and falls back to a default FloatBallConfig.
     */
    private FloatBallConfig parseFloatConfig(String json) {
        try {
            JsonObject root = new Gson().fromJson(json, JsonObject.class);
            JsonObject data = root == null ? null : root.getAsJsonObject("data");
            JsonObject floatConfig = data == null ? null : data.getAsJsonObject("float_config");
            return FloatBallConfig.fromJson(floatConfig == null ? "" : floatConfig.toString());
        } catch (Exception ignored) {
            return new FloatBallConfig();
        }
    }

    // Runs the action right away when already on the decor view's thread, otherwise posts it there.
    private void runOnActivityThread(Activity activity, Runnable action) {
        // A null activity or action is dropped silently.
        if (activity == null || action == null) return;
        View decor = activity.getWindow() == null ? null : activity.getWindow().getDecorView();
        // A window without a decor view has no view handler, so the main looper is used instead.
        if (decor == null) {
            new Handler(Looper.getMainLooper()).post(action);
            return;
        }
        Handler handler = decor.getHandler();
        // The handler is null while the decor view is detached. In that case View.post holds the
        // action until the view is attached.
        if (handler != null && Looper.myLooper() == handler.getLooper()) {
            action.run();
        } else {
            decor.post(action);
        }
    }

    /**
     * Message codes for SdkCoreHandler. Of these, handleMessage acts only on
     * HANDLER_CODE_SHOW_TOAST; other codes fall through with no effect.
     */
    public static int HANDLER_CODE_SHOW_ANTIADDICTION=0x01002;
    public static int HANDLER_CODE_SHOW_SUCCESS_VIEW=0x01001;
    public static int HANDLER_CODE_SHOW_EXIT = 0x01010;
    public static int HANDLER_CODE_SHOW_TOAST = 0x01004;
    public static int HANDLER_CODE_SHOW_LOGIN_VIEW = 0x01011;
    public static int  HANDLER_CODE_PAY_BACK_CP = 0x01024;

    /**
     * Bound to the main looper, so messages from any thread run on the UI thread.
     */
    private SdkCoreHandler mSdkCoreHandler;
    public SdkCoreHandler getHandler(){
        // Created lazily; prompts show on the game activity current when they run.
        if (mSdkCoreHandler==null){
            mSdkCoreHandler = new SdkCoreHandler(mActivity);
        }
        return  mSdkCoreHandler;
    }

    /**
     * An inner class, so handleMessage can read SdkCore's mActivity rather than the activity
     * passed to the constructor.
     */
    public class SdkCoreHandler extends Handler {
        Activity activity;
        public SdkCoreHandler(Activity activity){
            super(Looper.getMainLooper());
            this.activity=activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==HANDLER_CODE_SHOW_TOAST){
                String message = (String) msg.obj;
                SdkPrompt.show(mActivity, message);
            }
        }
    }
    /**
     * Safe to call from any thread, because the prompt is delivered through the main-looper
     * handler. The Message comes from the shared pool.
     */
    public void showToast(String msg){
        Message message = Message.obtain();
        message.what = HANDLER_CODE_SHOW_TOAST;
        message.obj = msg;
        getHandler().sendMessage(message);
    }

    /**
     * Success means ret == 0. Absent fields default to "0" for the two flags and to an empty
     * string otherwise. For example, {"ret":0,"data":{"is_update":"1"}} gives is_update "1",
     * is_force "0" and an empty version_name. A success reply without data throws on d.has and
     * reports the parse-failure message. The version code sent is 0 when the package lookup fails.
     */
    public void forceUpdate(final Callback.DataCallback<Map<String, String>> callback) {
        ChannelConfig cfg = ChannelDispatcher.get().getChannelConfig();
        String gameId = cfg != null ? cfg.getGameId() : "";
        SdkApi.forceUpdate(gameId, getPackageVersionCode(), "android", new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String json) {
                try {
                    JsonObject root = new Gson().fromJson(json, JsonObject.class);
                    Map<String, String> map = new HashMap<>();
                    // A reply with no ret, or with ret other than 0, goes to onFailure with the
                    // server's msg or the fallback text.
                    if (root.has("ret") && root.get("ret").getAsInt() == 0) {
                        JsonObject d = root.getAsJsonObject("data");
                        map.put("is_update", d.has("is_update") ? d.get("is_update").getAsString() : "0");
                        map.put("is_force", d.has("is_force") ? d.get("is_force").getAsString() : "0");
                        map.put("version_name", d.has("version_name") ? d.get("version_name").getAsString() : "");
                        map.put("download_url", d.has("download_url") ? d.get("download_url").getAsString() : "");
                        map.put("update_content", d.has("update_content") ? d.get("update_content").getAsString() : "");
                        if (callback != null) {
                            callback.onSuccess(map);
                        }
                    } else if (callback != null) {
                        callback.onFailure(root.has("msg") ? root.get("msg").getAsString() : "检查更新失败");
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure("解析更新数据失败");
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Success here means code == 1, not ret == 0. The session is stored directly, without the
     * anti-addiction gate, the float ball or an SdkListener call; only the caller's callback hears
     * the result.
     */
    public void oneClickLogin(String phoneToken, final Callback.DataCallback<LoginInfo> callback) {
        ChannelConfig cfg = ChannelDispatcher.get().getChannelConfig();
        final String gameId = cfg != null ? cfg.getGameId() : "";
        SdkApi.oneClickLogin(phoneToken, gameId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String json) {
                try {
                    JsonObject root = new Gson().fromJson(json, JsonObject.class);
                    if (root.has("code") && root.get("code").getAsInt() == 1) {
                        JsonObject d = root.getAsJsonObject("data");
                        // A missing user_id or token becomes an empty string, which setLoginInfo
                        // then pushes as the API token.
                        LoginInfo loginInfo = new LoginInfo(
                                d.has("user_id") ? d.get("user_id").getAsString() : "",
                                d.has("token") ? d.get("token").getAsString() : "");
                        loginInfo.setUsername(d.has("username") ? d.get("username").getAsString() : "");
                        // A missing age_group becomes 0.
                        loginInfo.setAgeGroup(d.has("age_group") ? d.get("age_group").getAsInt() : 0);
                        // The game id comes from the dispatcher config read before the request, so
                        // setLoginInfo does not need to fill it.
                        loginInfo.setGameId(gameId);
                        setLoginInfo(loginInfo);
                        setLogin(true);
                        if (callback != null) {
                            callback.onSuccess(loginInfo);
                        }
                    } else if (callback != null) {
                        callback.onFailure(root.has("msg") ? root.get("msg").getAsString() : "一键登录失败");
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure("解析登录数据失败");
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Needs an existing session, and fails with a fixed message otherwise. It sends that session's
     * user id with the game id and device id; success means ret == 0.
     */
    public void equipmentLogin(String deviceId, final Callback callback) {
        if (mLoginInfo == null) {
            if (callback != null) {
                callback.onFailure("未登录");
            }
            return;
        }
        ChannelConfig cfg = ChannelDispatcher.get().getChannelConfig();
        String gameId = cfg != null ? cfg.getGameId() : "";
        SdkApi.equipmentLogin(mLoginInfo.getUserId(), gameId, deviceId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String json) {
                try {
                    JsonObject root = new Gson().fromJson(json, JsonObject.class);
                    if (root.has("ret") && root.get("ret").getAsInt() == 0) {
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (callback != null) {
                        callback.onFailure(root.has("msg") ? root.get("msg").getAsString() : "设备登录失败");
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure("解析设备登录数据失败");
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Needs an existing session. Success means ret == 0, and then the login flag and LoginInfo are
     * cleared before the callback runs.
     */
    public void unsubscribe(String reason, final Callback callback) {
        if (mLoginInfo == null) {
            if (callback != null) {
                callback.onFailure("未登录");
            }
            return;
        }
        // No arguments are sent, so the account to delete is identified by the token already held
        // in ApiClient.
        SdkApi.deleteAccount(new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String json) {
                try {
                    JsonObject root = new Gson().fromJson(json, JsonObject.class);
                    if (root.has("ret") && root.get("ret").getAsInt() == 0) {
                        setLogin(false);
                        mLoginInfo = null;
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    } else if (callback != null) {
                        callback.onFailure(root.has("msg") ? root.get("msg").getAsString() : "注销失败");
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure("解析注销数据失败");
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * An empty or null event name is dropped before any request. The server result is ignored.
     */
    public void submitEvent(Context context, String eventName, HashMap<String, String> eventParams) {
        if (TextUtils.isEmpty(eventName)) return;
        SdkApi.trackEvent(eventName, eventParams, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String json) {
            }

            @Override
            public void onFailure(String error) {
            }
        });
    }

    /**
     * Needs a session, and success means code == 1. Missing fields become "0" for is_ban and an
     * empty string for ban_type and reason.
     */
    public void getBanStatus(final Callback.DataCallback<Map<String, String>> callback) {
        if (mLoginInfo == null) {
            if (callback != null) {
                callback.onFailure("未登录");
            }
            return;
        }
        ChannelConfig cfg = ChannelDispatcher.get().getChannelConfig();
        String gameId = cfg != null ? cfg.getGameId() : "";
        SdkApi.getBanStatus(mLoginInfo.getUserId(), gameId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String json) {
                try {
                    JsonObject root = new Gson().fromJson(json, JsonObject.class);
                    Map<String, String> map = new HashMap<>();
                    if (root.has("code") && root.get("code").getAsInt() == 1) {
                        JsonObject d = root.getAsJsonObject("data");
                        map.put("is_ban", d.has("is_ban") ? d.get("is_ban").getAsString() : "0");
                        map.put("ban_type", d.has("ban_type") ? d.get("ban_type").getAsString() : "");
                        map.put("reason", d.has("reason") ? d.get("reason").getAsString() : "");
                        if (callback != null) {
                            callback.onSuccess(map);
                        }
                    } else if (callback != null) {
                        callback.onFailure(root.has("msg") ? root.get("msg").getAsString() : "查询失败");
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure("解析封禁数据失败");
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Needs a session, and success means code == 1. A missing discount becomes "100".
     */
    public void getUserDiscount(final Callback.DataCallback<Map<String, String>> callback) {
        if (mLoginInfo == null) {
            if (callback != null) {
                callback.onFailure("未登录");
            }
            return;
        }
        ChannelConfig cfg = ChannelDispatcher.get().getChannelConfig();
        String gameId = cfg != null ? cfg.getGameId() : "";
        SdkApi.getUserDiscount(mLoginInfo.getUserId(), gameId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String json) {
                try {
                    JsonObject root = new Gson().fromJson(json, JsonObject.class);
                    Map<String, String> map = new HashMap<>();
                    if (root.has("code") && root.get("code").getAsInt() == 1) {
                        JsonObject d = root.getAsJsonObject("data");
                        map.put("discount", d.has("discount") ? d.get("discount").getAsString() : "100");
                        if (callback != null) {
                            callback.onSuccess(map);
                        }
                    } else if (callback != null) {
                        callback.onFailure(root.has("msg") ? root.get("msg").getAsString() : "查询折扣失败");
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure("解析折扣数据失败");
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * No session is required. Success means ret == 0, and a missing title or content becomes an
     * empty string.
     */
    public void getProtocol(String code, final Callback.DataCallback<Map<String, String>> callback) {
        ChannelConfig cfg = ChannelDispatcher.get().getChannelConfig();
        String gameId = cfg != null ? cfg.getGameId() : "";
        SdkApi.getProtocol(code, gameId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String json) {
                try {
                    JsonObject root = new Gson().fromJson(json, JsonObject.class);
                    Map<String, String> map = new HashMap<>();
                    if (root.has("ret") && root.get("ret").getAsInt() == 0) {
                        JsonObject d = root.getAsJsonObject("data");
                        map.put("title", d.has("title") ? d.get("title").getAsString() : "");
                        map.put("content", d.has("content") ? d.get("content").getAsString() : "");
                        if (callback != null) {
                            callback.onSuccess(map);
                        }
                    } else if (callback != null) {
                        callback.onFailure(root.has("msg") ? root.get("msg").getAsString() : "获取协议失败");
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFailure("解析协议数据失败");
                    }
                }
            }

            @Override
            public void onFailure(String error) {
                if (callback != null) {
                    callback.onFailure(error);
                }
            }
        });
    }

    /**
     * Returns 0 when the application context is unset or the package lookup throws.
     */
    private int getPackageVersionCode() {
        try {
            if (app != null) {
                return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    // Accepts any of the server's success markers: code == 1, status == 1 or ret == 0.
    private boolean isApiSuccess(JsonObject root) {
        // The checks run in order and any one match is enough. For example, {"code":0,"ret":0}
        // fails the code check, has no status, and passes on ret, so it returns true.
        if (root == null) return false;
        if (root.has("code") && root.get("code").getAsInt() == 1) return true;
        if (root.has("status") && root.get("status").getAsInt() == 1) return true;
        return root.has("ret") && root.get("ret").getAsInt() == 0;
    }
}
