/*
 * Decides whether a player may enter the game from a server-side real-name and play-time check,
 * and keeps the adult flag and remaining play time in a process-wide singleton. verifyBeforeLogin
 * requests the check, and on the UI thread handleCheckResponse lets the player in (notifyResult,
 * then onAllowed), opens the real-name form, shows a play-restricted dialog, or offers a retry on
 * failure. The form submits name and ID number, and handleRealNameResponse applies the same
 * age-group rules to the reply. Each exit button in a dialog calls onDenied and finishes the
 * activity. Replies are read loosely: missing or badly typed fields fall back to defaults.
 */
package com.weldatra.sdk.antiaddiction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.weldatra.platform.R;
import com.weldatra.sdk.cp.LoginInfo;
import com.weldatra.sdk.cp.SdkCore;
import com.weldatra.sdk.cp.SdkListener;
import com.weldatra.sdk.net.ApiClient;
import com.weldatra.sdk.net.SdkApi;
import com.weldatra.sdk.ui.SdkPrompt;

public class AntiAddictionManager {
    /**
     * Created lazily under the class lock in get().
     */
    private static AntiAddictionManager instance;

    private final Gson gson = new Gson();
    /**
     * Defaults mean not yet checked, treated as adult, and -1 for no time limit; reset restores
     * these same values.
     */
    private boolean isChecked;
    private boolean isAdult = true;
    private int remainTime = -1;

    /**
     * Both dialogs are kept so a second request does not open a duplicate and reset can dismiss
     * them.
     */
    private Dialog realNameDialog;
    private AlertDialog checkFailureDialog;

    private AntiAddictionManager() {
    }

    public static AntiAddictionManager get() {
        synchronized (AntiAddictionManager.class) {
            if (instance == null) {
                instance = new AntiAddictionManager();
            }
            return instance;
        }
    }

    public interface GateCallback {
        void onAllowed();

        void onDenied();
    }

    public void verifyBeforeLogin(Activity activity, LoginInfo loginInfo, GateCallback gateCallback) {
        // Bad input denies at once without a network call; gateCallback itself must not be null.
        if (activity == null || activity.isFinishing() || loginInfo == null) {
            gateCallback.onDenied();
            return;
        }

        SdkApi.checkAntiAddiction(loginInfo.getGameId(), new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String result) {
                // The network callbacks may arrive off the main thread, so all dialog and UI work
                // is posted to the activity's UI thread.
                activity.runOnUiThread(() -> handleCheckResponse(activity, loginInfo, gateCallback, result));
            }

            @Override
            public void onFailure(String errorMsg) {
                // An empty error text is replaced by a default failure message.
                activity.runOnUiThread(() -> showCheckFailure(
                        activity,
                        loginInfo,
                        gateCallback,
                        TextUtils.isEmpty(errorMsg) ? "实名认证状态检查失败" : errorMsg));
            }
        });
    }

    /**
     * Runs the same check with a callback that does nothing, so its only effects are the state
     * update, the dialogs and notifyResult; it does nothing when no login info is stored.
     */
    public void check(Activity activity) {
        LoginInfo loginInfo = SdkCore.get().getLoginInfo();
        if (loginInfo == null) {
            return;
        }
        verifyBeforeLogin(activity, loginInfo, new GateCallback() {
            @Override
            public void onAllowed() {
            }

            @Override
            public void onDenied() {
            }
        });
    }

    private void handleCheckResponse(Activity activity,
                                     LoginInfo loginInfo,
                                     GateCallback gateCallback,
                                     String result) {
        JsonObject response = parse(result);
        if (!isApiSuccess(response)) {
            showCheckFailure(
                    activity,
                    loginInfo,
                    gateCallback,
                    message(response, "实名认证状态检查失败"));
            return;
        }

        JsonObject data = data(response);
        // Missing fields default from age_group: missing age_group is 2 (not adult);
        // remaining_time defaults to -1 for group 1 and 0 otherwise; can_play defaults to false
        // only for group 0 with no time left. Example: age_group 0 and no remaining_time gives 0,
        // so can_play defaults to false, while remaining_time 30 makes it true.
        boolean requireRealName = bool(data, "require_real_name", false);
        boolean verified = bool(data, "verified", false);
        int ageGroup = integer(data, "age_group", 2);
        int remainingTime = integer(data, "remaining_time", ageGroup == 1 ? -1 : 0);
        boolean canPlay = bool(data, "can_play", ageGroup != 0 || remainingTime > 0);

        // State is stored before branching, so even the real-name branch records the age group
        // reported here.
        updateState(ageGroup, remainingTime);

        // An unverified player who must verify gets the form, and the gate decision is left to the
        // form's response.
        if (requireRealName && !verified) {
            showRealNameDialog(activity, gateCallback);
            return;
        }
        // The play restriction is applied only when verified is true; otherwise the player passes.
        if (verified && !canPlay) {
            showPlayRestricted(
                    activity,
                    gateCallback,
                    message(data, "当前时段未成年人不可进入游戏"));
            return;
        }

        // Reports the fields just set by updateState, not the raw reply values.
        notifyResult(isAdult, remainTime);
        gateCallback.onAllowed();
    }

    private void showRealNameDialog(Activity activity, GateCallback gateCallback) {
        if (realNameDialog != null && realNameDialog.isShowing()) {
            return;
        }

        View view = LayoutInflater.from(activity).inflate(R.layout.mch_dialog_certification, null, false);
        EditText nameEditText = view.findViewById(R.id.mch_edt_name);
        EditText idCardEditText = view.findViewById(R.id.mch_edt_idcard);
        TextView submitButton = view.findViewById(R.id.mch_btn_ok);

        Dialog dialog = new Dialog(activity, R.style.mch_RealNameDialogStyle);
        dialog.setContentView(view);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // The back key is consumed, so the form can only close through a verified submission or
        // reset.
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        realNameDialog = dialog;

        submitButton.setOnClickListener(v -> {
            String realName = nameEditText.getText().toString().trim();
            // Upper-casing lets a lower-case x in the last position pass the ID check.
            String idCard = idCardEditText.getText().toString().trim().toUpperCase();
            // Two to 25 characters, each from the CJK ideograph range U+4E00 to U+9FA5 or a middle
            // dot.
            if (!realName.matches("[\\u4e00-\\u9fa5·]{2,25}")) {
                showToast(activity, "请输入正确的真实姓名");
                return;
            }
            // Either 15 digits, or 17 digits followed by a digit or X; only the format is checked
            // here.
            if (!idCard.matches("(^\\d{15}$)|(^\\d{17}[0-9X]$)")) {
                showToast(activity, "身份证号码格式错误");
                return;
            }

            // The button stays disabled during the request to stop repeat submits, and every
            // failure path turns it back on.
            submitButton.setEnabled(false);
            submitButton.setText("认证中...");
            SdkApi.submitRealName(realName, idCard, new ApiClient.ApiCallback() {
                @Override
                public void onResponse(String result) {
                    activity.runOnUiThread(() -> handleRealNameResponse(
                            activity, gateCallback, submitButton, result));
                }

                @Override
                public void onFailure(String errorMsg) {
                    activity.runOnUiThread(() -> {
                        submitButton.setEnabled(true);
                        submitButton.setText("立即认证");
                        showToast(activity, TextUtils.isEmpty(errorMsg) ? "认证失败，请重试" : errorMsg);
                    });
                }
            });
        });

        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // The dialog sits one eighth of the screen height from the top, for example 240 px
            // down on a 1920 px screen.
            params.y = activity.getResources().getDisplayMetrics().heightPixels / 8;
            window.setAttributes(params);
        }
    }

    private void handleRealNameResponse(Activity activity,
                                        GateCallback gateCallback,
                                        TextView submitButton,
                                        String result) {
        JsonObject response = parse(result);
        if (!isApiSuccess(response)) {
            submitButton.setEnabled(true);
            submitButton.setText("立即认证");
            showToast(activity, message(response, "实名认证失败"));
            return;
        }

        JsonObject data = data(response);
        boolean verified = bool(data, "verified", false);
        if (!verified) {
            submitButton.setEnabled(true);
            submitButton.setText("立即认证");
            // The message is taken from data first, then the outer reply, then the default.
            showToast(activity, message(data, message(response, "实名认证未通过")));
            return;
        }

        int ageGroup = integer(data, "age_group", 2);
        int remainingTime = integer(data, "remaining_time", ageGroup == 1 ? -1 : 0);
        boolean canPlay = bool(data, "can_play", ageGroup != 0 || remainingTime > 0);

        updateState(ageGroup, remainingTime);
        // The form is closed only after a verified reply; every failure path above leaves it open
        // for another try.
        if (realNameDialog != null) {
            realNameDialog.dismiss();
        }
        realNameDialog = null;

        // Even after a successful verification, a reply with can_play false leads to the
        // restriction dialog.
        if (!canPlay) {
            showPlayRestricted(activity, gateCallback, message(data, "当前时段未成年人不可进入游戏"));
            return;
        }
        notifyResult(isAdult, remainTime);
        gateCallback.onAllowed();
    }

    private void showCheckFailure(Activity activity,
                                  LoginInfo loginInfo,
                                  GateCallback gateCallback,
                                  String message) {
        // Only one failure dialog is shown at a time; a repeat failure while it is open changes
        // nothing.
        if (checkFailureDialog != null && checkFailureDialog.isShowing()) {
            return;
        }

        checkFailureDialog = new AlertDialog.Builder(activity)
                .setTitle("实名认证检查失败")
                .setMessage(message + "，请检查网络后重试。")
                .setCancelable(false)
                .setNegativeButton("退出游戏", (dialog, which) -> {
                    gateCallback.onDenied();
                    activity.finish();
                })
                .setPositiveButton("重试", (dialog, which) -> verifyBeforeLogin(activity, loginInfo, gateCallback))
                .create();
        checkFailureDialog.setCanceledOnTouchOutside(false);
        checkFailureDialog.show();
    }

    private void showPlayRestricted(Activity activity,
                                    GateCallback gateCallback,
                                    String message) {
        // Exit is the only button, so the player cannot continue past this dialog.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("防沉迷提示")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("退出游戏", (dialogInterface, which) -> {
                    gateCallback.onDenied();
                    activity.finish();
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Only age group 1 counts as adult; adults get -1 for time, others keep the given time, for
     * example group 2 with 45 gives not adult and 45.
     */
    private void updateState(int ageGroup, int remainingTime) {
        isChecked = true;
        isAdult = ageGroup == 1;
        remainTime = isAdult ? -1 : remainingTime;
    }

    private void showToast(Activity activity, String text) {
        SdkPrompt.show(activity, text);
    }

    public boolean isChecked() {
        return isChecked;
    }

    public boolean isAdult() {
        return isAdult;
    }

    /**
     * Setters change the state directly and leave isChecked unchanged.
     */
    public void setAdult(boolean adult) {
        isAdult = adult;
    }

    public int getRemainTime() {
        return remainTime;
    }

    public void setRemainTime(int remainTime) {
        this.remainTime = remainTime;
    }

    public void reset() {
        isChecked = false;
        isAdult = true;
        remainTime = -1;
        if (realNameDialog != null) {
            realNameDialog.dismiss();
        }
        if (checkFailureDialog != null) {
            checkFailureDialog.dismiss();
        }
        realNameDialog = null;
        checkFailureDialog = null;
    }

    /**
     * Passes the result to the registered SdkListener, or does nothing if none is set.
     */
    public void notifyResult(boolean isAdult, int remainTime) {
        SdkListener sdkListener = SdkCore.get().getSdkListener();
        if (sdkListener != null) {
            sdkListener.onRealNameAuth(isAdult, remainTime);
        }
    }

    /**
     * Input that cannot be parsed gives null, which isApiSuccess treats as failure.
     */
    private JsonObject parse(String result) {
        try {
            return gson.fromJson(result, JsonObject.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * An empty object when data is missing or not an object makes every later field lookup use its
     * default.
     */
    private JsonObject data(JsonObject response) {
        if (response != null && response.has("data") && response.get("data").isJsonObject()) {
            return response.getAsJsonObject("data");
        }
        return new JsonObject();
    }

    /**
     * ret is checked before code, and code before status: ret succeeds on 0, code and status on 1
     * or 200. For example {"ret":1,"code":200} is a failure because ret wins.
     */
    private boolean isApiSuccess(JsonObject response) {
        if (response == null) {
            return false;
        }
        if (response.has("ret")) {
            return response.get("ret").getAsInt() == 0;
        }
        if (response.has("code")) {
            int code = response.get("code").getAsInt();
            return code == 1 || code == 200;
        }
        if (response.has("status")) {
            int status = response.get("status").getAsInt();
            return status == 1 || status == 200;
        }
        return false;
    }

    /**
     * A value whose conversion throws gives the default instead of an exception.
     */
    private boolean bool(JsonObject json, String key, boolean defaultValue) {
        try {
            return json.has(key) ? json.get(key).getAsBoolean() : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * A numeric string such as "1" converts to 1; one such as "abc" throws and gives the default.
     */
    private int integer(JsonObject json, String key, int defaultValue) {
        try {
            return json.has(key) ? json.get(key).getAsInt() : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * msg is preferred over message, and a null object or unreadable value gives the default.
     */
    private String message(JsonObject json, String defaultValue) {
        try {
            if (json != null && json.has("msg")) {
                return json.get("msg").getAsString();
            }
            if (json != null && json.has("message")) {
                return json.get("message").getAsString();
            }
        } catch (Exception ignored) {
        }
        return defaultValue;
    }
}
