/*
 * Shows a modal consent dialog that lets a signed-in player review and agree to two agreement
 * documents, then reports the refreshed consent status or a failure code through a bridge
 * callback. present builds a Screen, shows it and starts a status load. Network calls run on the
 * supplied executor, and their results are posted back to the main handler before any view is
 * touched. The shared active field allows one Screen at a time. Every exit goes through
 * Screen.finish, so the callback fires once; cancelPresentation and destroy close any open screen.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorronex.sdk.bridge.UnifiedSdkBridge;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeAccountConsentUi {
    /**
     * Held weakly so an open dialog does not keep a closed activity alive; destroy clears it so
     * later present calls fail at once.
     */
    private final WeakReference<Activity> activity;
    private final NativeAccountHttpClient client;
    private final Executor worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Read and written only on the main thread, inside posted runnables and view callbacks, so no
     * locking is needed; non-null means a dialog is in progress.
     */
    private Screen active;

    public NativeAccountConsentUi(
            final Activity activity,
            final NativeAccountHttpClient client,
            final Executor worker) {
        this.activity = new WeakReference<Activity>(activity);
        this.client = client;
        this.worker = worker;
    }

    /**
     * Fails with account_activity_unavailable when the activity is gone or closing, and with
     * player_consent_busy when another screen is open; because all work is posted, the callback
     * never runs inside this call.
     */
    public void present(final String token, final UnifiedSdkBridge.Callback callback) {
        main.post(new Runnable() { @Override public void run() {
            final Activity current = activity.get();
            if (current == null || current.isFinishing() || current.isDestroyed()) {
                callback.failure("account_activity_unavailable");
                return;
            }
            if (active != null) { callback.failure("player_consent_busy"); return; }
            try {
                active = new Screen(current, token, callback);
                active.show();
                active.load();
            } catch (final Exception exception) {
                // If construction succeeded but show or load threw, finish dismisses the dialog
                // and clears active; otherwise nothing was assigned and the callback is failed
                // directly.
                if (active != null) active.finish(null, "player_consent_ui_unavailable");
                else callback.failure("player_consent_ui_unavailable");
            }
        }});
    }

    public void cancelPresentation() {
        main.post(new Runnable() { @Override public void run() {
            if (active != null) active.finish(null, "player_consent_cancelled");
        }});
    }

    public void destroy() {
        main.post(new Runnable() { @Override public void run() {
            activity.clear();
            if (active != null) active.finish(null, "player_consent_cancelled");
        }});
    }

    /**
     * Every label goes through the client configuration, so the literal strings in this class act
     * as lookup keys.
     */
    private String text(final String key) { return client.configuration().label(key); }
    /**
     * Maps a failure code to a label key: HTTP 401, 409 and 429 and network loss get their own
     * keys, and any other code falls back to a generic service key.
     */
    private String message(final String code) {
        if ("account_http_401".equals(code)) return text("登录已失效，请重新登录");
        if ("account_http_409".equals(code)) return text("协议或选择已更新，请重新检查");
        if ("account_http_429".equals(code)) return text("操作过于频繁，请稍后重新检查");
        if ("account_network_unavailable".equals(code)) return text("提交结果未确认，请重新检查");
        return text("协议服务暂不可用，请重新检查");
    }

    private final class Screen {
        final Activity host; final String token; final UnifiedSdkBridge.Callback callback; final AlertDialog dialog;
        final LinearLayout body; final TextView status; final CheckBox[] choices = new CheckBox[2];
        final Button[] links = new Button[2]; final Button save; final Button reload; final Button cancel;
        /**
         * completed makes finish run once even if cancel, dismiss and a response race; busy blocks
         * overlapping load and submit calls.
         */
        final AtomicBoolean completed = new AtomicBoolean(); boolean busy;
        /**
         * The last consent_status data; null means no usable status is loaded, which disables
         * save, the checkboxes and the links.
         */
        JSONObject current;

        Screen(final Activity host, final String token, final UnifiedSdkBridge.Callback callback) {
            this.host = host; this.token = token; this.callback = callback;
            final Context context = new ContextThemeWrapper(host, android.R.style.Theme_Material_Light_Dialog_Alert);
            body = new LinearLayout(context); body.setOrientation(LinearLayout.VERTICAL);
            body.setBackgroundColor(Color.WHITE); body.setPadding(dp(16), dp(4), dp(16), dp(12));
            status = new TextView(context); status.setMinHeight(dp(40)); status.setTextSize(14);
            status.setTag("consent-status");
            // Index 0 is the privacy document and index 1 the login terms, matching the kind
            // chosen in document().
            final String[] rows = {"隐私政策", "用户协议"};
            for (int i = 0; i < rows.length; i++) {
                choices[i] = new CheckBox(context);
                choices[i].setText(text("同意") + text(rows[i]));
                choices[i].setTag("consent-choice-" + i);
                body.addView(choices[i], row());
                links[i] = button(context, rows[i], "consent-document-" + i);
                body.addView(links[i], row());
                final int index = i;
                links[i].setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View ignored) {
                    // Opens the document URL from the loaded status in an external viewer; a
                    // missing document, a bad URL or no matching activity shows an error in the
                    // status line instead.
                    try { host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(document(index).getString("url")))); }
                    catch (final Exception exception) { status.setText(text("无法打开协议，请稍后重试")); }
                }});
            }
            body.addView(status, row());
            save = button(context, "保存选择", "consent-save"); body.addView(save, row());
            save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View ignored) { submit(); }});
            reload = button(context, "重新检查", "consent-reload"); body.addView(reload, row());
            reload.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View ignored) { load(); }});
            cancel = button(context, "取消", "consent-cancel"); body.addView(cancel, row());
            cancel.setOnClickListener(new View.OnClickListener() { @Override public void onClick(final View ignored) { finish(null, "player_consent_cancelled"); }});
            // Caps the scroll area at 500dp or 70% of the screen height, whichever is smaller.
            final ScrollView view = new ScrollView(context) { @Override protected void onMeasure(final int widthSpec, final int heightSpec) {
                final int maximum = Math.min(dp(500), (int) (host.getResources().getDisplayMetrics().heightPixels * 0.7));
                // With no parent limit the cap is used as is; otherwise the smaller of the parent
                // size and the cap becomes an AT_MOST bound. For example, a 2000px-tall display at
                // density 2 gives min(1000, 1400) = 1000px.
                final int measured = View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED ? maximum : View.MeasureSpec.getSize(heightSpec);
                super.onMeasure(widthSpec, View.MeasureSpec.makeMeasureSpec(Math.min(maximum, measured), View.MeasureSpec.AT_MOST));
            }};
            view.addView(body);
            dialog = new AlertDialog.Builder(context).setTitle(text("协议确认")).setView(view).create();
            dialog.setCanceledOnTouchOutside(false);
            // Any dismissal, including the back key, reports cancellation; when finish itself
            // dismisses the dialog, this call returns early because completed is already set.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { @Override public void onDismiss(final DialogInterface ignored) { finish(null, "player_consent_cancelled"); }});
        }

        /**
         * Converts dp to pixels, e.g. 16dp at density 2.5 rounds to 40px.
         */
        int dp(final int value) { return Math.round(value * host.getResources().getDisplayMetrics().density); }
        LinearLayout.LayoutParams row() {
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); params.topMargin = dp(4); return params;
        }
        Button button(final Context context, final String label, final String tag) {
            final Button result = new Button(context); result.setText(text(label)); result.setTag(tag);
            result.setTextColor(Color.rgb(32, 32, 32)); result.setMinHeight(dp(48)); return result;
        }
        void show() {
            dialog.show();
            // Blocks screenshots and screen recording of the dialog.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            // The dialog is 360dp wide but keeps 16dp on each side on narrow screens, e.g. a
            // 320dp-wide screen gets 288dp.
            dialog.getWindow().setLayout(Math.min(dp(360), host.getResources().getDisplayMetrics().widthPixels - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        void busy(final boolean value) {
            // Reload needs only a non-busy screen so the user can recover from a failed load,
            // while save, checkboxes and links also need a loaded status.
            busy = value; reload.setEnabled(!value); save.setEnabled(!value && current != null);
            for (int i = 0; i < 2; i++) {
                choices[i].setEnabled(!value && current != null); links[i].setEnabled(!value && current != null);
            }
            if (value) status.setText(text("请稍候"));
        }
        /**
         * Finds the entry whose kind matches the index; throws a consent-invalid failure if it is
         * absent, and errors out if no status is loaded.
         */
        JSONObject document(final int index) throws Exception {
            final String kind = index == 0 ? "privacy" : "login_terms";
            final JSONArray documents = current.getJSONArray("documents");
            for (int i = 0; i < documents.length(); i++) {
                if (kind.equals(documents.getJSONObject(i).getString("kind"))) return documents.getJSONObject(i);
            }
            throw new NativeAccountHttpClient.Failure("player_consent_response_invalid");
        }
        /**
         * Sends operation, body and access token as one client request and unwraps body.data from
         * the reply; refuses to send after completion, so queued work does not run past a cancel.
         */
        JSONObject request(final String operation, final JSONObject body) throws Exception {
            if (completed.get()) throw new NativeAccountHttpClient.Failure("player_consent_cancelled");
            return client.request(new JSONObject().put("operation", operation).put("body", body).put("accessToken", token))
                    .getJSONObject("body").getJSONObject("data");
        }
        void load() {
            // Ignored while a request is in flight or after completion; busy(true) runs before
            // dispatch so a second tap cannot start another load.
            if (busy || completed.get()) return; busy(true);
            execute(new Runnable() { @Override public void run() {
                JSONObject result = null; String error = null;
                // Client failures keep their own code for message(); any other exception becomes
                // player_consent_ui_unavailable.
                try { result = request("consent_status", new JSONObject()); }
                catch (final NativeAccountHttpClient.Failure failure) { error = failure.code; }
                catch (final Exception exception) { error = "player_consent_ui_unavailable"; }
                final JSONObject resolved = result; final String failed = error;
                main.post(new Runnable() { @Override public void run() {
                    // Checked first because the screen may have been cancelled or the activity
                    // closed while the request ran; current is set before busy(false) so the
                    // enabled state reflects whether a status arrived.
                    if (unavailable()) return; current = resolved; busy(false);
                    if (failed != null) { status.setText(message(failed)); return; }
                    try {
                        for (int i = 0; i < 2; i++) {
                            choices[i].setChecked(document(i).getBoolean("accepted"));
                            links[i].setText(text(i == 0 ? "隐私政策" : "用户协议") + " " + document(i).getString("version"));
                        }
                        status.setText("");
                    } catch (final Exception exception) {
                        // A reply missing either document or a field counts as no status, which
                        // disables the controls again and leaves only reload.
                        current = null; busy(false); status.setText(text("协议信息不可用，请重新检查"));
                    }
                }});
            }});
        }
        void submit() {
            if (busy || completed.get() || current == null) return;
            // Both boxes must be checked; otherwise the status line asks for agreement and nothing
            // is sent.
            if (!choices[0].isChecked() || !choices[1].isChecked()) {
                status.setText(text("同意") + " " + text("隐私政策") + " / " + text("用户协议"));
                return;
            }
            final JSONArray operations = new JSONArray();
            try {
                for (int i = 0; i < 2; i++) {
                    final JSONObject document = document(i); final boolean wanted = choices[i].isChecked();
                    // Only documents whose checkbox differs from the server's accepted flag
                    // produce an operation. For example, if privacy is already accepted and terms
                    // are not, one consent_accept for login_terms is sent; with no changes, only
                    // the status refresh runs.
                    if (wanted == document.getBoolean("accepted")) continue;
                    // Each operation echoes the loaded document's kind, id, version, hash and
                    // revision, plus a new random command id.
                    operations.put(new JSONObject()
                            .put("operation", wanted ? "consent_accept" : "consent_withdraw")
                            .put("body", new JSONObject().put("kind", document.getString("kind"))
                                    .put("document_id", document.getString("document_id"))
                                    .put("version", document.getString("version"))
                                    .put("sha256", document.getString("sha256"))
                                    .put("expected_revision", document.getInt("revision"))
                                    .put("command_id", UUID.randomUUID().toString())));
                }
            } catch (final Exception exception) { status.setText(text("协议信息不可用，请重新检查")); return; }
            busy(true);
            execute(new Runnable() { @Override public void run() {
                String error = null; JSONObject result = null;
                try {
                    // Operations run in order, and the first failure skips the rest and the status
                    // refresh; the status is then cleared, so the user must reload before saving
                    // again.
                    for (int i = 0; i < operations.length(); i++) {
                        final JSONObject operation = operations.getJSONObject(i);
                        request(operation.getString("operation"), operation.getJSONObject("body"));
                    }
                    // The status read after the changes becomes the success payload.
                    result = request("consent_status", new JSONObject());
                } catch (final NativeAccountHttpClient.Failure failure) { error = failure.code; }
                catch (final Exception exception) { error = "player_consent_ui_unavailable"; }
                final JSONObject resolved = result; final String failed = error;
                main.post(new Runnable() { @Override public void run() {
                    if (unavailable()) return;
                    if (failed != null) { current = null; busy(false); status.setText(message(failed)); return; }
                    finish(resolved, null);
                }});
            }});
        }
        /**
         * If the executor rejects the task, the screen drops its status and leaves the busy state
         * instead of waiting forever.
         */
        void execute(final Runnable task) {
            try { worker.execute(task); }
            catch (final RejectedExecutionException exception) {
                current = null; busy(false); status.setText(text("请求繁忙，请重新检查"));
            }
        }
        /**
         * Returns true when a posted result should be dropped; an activity that closed during the
         * request also ends the screen as cancelled.
         */
        boolean unavailable() {
            if (completed.get()) return true;
            if (host.isFinishing() || host.isDestroyed()) { finish(null, "player_consent_cancelled"); return true; }
            return false;
        }
        void finish(final JSONObject success, final String failureCode) {
            if (!completed.compareAndSet(false, true)) return;
            // active is cleared only if it still points here, so a late finish cannot detach a
            // newer screen.
            if (active == this) active = null; dialog.dismiss();
            if (success != null) callback.success(success);
            else callback.failure(failureCode);
        }
    }
}
