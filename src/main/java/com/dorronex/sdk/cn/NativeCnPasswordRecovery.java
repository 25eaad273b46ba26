/*
 * Runs a phone-based password reset dialog. The user requests an SMS code for a bound mainland
 * number, then enters that code and a new password, and the server confirms the reset through the
 * shared HTTP client on the worker executor. present() opens one Screen at a time on the main
 * thread. Screen checks input, sends the two requests and runs the resend countdown, and each
 * network result is posted back to the main thread before it touches views or state. After a
 * successful reset, the phone and new password are held until takeCompletedCredentials() reads
 * them or 30 seconds pass.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorronex.sdk.bridge.NativeAccountUiCompat;
import com.dorronex.sdk.bridge.StrictIsoClock;
import com.dorronex.sdk.bridge.UnifiedSdkBridge;

import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class NativeCnPasswordRecovery implements NativeAccountLoginUi.PasswordRecovery {
    /**
     * Tasks posted here run on the main looper; present, cancel, network results and the delayed
     * credential cleanup all change state through it.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final NativeAccountHttpClient.Config config;
    private final NativeAccountHttpClient client;
    private final Executor worker;
    /**
     * The screen currently open, or null. present() refuses a second screen while this is set, and
     * Screen.finish clears it.
     */
    private Screen active;
    /**
     * Phone and new password from the last successful reset. They are cleared on read, on a new
     * present(), on a cancelled screen, or by the 30-second timer set in finish.
     */
    private JSONObject completedCredentials;

    NativeCnPasswordRecovery(NativeAccountHttpClient.Config config, NativeAccountHttpClient client,
            Executor worker) {
        this.config = config;
        this.client = client;
        this.worker = worker;
    }

    /**
     * Hands the credentials out at most once: the field is cleared, so a second call returns null.
     */
    JSONObject takeCompletedCredentials() {
        JSONObject value = completedCredentials;
        completedCredentials = null;
        return value;
    }

    @Override
    public void present(Activity activity, UnifiedSdkBridge.Callback callback) {
        // Posted so that the active check and the screen creation run on the main thread,
        // whichever thread calls present().
        main.post(() -> {
            // Only one recovery screen may be open, and none on a finishing or destroyed activity;
            // in those cases the caller gets a failure instead.
            if (active != null || activity.isFinishing()
                    || activity.isDestroyed()) {
                callback.failure("account_recovery_unavailable");
                return;
            }
            // Drops credentials left over from an earlier reset so they cannot be mistaken for
            // this one.
            completedCredentials = null;
            active = new Screen(activity, callback);
            active.show();
        });
    }

    @Override
    public void cancel() {
        // Does nothing when no screen is open; otherwise finish(false) reports a cancellation to
        // that screen's callback.
        main.post(() -> {
            Screen screen = active;
            if (screen != null) {
                screen.finish(false);
            }
        });
    }

    /**
     * Builds a request body on the worker thread. An exception thrown here is reported as
     * account_network_unavailable by request().
     */
    interface Body { JSONObject get() throws Exception; }
    /**
     * Receives the response's body.data object on the main thread.
     */
    interface Success { void accept(JSONObject data); }
    /**
     * One dialog together with its inputs and request state. A Screen is never reused: once finish
     * runs, its done flag stays set.
     */
    private final class Screen {
        final Activity host;
        final UnifiedSdkBridge.Callback callback;
        final AlertDialog dialog;
        final EditText phone;
        final EditText code;
        final Button send;
        final EditText password;
        final EditText confirmation;
        final TextView status;
        final Button save;
        final Button back;
        /**
         * Set by the first finish call. Later finish calls and late network results check it and
         * do nothing.
         */
        final AtomicBoolean done = new AtomicBoolean();
        CountDownTimer countdown;
        /**
         * Challenge id from the last accepted SMS request. While it is empty, save() asks the user
         * to request a new code.
         */
        String challenge = "";
        /**
         * The number the challenge was issued for. save() rejects the reset if the phone field now
         * holds a different number.
         */
        String issuedPhone = "";
        /**
         * Request key for SMS requests. It is cleared when the server reports the code was not
         * submitted and when the resend countdown ends.
         */
        String issueKey = "";
        String issuePhone = "";
        /**
         * Key for the confirm request and the exact JSON it was created for. Resending identical
         * input reuses the key.
         */
        String confirmKey = "";
        String confirmPayload = "";
        /**
         * Challenge expiry in epoch milliseconds, parsed from expires_at.
         */
        long expires;
        /**
         * Epoch milliseconds before which send() is ignored and the send button stays disabled;
         * set to now plus 60 s after a code is sent.
         */
        long retryAfter;
        /**
         * True while a request is in flight; blocks both send() and save().
         */
        boolean busy;

        Screen(Activity host, UnifiedSdkBridge.Callback callback) {
            this.host = host;
            this.callback = callback;
            // The fixed Material light alert theme styles every widget below, whatever theme the
            // host activity uses.
            Context context = new ContextThemeWrapper(host,
                    android.R.style.Theme_Material_Light_Dialog_Alert);
            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.VERTICAL);
            int pad = dp(18);
            content.setPadding(pad, pad, pad, pad);
            phone = field(context, "已绑定手机号", "recovery-phone",
                    InputType.TYPE_CLASS_PHONE, 14);
            content.addView(phone);
            LinearLayout codeRow = new LinearLayout(context);
            code = field(context, "6位验证码", "recovery-code",
                    InputType.TYPE_CLASS_NUMBER, 6);
            // Zero width with weight 1 lets the code field take all the width the send button
            // leaves, at a height of 48 dp.
            codeRow.addView(code, new LinearLayout.LayoutParams(0, dp(48), 1));
            send = new Button(context);
            send.setText("获取验证码");
            send.setTag("recovery-send");
            codeRow.addView(send);
            content.addView(codeRow);
            password = field(context, "新密码（8至128位）", "recovery-password",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    128);
            content.addView(password);
            confirmation = field(context, "确认新密码", "recovery-confirmation",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                    128);
            content.addView(confirmation);
            status = new TextView(context);
            status.setTag("recovery-status");
            status.setText("通过已绑定手机号验证后重置密码");
            content.addView(status);
            save = new Button(context);
            save.setText("重置密码");
            save.setTag("recovery-submit");
            content.addView(save);
            back = new Button(context);
            back.setText("返回登录");
            back.setTag("recovery-back");
            content.addView(back);
            ScrollView scroll = new ScrollView(context);
            scroll.addView(content);
            dialog = new AlertDialog.Builder(context).setTitle("忘记密码")
                    .setView(scroll).create();
            // Touching outside the dialog does not close it. Any dismissal, including the
            // dismiss() inside finish, goes through finish(false), and the done flag turns repeat
            // calls into no-ops.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(value -> finish(false));
            back.setOnClickListener(value -> finish(false));
            send.setOnClickListener(value -> send());
            save.setOnClickListener(value -> save());
        }

        /**
         * Converts dp to pixels and rounds; for example, 18 dp at density 2.0 gives 36 px.
         */
        int dp(int value) {
            return Math.round(value * host.getResources()
                    .getDisplayMetrics().density);
        }
        /**
         * Creates a single-line input with a hint, a tag, an input type and a hard character
         * limit, and turns off autofill through the compat helper.
         */
        EditText field(Context context, String hint, String tag,
                int type, int limit) {
            EditText view = new EditText(context);
            view.setSingleLine();
            view.setHint(hint);
            view.setTag(tag);
            view.setInputType(type);
            view.setFilters(new InputFilter[] {
                    new InputFilter.LengthFilter(limit) });
            NativeAccountUiCompat.disableAutofill(view);
            return view;
        }

        void show() {
            dialog.show();
            // FLAG_SECURE keeps the dialog, with its password fields, out of screenshots and
            // screen recordings. ADJUST_RESIZE lets the scroll view shrink when the keyboard
            // opens.
            dialog.getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        /**
         * Locks or unlocks every control, and makes the dialog non-cancelable while a request runs
         * so back cannot dismiss it mid-request. The send button also stays off until retryAfter
         * has passed.
         */
        void busy(boolean value) {
            busy = value;
            phone.setEnabled(!value);
            code.setEnabled(!value);
            password.setEnabled(!value);
            confirmation.setEnabled(!value);
            save.setEnabled(!value);
            back.setEnabled(!value);
            dialog.setCancelable(!value);
            send.setEnabled(!value && System.currentTimeMillis()
                    >= retryAfter);
        }

        /**
         * Trims the input and strips a leading +86, so "+8613912345678" becomes "13912345678".
         * send, save and finish all use this same form.
         */
        String normalizedPhone() {
            String value = phone.getText().toString().trim();
            return value.startsWith("+86") ? value.substring(3) : value;
        }

        void send() {
            // Ignored while a request runs or the resend wait is still active, which also absorbs
            // double taps.
            if (busy || System.currentTimeMillis() < retryAfter) return;
            String value = normalizedPhone();
            // Accepts 11 digits: a 1, then 3 to 9, then nine more digits.
            if (!value.matches("1[3-9][0-9]{9}")) {
                status.setText("请输入有效手机号");
                return;
            }
            // Reuse the same request key for retries to the same phone number
            if (!value.equals(issuePhone) || issueKey.isEmpty()) {
                issuePhone = value;
                issueKey = UUID.randomUUID().toString();
            }
            String key = issueKey;
            busy(true);
            status.setText("正在发送验证码");
            // The body lambda runs on the worker thread, where it reads the captured number and
            // config.distributionId.
            request("reset_sms_challenge", () -> new JSONObject()
                    .put("phone", value)
                    .put("distribution_id", config.distributionId), key,
                    data -> {
                busy(false);
                // The server did not send a code, so the key is dropped and the next tap uses a
                // fresh key.
                if (!data.optBoolean("submitted")) {
                    issueKey = "";
                    status.setText("验证码未发出，请稍后重新获取");
                    return;
                }
                try {
                    // A missing challenge_id or an unparsable expires_at falls into the catch
                    // below. The countdown and retryAfter are only set once both fields have been
                    // read.
                    challenge = data.getString("challenge_id");
                    expires = StrictIsoClock.parse(
                            data.getString("expires_at")).toEpochMilli();
                    issuedPhone = value;
                    code.setText("");
                    // The old code text and confirm key belonged to the previous challenge.
                    confirmKey = "";
                    retryAfter = System.currentTimeMillis() + 60000L;
                    send.setEnabled(false);
                    status.setText("验证码已发送，5分钟内有效");
                    // Cancels any running timer first so that two timers never write the button
                    // label at once.
                    if (countdown != null) countdown.cancel();
                    countdown = new CountDownTimer(60000L, 1000L) {
                        @Override public void onTick(long remaining) {
                            // Shows whole seconds rounded up; for example, 59,400 ms remaining
                            // gives 59 + 1 = 60.
                            send.setText(remaining / 1000L + 1L + "秒后重发");
                        }
                        @Override public void onFinish() {
                            // After the wait, a resend to the same number gets a new request key.
                            // The button is re-enabled only if no request is running.
                            issueKey = "";
                            send.setText("获取验证码");
                            send.setEnabled(!busy);
                        }
                    }.start();
                } catch (Exception ignored) {
                    status.setText("服务器响应异常，请稍后重试");
                }
            });
        }

        /**
         * Checks everything locally before calling the server, in this order: a live challenge for
         * the same number, a six-digit code, a valid password, and a matching confirmation. Each
         * failure only sets a status message.
         */
        void save() {
            if (busy) return;
            String value = normalizedPhone();
            String verification = code.getText().toString();
            String replacement = password.getText().toString();
            String replacementConfirmation =
                    confirmation.getText().toString();
            // A missing challenge, a changed number or a passed expiry all require a new code.
            if (challenge.isEmpty() || !value.equals(issuedPhone)
                    || System.currentTimeMillis() >= expires) {
                status.setText("请重新获取验证码");
                return;
            }
            // Exactly six ASCII digits.
            if (!verification.matches("[0-9]{6}")) {
                status.setText("请输入6位验证码");
                return;
            }
            // Counts code points, so a character outside the BMP counts once even though it takes
            // two chars. Any ASCII control character (0x00 to 0x1f, or 0x7f) anywhere in the
            // password, including a newline, rejects it.
            if (replacement.codePointCount(0, replacement.length()) < 8
                    || replacement.codePointCount(0, replacement.length())
                    > 128 || replacement.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
                status.setText("密码须为8至128位，不能包含控制字符");
                return;
            }
            if (!replacement.equals(replacementConfirmation)) {
                status.setText("两次输入的密码不一致");
                return;
            }
            try {
                JSONObject body = new JSONObject()
                        .put("phone", value)
                        .put("distribution_id", config.distributionId)
                        .put("challenge_id", challenge)
                        .put("sms_code", verification)
                        .put("new_password", replacement)
                        .put("new_password_confirmation", replacementConfirmation);
                // The serialized body is used only to detect whether anything changed since the
                // last confirm attempt.
                String payload = body.toString();
                // A new request key only when the submitted payload changes
                if (!payload.equals(confirmPayload)) {
                    confirmPayload = payload;
                    confirmKey = UUID.randomUUID().toString();
                }
                busy(true);
                status.setText("正在重置密码");
                request("reset_sms_confirm", () -> body, confirmKey, data -> {
                    // Only a response with both flags true closes the screen. Anything else leaves
                    // it open with the controls unlocked for another try.
                    if (data.optBoolean("password_changed")
                            && data.optBoolean("reauthentication_required")) {
                        finish(true);
                    } else {
                        busy(false);
                        status.setText("密码未重置，请重试");
                    }
                });
            } catch (Exception ignored) {
                // Reached only if building the JSON fails, which happens before busy(true), so the
                // controls are simply left usable.
                busy(false);
                status.setText("请检查输入后重试");
            }
        }

        /**
         * Sends {operation, body, registrationKey} on the worker thread and reads
         * response.body.data. A client Failure yields its code, and any other exception yields
         * account_network_unavailable. The outcome is then posted to the main thread.
         */
        void request(String operation, Body body, String key, Success success) {
            try {
                worker.execute(() -> {
                    String error = null;
                    JSONObject data = null;
                    try {
                        JSONObject response = client.request(new JSONObject()
                                .put("operation", operation)
                                .put("body", body.get())
                                .put("registrationKey", key));
                        // A response without a body or data object throws, and is reported as
                        // network unavailable.
                        data = response.getJSONObject("body")
                                .getJSONObject("data");
                    } catch (NativeAccountHttpClient.Failure failure) {
                        error = failure.code;
                    } catch (Exception ignored) {
                        error = "account_network_unavailable";
                    }
                    // Copied into final locals so the main-thread lambda can capture them.
                    JSONObject result = data;
                    String errorCode = error;
                    main.post(() -> {
                        // Drops results that arrive after finish, or once the host activity is
                        // going away, so a closed dialog is never updated and the callback is
                        // never called twice.
                        if (done.get() || host.isFinishing()
                                || host.isDestroyed()) return;
                        // The success handlers unlock the controls themselves; on the error path
                        // this is done here.
                        if (errorCode == null) success.accept(result);
                        else {
                            busy(false);
                            status.setText(message(errorCode));
                        }
                    });
                });
            } catch (RejectedExecutionException ignored) {
                // The executor refused the task, so the message is shown on the calling thread,
                // which is the click listener's.
                busy(false);
                status.setText("请求繁忙，请稍后重试");
            }
        }

        /**
         * Maps server error codes to user messages; 422 and 409 share one message. Any other code,
         * including account_network_unavailable, gets the generic connection message.
         */
        String message(String error) {
            if ("cn_sms_phone_daily_limit".equals(error)) {
                return "今日短信次数已达上限，请明日再试";
            }
            if ("account_http_429".equals(error)) {
                return "操作频繁，请稍后重试";
            }
            if ("account_http_422".equals(error)
                    || "account_http_409".equals(error)) {
                return "验证码无效、已过期或手机号未绑定，请重新获取";
            }
            if ("account_http_503".equals(error)) {
                return "服务暂不可用，请稍后重试";
            }
            return "网络连接失败，请检查网络后重试";
        }

        void finish(boolean completed) {
            // Only the first caller proceeds; the dismiss() below fires the dismiss listener,
            // whose finish(false) returns here.
            if (!done.compareAndSet(false, true)) return;
            if (completed) {
                try {
                    // Read from the fields before they are wiped further down.
                    completedCredentials = new JSONObject()
                            .put("login", normalizedPhone())
                            .put("password", password.getText().toString());
                } catch (Exception ignored) {
                    completedCredentials = null;
                }
            } else {
                completedCredentials = null;
            }
            JSONObject retained = completedCredentials;
            // Drop untaken credentials after 30 seconds
            main.postDelayed(() -> {
                // The identity check stops this timer from clearing credentials stored by a later
                // reset.
                if (completedCredentials == retained) {
                    completedCredentials = null;
                }
            }, 30000L);
            if (countdown != null) countdown.cancel();
            password.setText("");
            confirmation.setText("");
            code.setText("");
            confirmPayload = "";
            confirmKey = "";
            // Frees the slot so that a later present() can open a new screen.
            active = null;
            dialog.dismiss();
            if (completed) {
                try {
                    // The success payload carries only the two flags. The caller gets the login
                    // and password separately through takeCompletedCredentials().
                    callback.success(new JSONObject()
                            .put("password_changed", true)
                            .put("reauthentication_required", true));
                } catch (Exception ignored) {
                    callback.failure("account_recovery_response_invalid");
                }
            } else {
                callback.failure("account_recovery_cancelled");
            }
        }
    }
}
