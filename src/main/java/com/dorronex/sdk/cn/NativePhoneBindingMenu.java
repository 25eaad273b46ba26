/*
 * Manages the account's bound phone number. It reads the binding status on a background thread,
 * then offers bind, change or unbind in a screenshot-blocked dialog that collects SMS codes for
 * the old number, the new number, or both. Every server call goes through request, which builds an
 * invocation JSON, runs NativeAccountHttpClient on a daemon thread, and posts the outcome to the
 * UI thread through NativePhoneBindingFlowGate. Challenge and commit commands are kept while their
 * outcome is unconfirmed, so a retry resends the same command object and its idempotencyKey. A
 * confirmed commit closes the flow, wipes codes and challenges, and runs the reauthentication
 * callback.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorronex.sdk.bridge.StrictIsoClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class NativePhoneBindingMenu {
    /**
     * Callbacks may throw; request catches that and reports cn_phone_binding_response_invalid,
     * which unknown treats as an unconfirmed outcome.
     */
    private interface Success { void accept(JSONObject data) throws Exception; }
    private interface Failure { void accept(String code); }

    /**
     * Both buttons get null listeners here; the positive button's listener is replaced after show,
     * so a click does not auto-dismiss the dialog and a failed validation leaves the form open.
     */
    private static final class Form extends AlertDialog {
        final Activity activity;
        final LinearLayout fields;
        Button submit;

        Form(Activity host, String title, String cancel, String confirm) {
            super(host);
            activity = host;
            setTitle(title);
            // FLAG_SECURE keeps screenshots and screen recording from capturing the entered codes.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            fields = new LinearLayout(host);
            fields.setOrientation(LinearLayout.VERTICAL);
            fields.setPadding(dp(20), dp(8), dp(20), 0);
            setView(fields);
            setButton(BUTTON_NEGATIVE, cancel, (DialogInterface.OnClickListener) null);
            setButton(BUTTON_POSITIVE, confirm, (DialogInterface.OnClickListener) null);
        }
        int dp(int value) {
            // Converts dp to pixels with the display density, e.g. 20 dp at density 2.0 gives 40
            // px.
            return Math.round(value * activity.getResources().getDisplayMetrics().density);
        }
        void field(EditText input, String hint) {
            input.setSingleLine(true);
            fields.addView(input);
        }
        void verification(EditText code, Button send) {
            field(code, null);
            fields.addView(send);
        }
        /**
         * While busy, confirm, cancel, back and outside taps are all blocked, so a commit in
         * flight cannot be abandoned by closing the form; submit is null until show has run.
         */
        void busy(boolean enabled) {
            if (submit != null) submit.setEnabled(!enabled);
            Button cancel = getButton(BUTTON_NEGATIVE);
            if (cancel != null) cancel.setEnabled(!enabled);
            setCancelable(!enabled);
            setCanceledOnTouchOutside(!enabled);
        }
        @Override
        public void show() {
            // Skipping show on a finishing or destroyed activity leaves submit null, which open
            // checks before attaching the commit listener.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            super.show();
            // getButton returns the positive button only after super.show has created the dialog's
            // views.
            submit = getButton(BUTTON_POSITIVE);
        }
    }

    private static final class Flow {
        /**
         * Set on dismissal, on a confirmed commit, or when self-service is unavailable;
         * presentationAlive reads it.
         */
        final AtomicBoolean closed = new AtomicBoolean();
        final NativePhoneBindingFlowGate gate;
        final Activity host;
        final BooleanSupplier unchanged;
        final Runnable reauthenticate;
        final NativeAccountHttpClient client;
        final JSONObject session;
        Form form;
        EditText phone, oldCode, newCode;
        Button oldSend, newSend;
        String oldChallenge, newChallenge;
        String operation;
        /**
         * oldIssue/newIssue hold a challenge command that is in flight or unconfirmed;
         * pendingCommit holds the commit command until it is confirmed or plainly rejected.
         */
        NativePhoneBindingCommand oldIssue, newIssue, pendingCommit;
        Flow(Activity activity, NativeAccountHttpClient.Config config, JSONObject authSession,
             BooleanSupplier currentSession, Runnable onReauthenticate) {
            host = activity;
            client = new NativeAccountHttpClient(config);
            session = authSession;
            unchanged = currentSession;
            reauthenticate = onReauthenticate;
            // The gate gets presentationAlive as its liveness check, so deliveries stop once this
            // flow or its host is gone.
            gate = new NativePhoneBindingFlowGate(this::presentationAlive);
        }
        boolean presentationAlive() {
            // unchanged is the caller's session check; when it returns false, every later
            // callback, toast and dialog is suppressed.
            return !closed.get() && !host.isFinishing() && !host.isDestroyed() && unchanged.getAsBoolean();
        }
        boolean alive() {
            return gate.alive();
        }

        /**
         * Example: self_service_available false or phone_mode "inherit" shows a notice and closes;
         * "unbound" opens a bind form; otherwise the masked number is offered for unbind or
         * change. A missing key throws, and request reports that as a failure.
         */
        void status(JSONObject data) throws Exception {
            String mode = data.getString("phone_mode");
            if (!data.getBoolean("self_service_available") || "inherit".equals(mode)) {
                new AlertDialog.Builder(host).setTitle("手机号管理")
                    .setMessage("该账号暂不支持自助修改手机号，请联系客服。")
                    .setPositiveButton("确定", null).show();
                closed.set(true);
                gate.close();
                return;
            }
            if ("unbound".equals(mode)) {
                open("bind", null);
                return;
            }
            String masked = data.getString("phone");
            new AlertDialog.Builder(host).setTitle("手机号管理")
                .setMessage("已绑定 " + masked)
                .setNegativeButton("取消", null)
                .setNeutralButton("解绑", (dialog, which) -> open("unbind", masked))
                .setPositiveButton("换绑", (dialog, which) -> open("change", masked))
                .show();
        }
        /**
         * Form content depends on kind: bind gets only the new-number rows, unbind only the
         * old-number code row, change both, because masked is null only for bind.
         */
        void open(String kind, String masked) {
            if (!alive()) return;
            operation = kind;
            String title = "bind".equals(kind) ? "绑定手机" :
                "change".equals(kind) ? "换绑手机" : "解绑手机";
            form = new Form(host, title, "取消", "确认");
            if (masked != null) {
                TextView old = new TextView(host);
                old.setText("原手机号 " + masked);
                old.setTextSize(14);
                old.setTextColor(Color.DKGRAY);
                form.fields.addView(old);
                oldCode = code("原手机号验证码");
                // The lambda reads the oldSend field at click time, by which point it has been
                // assigned.
                oldSend = send("发送原号验证码", () -> issue("old", null, oldSend));
                form.verification(oldCode, oldSend);
            }
            if (!"unbind".equals(kind)) {
                phone = new EditText(host);
                phone.setHint("新手机号");
                phone.setInputType(InputType.TYPE_CLASS_PHONE);
                phone.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
                form.field(phone, null);
                newCode = code("新手机号验证码");
                newSend = send("发送新号验证码", () -> {
                    String value = phone.getText().toString().trim();
                    // Accepts 11 digits starting with 1 and a second digit 3–9: 13812345678
                    // passes, 12812345678 fails.
                    if (!value.matches("1[3-9][0-9]{9}")) {
                        toast("请输入11位手机号");
                        return;
                    }
                    issue("new", value, newSend);
                });
                form.verification(newCode, newSend);
            }
            // Closing the gate on dismissal means any response still in flight is dropped instead
            // of touching a dead form.
            form.setOnDismissListener(dialog -> {
                closed.set(true);
                gate.close();
                wipe();
            });
            form.show();
            // The listener is attached only after show because the positive button does not exist
            // before it.
            if (form.submit != null) form.submit.setOnClickListener(view -> commit());
        }
        EditText code(String hint) {
            EditText input = new EditText(host);
            input.setHint(hint);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
            return input;
        }
        /**
         * The guard ignores clicks after the flow has closed or while the button is disabled.
         */
        Button send(String label, Runnable action) {
            Button button = new Button(host);
            button.setText(label);
            button.setOnClickListener(view -> {
                if (alive() && button.isEnabled()) action.run();
            });
            return button;
        }
        /**
         * Sends one SMS challenge for the given side. An existing command for that side is reused,
         * so an unconfirmed attempt is retried with the same command. The phone field is locked
         * once a new-side command exists, so the number cannot differ from the one in the command.
         */
        void issue(String side, String next, Button button) {
            if (!alive()) return;
            button.setEnabled(false);
            button.setText("发送中…");
            try {
                JSONObject body = new JSONObject().put("side", side);
                if (next != null) body.put("new_phone", next);
                NativePhoneBindingCommand current = "old".equals(side) ? oldIssue : newIssue;
                if (current == null) {
                    current = new NativePhoneBindingCommand(
                        "phone_binding_challenge", body, session.getString("access_token"));
                    if ("old".equals(side)) oldIssue = current;
                    else {
                        newIssue = current;
                        if (phone != null) phone.setEnabled(false);
                    }
                }
                NativePhoneBindingCommand command = current;
                request(command, data -> {
                    // The server did not submit the SMS: the command is dropped and the button
                    // stays disabled, so a fresh attempt needs the form to be reopened.
                    if (!data.getBoolean("submitted")) {
                        if ("old".equals(side)) oldIssue = null;
                        else newIssue = null;
                        button.setText("发送结果未知");
                        toast("短信发送结果未知，请勿重复点击；未收到请关闭后重试");
                        return;
                    }
                    // A confirmed challenge id is stored for commit, the command is cleared, and
                    // an expiry timer is started for that id.
                    String id = data.getString("challenge_id");
                    if ("old".equals(side)) {
                        oldChallenge = id;
                        oldIssue = null;
                    } else {
                        newChallenge = id;
                        newIssue = null;
                        phone.setEnabled(false);
                    }
                    button.setText("验证码已发送");
                    toast("验证码已发送至 " + data.getString("phone"));
                    scheduleExpiry(side, id, button,
                        StrictIsoClock.parse(data.getString("expires_at")).toEpochMilli());
                }, error -> {
                    // Outcome unknown: the command is kept, and the re-enabled button resends that
                    // same command to learn the original result.
                    if (unknown(error)) {
                        button.setEnabled(true);
                        button.setText("查询发送结果");
                        toast("网络结果未确认，请仅点击“查询发送结果”确认原请求");
                        return;
                    }
                    // A definite failure drops the command and unlocks the phone field, so the
                    // next send builds a new challenge.
                    if ("old".equals(side)) oldIssue = null;
                    else {
                        newIssue = null;
                        if (phone != null) phone.setEnabled(true);
                    }
                    button.setEnabled(true);
                    button.setText("发送验证码");
                    failure(error);
                });
            } catch (Exception exception) {
                button.setEnabled(true);
                failure("account_fields_invalid");
            }
        }
        void commit() {
            // Example for change: both challenge ids must exist and both inputs must be exactly
            // six digits; "12345" or a missing challenge stops here with a toast.
            if (!alive() || form == null || !form.submit.isEnabled()) return;
            String oldInput = oldCode == null ? null : oldCode.getText().toString().trim();
            String newInput = newCode == null ? null : newCode.getText().toString().trim();
            if ((oldCode != null && (oldChallenge == null || !oldInput.matches("[0-9]{6}"))) ||
                (newCode != null && (newChallenge == null || !newInput.matches("[0-9]{6}")))) {
                toast("请先获取并填写6位验证码");
                return;
            }
            form.busy(true);
            try {
                // On retry the stored pendingCommit is resent unchanged; inputs are locked when it
                // is built so the visible codes match what it carries.
                if (pendingCommit == null) {
                    JSONObject body = new JSONObject().put("operation", operation);
                    if (oldCode != null) body.put("old_challenge_id", oldChallenge)
                        .put("old_sms_code", oldInput);
                    if (newCode != null) body.put("new_challenge_id", newChallenge)
                        .put("new_sms_code", newInput);
                    pendingCommit = new NativePhoneBindingCommand(
                        "phone_binding_commit", body, session.getString("access_token"));
                    setInputsEnabled(false);
                }
                NativePhoneBindingCommand command = pendingCommit;
                request(command, data -> {
                    // Only reauthentication_required true counts as success. Otherwise busy ends
                    // but pendingCommit and the locked inputs remain, so confirm resends the same
                    // command.
                    if (!Boolean.TRUE.equals(data.opt("reauthentication_required"))) {
                        form.busy(false);
                        failure("cn_phone_binding_response_invalid");
                        return;
                    }
                    pendingCommit = null;
                    toast("手机号已更新，请重新登录");
                    // closed is set before dismiss so the dismiss listener and the gate both see a
                    // finished flow; reauthenticate runs last, after the codes are wiped.
                    closed.set(true);
                    form.dismiss();
                    wipe();
                    reauthenticate.run();
                }, error -> {
                    if (form != null) form.busy(false);
                    // Unconfirmed outcome: the command is kept and the button is relabelled to
                    // re-query it instead of sending a new commit.
                    if (unknown(error)) {
                        form.submit.setText("重试确认");
                        toast("提交结果未确认，请仅点击“重试确认”查询原命令");
                        return;
                    }
                    // A definite rejection drops the command and unlocks the inputs so the user
                    // can correct the codes.
                    pendingCommit = null;
                    setInputsEnabled(true);
                    form.submit.setText("确认");
                    failure(error);
                });
            } catch (Exception exception) {
                form.busy(false);
                failure("account_fields_invalid");
            }
        }
        /**
         * Copies body through a toString round trip, so later changes to the caller's object do
         * not alter what the worker thread sends. The key is sent as registrationKey only when
         * non-null. When gate.start returns false, it fails with account_request_busy and no
         * thread is started.
         */
        void request(String operation, JSONObject body, String key, Success onSuccess, Failure onFailure) {
            JSONObject invocation;
            try {
                invocation = new JSONObject().put("operation", operation)
                    .put("body", new JSONObject(body.toString()))
                    .put("accessToken", session.getString("access_token"));
                if (key != null) invocation.put("registrationKey", key);
            } catch (Exception exception) {
                onFailure.accept("account_fields_invalid");
                return;
            }
            if (!gate.start()) {
                onFailure.accept("account_request_busy");
                return;
            }
            // Every outcome, success or failure, is posted to the UI thread and passed through
            // gate.deliver, which decides whether the callback still runs.
            Thread thread = new Thread(() -> {
                try {
                    JSONObject data = client.request(invocation).getJSONObject("body")
                        .getJSONObject("data");
                    host.runOnUiThread(() -> gate.deliver(() -> {
                        try {
                            onSuccess.accept(data);
                        } catch (Exception exception) {
                            onFailure.accept("cn_phone_binding_response_invalid");
                        }
                    }));
                } catch (NativeAccountHttpClient.Failure failure) {
                    host.runOnUiThread(() -> gate.deliver(() ->
                        onFailure.accept(failure.code)));
                } catch (Exception exception) {
                    host.runOnUiThread(() -> gate.deliver(() ->
                        onFailure.accept("cn_phone_binding_response_invalid")));
                }
            }, "unified-cn-phone-binding");
            // As a daemon thread, it does not keep the process alive if the app exits mid-request.
            thread.setDaemon(true);
            thread.start();
        }
        /**
         * Takes the operation, body and idempotencyKey from the command, so each resend of one
         * command object sends the same key.
         */
        void request(NativePhoneBindingCommand command, Success onSuccess, Failure onFailure) {
            try {
                JSONObject invocation = command.invocation();
                request(command.operation, invocation.getJSONObject("body"), command.idempotencyKey,
                    onSuccess, onFailure);
            } catch (Exception exception) {
                onFailure.accept("account_fields_invalid");
            }
        }
        /**
         * These codes mean the server may or may not have acted, so callers keep their command for
         * a same-key retry instead of discarding it.
         */
        boolean unknown(String code) {
            return "account_network_unavailable".equals(code) ||
                "account_response_invalid".equals(code) ||
                "cn_phone_binding_response_invalid".equals(code);
        }
        /**
         * The runnable reschedules itself through the one-element array. Example: expiresAt 60 s
         * away first fires after about 60.25 s. While a commit is pending it rechecks every
         * second, so a challenge is never cleared under a commit in progress. It only clears the
         * side whose current challenge still equals id, so a timer for an older challenge does
         * nothing.
         */
        void scheduleExpiry(String side, String id, Button button, long expiresAt) {
            final Runnable[] task = new Runnable[1];
            task[0] = () -> {
                if (!alive()) return;
                if (pendingCommit != null) {
                    // A commit is still pending; check again later.
                    button.postDelayed(task[0], 1_000);
                    return;
                }
                long wait = expiresAt - System.currentTimeMillis() + 250;
                if (wait > 0) {
                    button.postDelayed(task[0], wait);
                    return;
                }
                if ("old".equals(side) && id.equals(oldChallenge)) {
                    oldChallenge = null;
                    if (oldCode != null) oldCode.setText("");
                } else if ("new".equals(side) && id.equals(newChallenge)) {
                    newChallenge = null;
                    if (newCode != null) newCode.setText("");
                    if (phone != null) phone.setEnabled(true);
                } else return;
                button.setText("重新发送验证码");
                button.setEnabled(true);
            };
            // At least 1 ms, so an already-expired challenge is still handled by a posted run.
            long wait = Math.max(1, expiresAt - System.currentTimeMillis() + 250);
            button.postDelayed(task[0], wait);
        }
        void setInputsEnabled(boolean enabled) {
            // Send buttons come back only when their side has neither a challenge nor an issue
            // command, and the phone field only when no new challenge exists.
            if (phone != null) phone.setEnabled(enabled && newChallenge == null);
            if (oldCode != null) oldCode.setEnabled(enabled);
            if (newCode != null) newCode.setEnabled(enabled);
            if (oldSend != null) oldSend.setEnabled(enabled && oldChallenge == null &&
                oldIssue == null);
            if (newSend != null) newSend.setEnabled(enabled && newChallenge == null &&
                newIssue == null);
        }
        /**
         * Maps error codes to messages, with a generic message for anything unlisted, and shows
         * nothing once the flow is no longer alive.
         */
        void failure(String code) {
            if (!alive()) return;
            String text;
            if ("account_http_401".equals(code)) {
                text = "登录已失效，请重新登录";
            } else if ("account_http_409".equals(code)) {
                text = "账号资料或手机号状态已变化，请重新进入";
            } else if ("account_http_404".equals(code) || "account_http_503".equals(code)) {
                text = "手机号自助服务暂未启用";
            } else if ("account_request_busy".equals(code)) {
                text = "手机号操作正在处理中，请勿重复点击";
            } else if ("account_http_429".equals(code) ||
                       "cn_sms_phone_daily_limit".equals(code)) {
                text = "短信请求过于频繁，请稍后再试";
            } else if ("account_network_unavailable".equals(code)) {
                text = "网络请求失败，请稍后再试";
            } else text = "手机号操作未完成，请检查后重试";
            new AlertDialog.Builder(host).setTitle("手机号管理").setMessage(text)
                .setPositiveButton("确定", null).show();
        }
        void toast(String message) {
            if (alive()) Toast.makeText(host, message, Toast.LENGTH_SHORT).show();
        }
        /**
         * Drops codes, challenge ids and all held commands, so a later open starts from a clean
         * state.
         */
        void wipe() {
            if (oldCode != null) oldCode.setText("");
            if (newCode != null) newCode.setText("");
            oldChallenge = null;
            newChallenge = null;
            oldIssue = null;
            newIssue = null;
            pendingCommit = null;
        }
    }

    private NativePhoneBindingMenu() {}

    /**
     * Entry point: creates a Flow and requests phone_binding_status with no registration key;
     * status then opens the matching form, and errors go to failure.
     */
    static void show(Activity host, NativeAccountHttpClient.Config config, JSONObject session,
                     BooleanSupplier unchanged, Runnable reauthenticate) {
        Flow flow = new Flow(host, config, session, unchanged, reauthenticate);
        Toast.makeText(host, "正在读取手机号状态…", Toast.LENGTH_SHORT).show();
        flow.request("phone_binding_status", new JSONObject(), null, flow::status, flow::failure);
    }
}
