/*
 * Runs a modal real-name verification dialog for an access token and reports exactly one success
 * or failure to the caller's callback. present builds a Screen on the main looper. The Screen
 * fetches compliance status on the worker executor and shows the dialog only once the first result
 * or error comes back. The user can then submit a name and an 18-character ID, recheck, or go
 * back. Worker results return through deliver, which posts to the main thread. Every path ends in
 * finish, which clears the inputs, dismisses the dialog, frees the active slot and fires the
 * callback.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorronex.sdk.bridge.NativeAccountUiCompat;
import com.dorronex.sdk.bridge.UnifiedSdkBridge;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class NativeAccountComplianceUi {
    /**
     * All reads and writes of active and of Screen's view state are posted here, so they run on
     * the main thread without locks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so the presenter does not keep the activity alive; after destroy clears it, any
     * later present fails with account_activity_unavailable.
     */
    private final WeakReference<Activity> activity;
    private final NativeAccountHttpClient client;
    private final Executor worker;
    /**
     * Holds at most one screen at a time. It is set in present and reset only by finish, and only
     * while it still points to that same screen.
     */
    private Screen active;

    public NativeAccountComplianceUi(Activity sourceActivity, NativeAccountHttpClient client, Executor executor) {
        activity = new WeakReference<>(sourceActivity); this.client = client; worker = executor;
    }

    public void present(String accessToken, UnifiedSdkBridge.Callback callback) {
        main.post(() -> {
            Activity host = activity.get();
            if (host == null || host.isFinishing() || host.isDestroyed()) {
                callback.failure("account_activity_unavailable");
                return;
            }
            // A second present while a screen is open fails at once and leaves the open screen
            // untouched.
            if (active != null) { callback.failure("cn_compliance_busy"); return; }
            try { active = new Screen(host, accessToken, callback); active.start(); }
            catch (Exception e) {
                // If the constructor threw, active was never assigned and stays null. If start
                // threw, the screen exists, so finish dismisses it and fires the callback through
                // it.
                if (active != null) active.finish(null, "cn_compliance_ui_unavailable");
                else callback.failure("cn_compliance_ui_unavailable");
            }
        });
    }

    public void cancelPresentation() { main.post(() -> { if (active != null) active.finish(null, "cn_compliance_cancelled"); }); }

    /**
     * Clearing the reference first makes any queued or later present fail fast, even if no screen
     * is open.
     */
    public void destroy() { main.post(() -> { activity.clear(); if (active != null) active.finish(null, "cn_compliance_cancelled"); }); }

    private final class Screen {
        /**
         * completed is atomic because request reads it on the worker thread while finish sets it
         * on the main thread.
         */
        final Activity host; final String token; final UnifiedSdkBridge.Callback callback; final AtomicBoolean completed = new AtomicBoolean();
        final AlertDialog dialog; final LinearLayout body; final EditText name; final EditText card; final TextView status;
        final Button submit; final Button reload; final Button cancel;
        /**
         * current holds the latest server data object and drives which controls are shown; busy
         * blocks overlapping loads and submits.
         */
        JSONObject current; boolean busy;

        Screen(Activity sourceActivity, String accessToken, UnifiedSdkBridge.Callback sourceCallback) {
            host = sourceActivity; token = accessToken; callback = sourceCallback;
            Context themed = new ContextThemeWrapper(host, android.R.style.Theme_Material_Light_Dialog_Alert);
            body = new LinearLayout(themed); body.setOrientation(LinearLayout.VERTICAL); body.setBackgroundColor(Color.WHITE);
            body.setPadding(dp(16), dp(4), dp(16), dp(12));
            TextView text = new TextView(themed);
            text.setText(client.configuration().label("请填写本人姓名和18位身份证号码，完成实名认证。"));
            body.addView(text, row());
            name = field(themed, client.configuration().label("姓名"), "compliance-name", 64);
            card = field(themed, client.configuration().label("身份证号码"), "compliance-card", 18);
            body.addView(name, row()); body.addView(card, row());
            status = new TextView(themed); status.setMinHeight(dp(48)); status.setTextSize(14); status.setTag("compliance-status");
            body.addView(status, row());
            submit = button(themed, client.configuration().label("提交认证"), "compliance-submit");
            body.addView(submit, row()); submit.setOnClickListener(v -> submit());
            reload = button(themed, client.configuration().label("重新检查"), "compliance-reload");
            body.addView(reload, row()); reload.setOnClickListener(v -> load(true));
            cancel = button(themed, client.configuration().label("返回登录"), "compliance-cancel");
            body.addView(cancel, row()); cancel.setOnClickListener(v -> finish(null, "cn_compliance_cancelled"));
            // Caps the content height at 500dp or 70% of the screen height.
            ScrollView view = new ScrollView(themed) { protected void onMeasure(int ws, int hs) {
                // Example: at density 3, dp(500) is 1500, and 70% of a 2400px screen is 1680, so
                // max is 1500. An UNSPECIFIED parent spec uses max; otherwise the smaller of max
                // and the parent size is passed as AT_MOST.
                int max = Math.min(dp(500), (int) (host.getResources().getDisplayMetrics().heightPixels * 0.7));
                super.onMeasure(ws, MeasureSpec.makeMeasureSpec(Math.min(max, MeasureSpec.getMode(hs) == MeasureSpec.UNSPECIFIED ? max : MeasureSpec.getSize(hs)), MeasureSpec.AT_MOST));
            }};
            view.addView(body);
            dialog = new AlertDialog.Builder(themed).setTitle(client.configuration().label("实名认证")).setView(view).create();
            dialog.setCanceledOnTouchOutside(false);
            // finish itself calls dismiss, which re-enters this listener; the completed flag turns
            // that second call into a no-op. Back-button dismissal reports a cancellation.
            dialog.setOnDismissListener(d -> finish(null, "cn_compliance_cancelled"));
        }

        /**
         * Example: 16dp at density 2.75 gives round(44.0) = 44px.
         */
        int dp(int value) { return Math.round(value * host.getResources().getDisplayMetrics().density); }
        LinearLayout.LayoutParams row() { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); p.topMargin = dp(4); return p; }

        // Identity input is kept out of saved instance state and autofill.
        EditText field(Context context, String hint, String tag, int max) {
            // Even if state saving were re-enabled, these overrides keep the typed text out of the
            // saved view state.
            EditText edit = new EditText(context) {
                public boolean getFreezesText() { return false; }
                public Parcelable onSaveInstanceState() { return null; }
            };
            edit.setHint(hint); edit.setTag(tag); edit.setSingleLine(true);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            edit.setTextColor(Color.rgb(32,32,32)); edit.setHintTextColor(Color.rgb(117,117,117));
            // The filter caps typed characters at 64 for the name field and 18 for the card field.
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)}); edit.setSaveEnabled(false); edit.setFreezesText(false);
            NativeAccountUiCompat.disableAutofill(edit); return edit;
        }

        Button button(Context context, String text, String tag) {
            Button value = new Button(context); value.setText(text); value.setTag(tag); value.setTextColor(Color.rgb(32,32,32)); value.setMinHeight(dp(48)); return value;
        }

        void start() { load(false); }

        /**
         * The early return makes repeated calls from deliver harmless. Width example: at density
         * 2, dp(360) is 720, and a 1080px screen minus dp(32) gives 1016, so the dialog is 720px
         * wide.
         */
        void show() {
            if (dialog.isShowing()) return;
            dialog.show();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            dialog.getWindow().setLayout(Math.min(dp(360), host.getResources().getDisplayMetrics().widthPixels - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        boolean needsInput() {
            // Only a real Boolean TRUE passes here, and the state must be requires_identity;
            // anything else hides the input fields.
            return current != null && Boolean.TRUE.equals(current.opt("requires_real_name_input")) && "requires_identity".equals(current.opt("game_authentication_state"));
        }

        void busy(boolean value) {
            // Turning busy off does not change the status text, so callers set it afterwards. The
            // name, card and submit controls follow needsInput in both states.
            busy = value; reload.setEnabled(!value); submit.setEnabled(!value && needsInput());
            boolean retryable = current != null && ("pending".equals(current.optString("game_authentication_state")) || "request_unknown".equals(current.optString("game_authentication_state")));
            // Recheck is offered only when there is no data yet, or when the state is pending or
            // request_unknown.
            reload.setVisibility(!value && (current == null || retryable) ? View.VISIBLE : View.GONE);
            name.setEnabled(!value && needsInput()); card.setEnabled(!value && needsInput());
            name.setVisibility(needsInput() ? View.VISIBLE : View.GONE); card.setVisibility(needsInput() ? View.VISIBLE : View.GONE);
            submit.setVisibility(needsInput() ? View.VISIBLE : View.GONE);
            if (value) status.setText(client.configuration().label("请稍候"));
        }

        JSONObject request(String operation, JSONObject requestBody) throws Exception {
            // A screen that has already finished stops any further worker request by failing with
            // the cancelled code.
            if (completed.get()) throw new NativeAccountHttpClient.Failure("cn_compliance_cancelled");
            // Missing body or data keys throw JSONException, which the callers map to
            // cn_compliance_ui_unavailable.
            return client.request(new JSONObject().put("operation", operation).put("body", requestBody).put("accessToken", token)).getJSONObject("body").getJSONObject("data");
        }

        void load(boolean forcePoll) {
            if (busy || completed.get()) return; busy(true);
            execute(() -> {
                JSONObject result = null; String error = null;
                // Status is always fetched first. If it reports requires_game_bootstrap, verify is
                // called at once with an empty body. Otherwise only a forced recheck of a pending
                // or request_unknown state polls, so the initial load never polls.
                try { result = request("cn_compliance_status", new JSONObject());
                    String state = result.getString("game_authentication_state");
                    if (result.getBoolean("requires_game_bootstrap")) result = request("cn_compliance_verify", new JSONObject());
                    else if (forcePoll && ("pending".equals(state) || "request_unknown".equals(state))) result = request("cn_compliance_poll", new JSONObject());
                } catch (NativeAccountHttpClient.Failure failure) { error = failure.code; }
                catch (Exception e) { error = "cn_compliance_ui_unavailable"; }
                // Exactly one of result or error is non-null here, unless a later call after a
                // successful status call failed.
                deliver(result, error);
            });
        }

        void submit() {
            // Submitting is ignored unless the fields are showing, so a stray click during a load
            // cannot send data.
            if (busy || completed.get() || !needsInput()) return;
            JSONObject requestBody = new JSONObject();
            try {
                // Upper-casing lets a lowercase check letter pass: 17 digits plus "x" become 17
                // digits plus "X", which the pattern accepts.
                String realName = name.getText().toString(); String identity = card.getText().toString().toUpperCase(Locale.ROOT);
                // The name limit counts code points, so a supplementary character counts as one of
                // the 32.
                if (realName.length() == 0 || realName.codePointCount(0, realName.length()) > 32 || NativeAccountHttpClient.invalidNameCharacter(realName)
                        || !identity.matches("[0-9]{17}[0-9X]")) {
                    status.setText(client.configuration().label("请填写有效的姓名和18位身份证号码")); return;
                }
                requestBody.put("name", realName).put("id_card", identity);
            } catch (Exception e) { status.setText(client.configuration().label("请检查实名信息")); return; }
            busy(true);
            execute(() -> {
                JSONObject result = null; String error = null;
                try { result = request("cn_compliance_verify", requestBody); }
                catch (NativeAccountHttpClient.Failure failure) { error = failure.code; }
                catch (Exception e) { error = "cn_compliance_ui_unavailable"; }
                finally { requestBody.remove("name"); requestBody.remove("id_card"); }
                deliver(result, error);
            });
        }

        void deliver(JSONObject result, String error) {
            main.post(() -> {
                if (unavailable()) return;
                // On error result is null, so the previous current is kept, and busy(false)
                // rebuilds the controls from it.
                if (result != null) current = result; busy(false);
                if (error != null) { status.setText(NativeAccountComplianceUi.this.message(error)); show(); return; }
                try {
                    // A missing real_name_verified key throws, and the catch below handles it.
                    // not_required finishes successfully without the dialog ever needing input.
                    if (result.getBoolean("real_name_verified") || "not_required".equals(result.optString("game_authentication_state"))) {
                        // The toast appears only if the user has seen the dialog; a first status
                        // that is already verified finishes silently before show is ever called.
                        if (result.getBoolean("real_name_verified") && dialog.isShowing())
                            Toast.makeText(host, client.configuration().label("ppa_user_auth_success_tips"), Toast.LENGTH_LONG).show();
                        finish(result, null); return;
                    }
                    String state = result.getString("game_authentication_state");
                    if (needsInput()) status.setText(client.configuration().label("请填写本人实名信息后提交认证"));
                    else if ("pending".equals(state)) status.setText(client.configuration().label("认证处理中，请稍后重新检查"));
                    else if ("request_unknown".equals(state)) status.setText(client.configuration().label("提交结果未确认，请重新检查认证结果"));
                    else status.setText(client.configuration().label("认证未通过或资料需要核查，请联系客服"));
                } catch (Exception e) { current = null; busy(false); status.setText(client.configuration().label("认证服务暂不可用，请重新检查")); }
                // The first result that does not finish the flow is what first makes the dialog
                // visible.
                show();
            });
        }

        void execute(Runnable runnable) {
            try { worker.execute(runnable); }
            catch (RejectedExecutionException e) { current = null; busy(false); status.setText(client.configuration().label("请求繁忙，请重新检查")); show(); }
        }

        boolean unavailable() {
            if (completed.get()) return true;
            // A result arriving after the host activity started finishing ends the flow as a
            // cancellation instead of touching its views.
            if (host.isFinishing() || host.isDestroyed()) { finish(null, "cn_compliance_cancelled"); return true; }
            return false;
        }

        void finish(JSONObject result, String error) {
            // compareAndSet guarantees a single callback, even when dismissal, cancel, destroy and
            // a result race each other.
            if (!completed.compareAndSet(false, true)) return;
            name.getText().clear(); card.getText().clear(); current = null;
            // active is reset only if it is still this screen, so a stale screen cannot clear a
            // newer one's slot.
            if (active == this) active = null; dialog.dismiss();
            if (result != null) callback.success(result); else callback.failure(error);
        }
    }

    /**
     * Maps stable error codes to user labels. Network loss uses the same unconfirmed-submission
     * text as the request_unknown state. 500, 503 and every unlisted code fall through to the same
     * channel-unavailable label.
     */
    private String message(String stableCode) {
        if ("account_http_401".equals(stableCode)) return client.configuration().label("登录已失效，请重新登录");
        if ("account_http_409".equals(stableCode)) return client.configuration().label("认证正在处理或资料需要核查，请稍后重新检查");
        if ("account_http_429".equals(stableCode)) return client.configuration().label("操作过于频繁，请十秒后重新检查");
        if ("account_network_unavailable".equals(stableCode)) return client.configuration().label("提交结果未确认，请重新检查认证结果");
        if ("account_http_500".equals(stableCode) || "account_http_503".equals(stableCode))
            return client.configuration().label("实名认证通道暂不可用，请稍后重试");
        return client.configuration().label("实名认证通道暂不可用，请稍后重试");
    }
}
