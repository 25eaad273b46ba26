/*
 * Runs an in-game player center for one host activity, with three flows: feedback tickets (create,
 * list, conversation, reply with screenshots, read receipts), a personal profile editor with
 * avatar upload, and an account-links page. Network work runs through transport on the worker
 * executor, and each result is posted back to the main handler, where current() drops it if the
 * generation, the token or the activity state has changed since the call began. reset bumps
 * generation and wipes per-account state, so an account switch or a 401 makes every in-flight
 * result stale. While the activity is in the foreground, a self-rescheduling poll reads the unread
 * ticket count with backoff, and lifecycle callbacks pause that poll and close everything when the
 * host is destroyed. Ticket and profile submissions keep a UUID and a frozen payload, so a retry
 * resends the same request.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorronex.sdk.bridge.NativeFloatingBallHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativePlayerCenter implements Application.ActivityLifecycleCallbacks {
    /**
     * Host hook for account linking. status is called on the worker thread with the current token
     * and must return the snapshot read by renderBindings (providers, supported_providers,
     * email_available, email_verified). open is called on the main thread after the panel is
     * dismissed, with the provider name and whether it is already linked.
     */
    public interface BindingActions {
        JSONObject status(String sync) throws Exception;
        void open(String provider, boolean linked);
    }

    /**
     * Receives the images chosen in the picker; pick only calls it with a non-empty list for the
     * same account and generation.
     */
    private interface Images {
        void accept(List<byte[]> images);
    }

    /**
     * Runs on the main thread with the parsed response; anything it throws is routed to error() by
     * the caller.
     */
    private interface Done {
        void accept(JSONObject response) throws Exception;
    }

    /**
     * Receives downloaded image bytes on the main thread; loadImage never calls it with null.
     */
    private interface Bytes {
        void accept(byte[] avatar);
    }

    /**
     * Composer state for one new ticket or one reply. While key is null the fields stay editable
     * and listeners write into them. Once submit sets key and payload, the draft is frozen so a
     * retry sends the same payload. uploads holds server ids in the same order as images, so a
     * retry resumes uploading at index uploads.size().
     */
    private static final class Draft {
        /**
         * Matches the last entry of the categories array in buildComposer, so the spinner starts
         * on the final label.
         */
        String category = "general";
        String text = "";
        String contact = "";
        final List<byte[]> images = new ArrayList<>();
        String key;
        JSONObject payload;
        final List<String> uploads = new ArrayList<>();
    }

    private final Activity host;
    private final NativeAccountHttpClient.Config config;
    /**
     * Runs every network call; the main handler applies the results.
     */
    private final Executor worker;
    /**
     * Supplies the current account token; null means signed out, and any change of value
     * invalidates captured callbacks through current().
     */
    private final Supplier<String> token;
    /**
     * Invoked whenever availability, the unread count or the profile changes, so the host can
     * refresh its own UI.
     */
    private final Runnable changed;
    private final Runnable bindings;
    private final NativePlayerCenterClient.Transport transport;
    /**
     * Non-null only when this class created the executor itself, so close() shuts down only an
     * executor it owns.
     */
    private ExecutorService ownedWorker;
    private final Handler main = new Handler(Looper.getMainLooper());

    // 客户端只在前台主动拉取。
    private boolean foreground = true;
    /**
     * The polling callback. Every reschedule first removes it, so at most one poll is pending at a
     * time.
     */
    private final Runnable wake = () -> refresh();
    /**
     * Poll delay in milliseconds: starts at 30 s, doubles on each failure up to 300 s, and returns
     * to 30 s on success.
     */
    private int backoff = 30_000;
    /**
     * True while an unread poll is in flight; refresh() returns early instead of starting a second
     * poll.
     */
    private boolean polling;
    /**
     * Bumped by reset(); async work captures it at start, and current() rejects results from an
     * older value. It is volatile because the worker thread also reads it inside current() before
     * sending.
     */
    private volatile long generation;
    private boolean closed;

    /**
     * Set only after a poll returns a numeric unread count for the current owner.
     */
    private boolean available;
    private int unread;
    /**
     * The token value the in-memory state belongs to; when it differs from token.get(), the state
     * is treated as another account's.
     */
    private String owner;
    /**
     * Id of the ticket shown in the conversation or reply form; 0 means none, and loadThread and
     * ackVisible require at least 1.
     */
    private long shownTicket;
    /**
     * Allows one user-driven request at a time; button() ignores clicks and request() refuses to
     * start while this is set.
     */
    private boolean busy;
    private NativeFloatingBallHost.MaturePanel panel;
    /**
     * Status line of the current panel. newPanel replaces it, because each panel's layout adds it
     * as a child.
     */
    private TextView status;
    private LinearLayout messages;
    private ScrollView messageScroll;
    /**
     * next_after from the last detail response; an incremental load asks only for messages after
     * it.
     */
    private long cursor;
    /**
     * Highest support message id already reported as read; ackVisible sends a new receipt only for
     * a higher id.
     */
    private long ackCursor;
    /**
     * Messages merged from every detail page, with duplicates removed by id in loadThread.
     */
    private JSONArray thread = new JSONArray();
    private JSONObject ticket;
    /**
     * has_more from the last detail page; while true, polling does not auto-reload the thread.
     */
    private boolean more;
    /**
     * True only while a conversation page is open; polling then speeds up and reloads new
     * messages.
     */
    private boolean conversation;
    /**
     * Reply drafts keyed by ticket id, so leaving and reopening a conversation restores its unsent
     * reply.
     */
    private final Map<Long, Draft> replies = new HashMap<>();
    /**
     * Preview dialogs that are still open; reset() dismisses them.
     */
    private final Set<Dialog> childDialogs = new HashSet<>();
    private Draft create = new Draft();
    private Draft reply = new Draft();

    /**
     * Last profile response from the server, carrying version, avatar_version, age and the profile
     * object.
     */
    private JSONObject personal;
    private JSONObject personalPayload;
    /**
     * UUID of a pending profile save. While non-null, fields are disabled and the save button
     * resends personalPayload unchanged.
     */
    private String personalKey;
    /**
     * Avatar bytes, key and version held from pick until the upload succeeds, so a failed upload
     * is retried with the same data.
     */
    private byte[] avatarPending;
    private String avatarKey;
    private int avatarVersion;
    /**
     * Snapshot of unsaved form values taken before an avatar upload, so the re-render after upload
     * restores those edits.
     */
    private JSONObject draftProfile;
    /**
     * Reads the current profile form fields into the shape sent on save; it is rebuilt on every
     * renderProfile.
     */
    private Supplier<JSONObject> personalDraft;
    private BindingActions bindingActions;
    private String termsUrl;
    private String privacyUrl;

    public void setBindingActions(BindingActions actions) {
        bindingActions = actions;
    }

    public void setLegalLinks(String terms, String privacy) {
        // A URL is kept only if NativeFloatingPortal.publicUrl accepts it; otherwise it is stored
        // as null and renderBindings shows no button for it.
        termsUrl = NativeFloatingPortal.publicUrl(terms) ? terms : null;
        privacyUrl = NativeFloatingPortal.publicUrl(privacy) ? privacy : null;
    }

    /**
     * Registers for lifecycle callbacks on the application and posts the first poll, so refresh
     * runs on the main thread after construction returns.
     */
    NativePlayerCenter(Activity host, NativeAccountHttpClient.Config config, Executor worker,
                       Supplier<String> token, Runnable changed, Runnable bindings,
                       NativePlayerCenterClient.Transport transport) {
        this.host = host;
        this.config = config;
        this.worker = worker;
        this.token = token;
        this.changed = changed;
        this.bindings = bindings;
        this.transport = transport;
        host.getApplication().registerActivityLifecycleCallbacks(this);
        main.post(this::refresh);
    }

    /**
     * Creates its own single daemon thread executor and the default transport for config, and
     * keeps the executor in ownedWorker so close() can shut it down.
     */
    public NativePlayerCenter(Activity host, NativeAccountHttpClient.Config config, Executor ignored,
                       Supplier<String> token, Runnable changed, Runnable bindings) {
        this(host, config, Executors.newSingleThreadExecutor(job -> {
            Thread thread = new Thread(job, "unified-player-center");
            thread.setDaemon(true);
            return thread;
        }), token, changed, bindings, NativePlayerCenterClient.transport(config));
        // The cast holds because this.worker is the executor created in the delegated call just
        // above.
        ownedWorker = (ExecutorService) this.worker;
    }

    /**
     * Uses config's translation of the Chinese text when one exists or when the UI language starts
     * with "zh"; otherwise it returns the English text. For example, with uiLanguage "en" and no
     * translation, label equals the Chinese input, so the English string is returned.
     */
    private String localize(String chinese, String english) {
        String label = config.label(chinese);
        return !label.equals(chinese) || config.uiLanguage.startsWith("zh") ? label : english;
    }

    private int toPixels(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * Guard applied before and after every async step: the instance is open, no reset has happened
     * since epoch was taken, the same account is signed in, and the activity is alive.
     */
    private boolean current(long epoch, String expectedToken) {
        return !closed && epoch == generation && expectedToken != null &&
                expectedToken.equals(token.get()) && !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Also requires owner to match the current token, so right after an account switch it reports
     * false until refresh resets the state.
     */
    public boolean available() {
        return available && owner != null && owner.equals(token.get());
    }

    public boolean hasUnread() {
        return available() && unread > 0;
    }

    /**
     * Wipes all per-account state. generation is bumped first so that results already in flight
     * are rejected by current(). Drafts, pending saves and avatar data are dropped, open dialogs
     * and the media picker are closed, and the host is notified. foreground and backoff are kept.
     */
    public void reset() {
        generation++;
        main.removeCallbacks(wake);
        polling = busy = available = false;
        unread = 0;
        owner = null;
        shownTicket = 0;
        personal = null;
        personalKey = null;
        personalPayload = null;
        draftProfile = null;
        personalDraft = null;
        avatarPending = null;
        avatarKey = null;
        create = new Draft();
        reply = new Draft();
        replies.clear();
        // Iterates over a copy because each preview dialog's dismiss listener removes it from
        // childDialogs.
        for (Dialog dialog : new ArrayList<>(childDialogs)) dialog.dismiss();
        childDialogs.clear();
        NativePlayerMediaPicker.cancel(host);
        dismiss();
        changed.run();
    }

    /**
     * Safe to call twice. reset() runs first, then closed blocks further polls; an owned executor
     * is interrupted, and lifecycle callbacks are unregistered.
     */
    public void close() {
        if (closed) return;
        reset();
        closed = true;
        if (ownedWorker != null) ownedWorker.shutdownNow();
        host.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Closes the current panel and clears conversation state, but keeps drafts and busy. panel is
     * nulled first, so callbacks that compare panel with a captured owner drop their results.
     */
    private void dismiss() {
        if (panel != null) {
            NativeFloatingBallHost.MaturePanel open = panel;
            panel = null;
            open.dismiss();
        }
        // Zeroing the cursors makes the next openTicket load the thread from the beginning.
        shownTicket = cursor = ackCursor = 0;
        conversation = false;
        messages = null;
        messageScroll = null;
        thread = new JSONArray();
    }

    /**
     * One poll cycle. It resolves the owner, asks the server for the unread ticket count, and on
     * the main thread updates state and schedules the next cycle. It does nothing when closed or
     * in the background.
     */
    public void refresh() {
        if (closed || !foreground) return;
        String expected = token.get();
        // Signed out: drop any state held for the previous account, then stop without scheduling
        // another poll.
        if (expected == null) {
            if (owner != null) reset();
            return;
        }
        if (!expected.equals(owner)) {
            // 账号变化时清空上一账号的内存状态与草稿。
            reset();
            owner = expected;
        }
        // Cancels any scheduled wake, whether this call came from the timer or from elsewhere, so
        // the reply below schedules exactly one.
        main.removeCallbacks(wake);
        if (polling) return;
        polling = true;
        long epoch = generation;
        try {
            worker.execute(() -> {
                JSONObject result = null;
                Exception failure = null;
                try {
                    result = transport.request(expected, "feedback", "unread", new JSONObject(), null, null);
                } catch (Exception input) {
                    failure = input;
                }
                Exception error = failure;
                JSONObject value = result;
                main.post(() -> {
                    // A stale reply is dropped; reset() has already cleared polling for the new
                    // generation.
                    if (!current(epoch, expected)) return;
                    polling = false;
                    if (error == null) {
                        JSONObject notice = value.optJSONObject("unread");
                        // A successful reply without a numeric unread_tickets leaves availability
                        // and backoff unchanged, but the next poll is still scheduled below.
                        if (notice != null && notice.opt("unread_tickets") instanceof Number) {
                            unread = Math.max(0, notice.optInt("unread_tickets"));
                            available = true;
                            backoff = 30_000;
                            changed.run();
                        }
                    } else {
                        // Failure doubles the delay: 30 s becomes 60, 120, 240 and then caps at
                        // 300 s.
                        backoff = Math.min(300_000, backoff * 2);
                        // An expired session clears everything and stops polling; the return skips
                        // scheduling another poll.
                        if (error instanceof NativePlayerCenterClient.Failure &&
                                ((NativePlayerCenterClient.Failure) error).status == 401) {
                            reset();
                            return;
                        }
                    }
                    if (foreground) {
                        // Pulls newer messages into an open conversation only when no request is
                        // running and no older pages are still pending.
                        if (conversation && shownTicket > 0 && panel != null && panel.isShowing() &&
                                !busy && !more) loadThread(true);
                        // 查看对话时加快轮询到 5 秒，客服回复无需手动刷新。
                        main.postDelayed(wake, conversation && backoff == 30_000 ? 5_000 : backoff);
                    }
                });
            });
        } catch (RuntimeException input) {
            // The executor refused the job, for example after shutdown; try again in 60 s.
            polling = false;
            main.postDelayed(wake, 60_000);
        }
    }

    /**
     * One request for the user's current panel. It silently does nothing when signed out, busy or
     * in the background. owner records the panel at call time, so a response that arrives after
     * the user switched panels is dropped and done never runs.
     */
    private void request(String page, String target, JSONObject body, String bodyType, byte[] bytes, Done done) {
        String expected = token.get();
        long epoch = generation;
        NativeFloatingBallHost.MaturePanel owner = panel;
        if (expected == null || busy || !foreground) return;
        busy = true;
        if (status != null) status.setText(localize("正在同步…", "Syncing…"));
        try {
            worker.execute(() -> {
                JSONObject result = null;
                Exception failure = null;
                try {
                    // Checked again on the worker, so a job queued before reset() never reaches
                    // the transport.
                    if (!current(epoch, expected)) return;
                    result = transport.request(expected, page, target, body, bodyType, bytes);
                } catch (Exception input) {
                    failure = input;
                }
                Exception error = failure;
                JSONObject value = result;
                main.post(() -> {
                    if (!current(epoch, expected)) return;
                    busy = false;
                    // busy is cleared first, so a dropped response does not leave the buttons
                    // blocked.
                    if (panel != owner || panel == null || !panel.isShowing()) return;
                    if (error != null) {
                        error(error);
                        return;
                    }
                    try {
                        done.accept(value);
                    } catch (Exception input) {
                        error(input);
                    }
                });
            });
        } catch (RuntimeException input) {
            busy = false;
            // The job was never queued, so busy is released at once.
            error(input);
        }
    }

    /**
     * Turns a failure into user feedback. 401 clears the session and shows a toast; 409 and 422
     * get specific messages; anything else gets the generic keep-your-draft message. The text goes
     * to the panel status line when there is one, otherwise to a toast.
     */
    private void error(Exception failure) {
        String message = localize("网络或服务暂不可用，内容已保留，请重试。",
                "Service unavailable. Your draft is kept; retry safely.");
        if (failure instanceof NativePlayerCenterClient.Failure) {
            int code = ((NativePlayerCenterClient.Failure) failure).status;
            if (code == 401) {
                reset();
                Toast.makeText(host, localize("请重新登录", "Please sign in again"), Toast.LENGTH_LONG).show();
                return;
            }
            if (code == 409) message = localize("资料或工单已更新，请重新读取后操作。",
                    "This item changed. Reload before editing.");
            if (code == 422) message = localize("请检查必填内容、日期和图片格式。",
                    "Check the required fields, date and images.");
        }
        if (status != null) status.setText(message);
        else Toast.makeText(host, message, Toast.LENGTH_LONG).show();
    }

    private TextView text(String value) {
        TextView view = new TextView(host);
        view.setText(value);
        view.setTextSize(14);
        view.setTextColor(0xFF3E4655);
        view.setPadding(0, toPixels(6), 0, toPixels(6));
        return view;
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(host);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(toPixels(16), toPixels(10), toPixels(16), toPixels(12));
        return layout;
    }

    /**
     * Every button built here ignores clicks while busy, which is the only guard against starting
     * a second submit or request from the UI.
     */
    private Button button(String label, Runnable action) {
        Button button = new Button(host);
        button.setAllCaps(false);
        button.setText(label);
        button.setTextSize(14);
        button.setTextColor(0xFF2459B8);
        button.setMinHeight(toPixels(42));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(0xFFEEF4FF);
        drawable.setCornerRadius(toPixels(6));
        drawable.setStroke(toPixels(1), 0xFFDBE6FA);
        button.setBackground(drawable);
        button.setPadding(toPixels(10), toPixels(7), toPixels(10), toPixels(7));
        button.setOnClickListener(view -> {
            if (!busy) action.run();
        });
        return button;
    }

    /**
     * LengthFilter caps typed or pasted input at maximum characters, for example 2000 for a
     * description and 160 for a contact.
     */
    private EditText input(String hint, String value, int maximum, boolean multiline) {
        EditText field = new EditText(host);
        field.setHint(hint);
        field.setText(value);
        field.setTextSize(14);
        field.setTextColor(0xFF263449);
        field.setHintTextColor(0xFF718096);
        field.setBackgroundTintList(ColorStateList.valueOf(0xFFAABBD2));
        field.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        if (multiline) {
            field.setMinLines(3);
            field.setGravity(Gravity.TOP);
        }
        return field;
    }

    /**
     * Styles both the collapsed view and the dropdown rows; the dropdown gets a white background.
     */
    private Spinner spinner(List<String> labels) {
        Spinner spinner = new Spinner(host);
        spinner.setAdapter(new ArrayAdapter<String>(host, android.R.layout.simple_spinner_dropdown_item, labels) {
            @Override
            public View getView(int position, View view, android.view.ViewGroup parent) {
                TextView child = (TextView) super.getView(position, view, parent);
                child.setTextColor(0xFF263449);
                child.setTextSize(14);
                child.setPadding(toPixels(8), toPixels(10), toPixels(8), toPixels(10));
                return child;
            }

            @Override
            public View getDropDownView(int position, View view, android.view.ViewGroup parent) {
                TextView child = (TextView) super.getDropDownView(position, view, parent);
                child.setTextColor(0xFF263449);
                child.setBackgroundColor(Color.WHITE);
                child.setTextSize(14);
                return child;
            }
        });
        return spinner;
    }

    private View scroll(View child) {
        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.addView(child);
        return scroll;
    }

    /**
     * Closes any previous panel and its conversation state before creating the new one, and gives
     * the new panel its own status view.
     */
    private void newPanel(String title) {
        dismiss();
        panel = new NativeFloatingBallHost.MaturePanel(host, title, localize("关闭", "Close"));
        status = text("");
    }

    /**
     * Builds the two-page feedback panel for the current account, resetting state first if the
     * account changed. When there are unread tickets, index 1 (the ticket list) is selected, and
     * the list is loaded after the panel is shown.
     */
    public void openFeedback() {
        if (token.get() == null) return;
        if (!token.get().equals(owner)) {
            reset();
            owner = token.get();
        }
        newPanel(localize("反馈问题", "Feedback"));
        LinearLayout create = column();
        buildComposer(create, this.create, false);
        panel.page(localize("提交问题", "New feedback"), scroll(create));
        LinearLayout list = column();
        list.addView(button(localize("刷新我的反馈", "Refresh my tickets"), () -> loadList(list, 0)));
        panel.page(localize("我的反馈", "My tickets") + (unread > 0 ? " ●" : ""), scroll(list));
        panel.show();
        if (unread > 0) panel.select(1);
        loadList(list, 0);
    }

    /**
     * Loads one page of up to 20 tickets. With before 0 it rebuilds the list from scratch;
     * otherwise it appends. If has_more is set, a Load more button fetches the page before
     * next_before; for example, next_before 120 appends tickets older than that cursor.
     */
    private void loadList(LinearLayout list, long before) {
        JSONObject body = new JSONObject();
        try {
            body.put("limit", 20);
            if (before > 0) body.put("before", before);
        } catch (Exception ignored) {
        }
        request("feedback", "list", body, null, null, response -> {
            if (before == 0) {
                list.removeAllViews();
                list.addView(button(localize("刷新", "Refresh"), () -> loadList(list, 0)));
            }
            JSONArray tickets = response.getJSONArray("tickets");
            if (tickets.length() == 0 && before == 0) list.addView(text(localize("还没有反馈记录", "No tickets yet")));
            for (int i = 0; i < tickets.length(); i++) {
                JSONObject ticket = tickets.getJSONObject(i);
                long id = ticket.getLong("id");
                // The unread dot is shown only when the ticket has an unread object with
                // has_unread true.
                boolean dot = ticket.optJSONObject("unread") != null &&
                        ticket.getJSONObject("unread").optBoolean("has_unread");
                Button row = button((dot ? "● " : "") + state(ticket.optString("status")) + " · " +
                        ticket.optString("created_at") + "\n" + ticket.optString("description"),
                        () -> openTicket(id));
                row.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                list.addView(row);
            }
            if (response.optBoolean("has_more")) {
                long next = response.getLong("next_before");
                list.addView(button(localize("加载更多", "Load more"), () -> loadList(list, next)));
            }
            status.setText("");
        });
    }

    /**
     * Maps server status codes to localized labels; an unknown code is shown as is.
     */
    private String state(String value) {
        return switch (value) {
            case "submitted" -> localize("已提交", "Submitted");
            case "waiting_user" -> localize("待补充", "Awaiting reply");
            case "in_review" -> localize("处理中", "In review");
            case "resolved" -> localize("已解决", "Resolved");
            case "rejected" -> localize("已关闭", "Closed");
            default -> value;
        };
    }

    /**
     * Builds the form for a new ticket, or for a reply when reply is true; a reply has no category
     * or contact field. Every input is disabled once draft.key is set, and each listener writes
     * back only while the key is null, so a frozen draft cannot change.
     */
    private void buildComposer(LinearLayout parent, Draft draft, boolean reply) {
        if (!reply) {
            parent.addView(text(localize("问题分类", "Category")));
            // In the same order as the spinner labels below: position 0 maps to "account" and
            // position 6 to "general".
            String[] categories = {"account", "payment_benefits", "kcoin_membership", "crash", "server_role", "gift_activity", "general"};
            Spinner category = spinner(Arrays.asList(localize("账号 / 登录", "Account / sign-in"),
                    localize("充值 / 支付", "Payment"), localize("K币 / 会员", "K Coins / membership"),
                    localize("游戏异常", "Game issue"), localize("区服 / 角色", "Server / character"),
                    localize("礼包 / 活动", "Gifts / events"), localize("建议与其他", "Suggestions / other")));
            // indexOf returns -1 for an unknown category, which Math.max clamps to the first
            // entry.
            category.setSelection(Math.max(0, Arrays.asList(categories).indexOf(draft.category)));
            category.setEnabled(draft.key == null);
            category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (draft.key == null) draft.category = categories[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            parent.addView(category);
        }
        EditText description = input(localize("请描述问题、发生时间和复现步骤（最多2000字）",
                "Describe the issue, time and steps (up to 2000 characters)"), draft.text, 2000, true);
        description.setEnabled(draft.key == null);
        parent.addView(description);
        description.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                if (draft.key == null) draft.text = value.toString();
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
        if (!reply) {
            EditText contact = input(localize("联系方式（选填）", "Contact (optional)"), draft.contact, 160, false);
            contact.setEnabled(draft.key == null);
            parent.addView(contact);
            contact.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence value, int start, int before, int count) {
                    if (draft.key == null) draft.contact = value.toString();
                }

                @Override
                public void afterTextChanged(Editable value) {
                }
            });
        }
        LinearLayout images = new LinearLayout(host);
        images.setOrientation(LinearLayout.VERTICAL);
        parent.addView(images);
        renderPictures(images, draft);
        if (!reply) {
            parent.addView(text(localize("将附带当前SDK账号及已核验的角色、区服和会员信息用于处理。",
                    "Your SDK account and verified character, server and membership context are included for support.")));
        }
        // The shared status view sits above the submit button. Once the draft is frozen, the
        // button retries the same submission.
        parent.addView(status);
        parent.addView(button(draft.key == null
                ? localize(reply ? "发送补充" : "提交反馈", reply ? "Send reply" : "Submit feedback")
                : localize("重试原提交", "Retry original submission"), () -> submit(draft, reply)));
        // submit sends reopen true for a resolved ticket, so the user is warned beforehand.
        if (reply && ticket != null && "resolved".equals(ticket.optString("status"))) {
            parent.addView(text(localize("发送将重新打开本工单。", "Sending will reopen this ticket.")));
        }
    }

    /**
     * Rebuilds the screenshot block after every change: a count of up to 9, a three-column grid of
     * thumbnails, and an add button while there is room. Thumbnails are decoded at inSampleSize 4,
     * which reduces each dimension by four.
     */
    private void renderPictures(LinearLayout parent, Draft draft) {
        parent.removeAllViews();
        parent.addView(text(localize("截图 ", "Screenshots ") + draft.images.size() + " / 9"));
        GridLayout grid = new GridLayout(host);
        grid.setColumnCount(3);
        parent.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        for (int index = 0; index < draft.images.size(); index++) {
            LinearLayout cell = new LinearLayout(host);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setPadding(toPixels(3), toPixels(3), toPixels(3), toPixels(3));
            ImageView preview = new ImageView(host);
            byte[] bytes = draft.images.get(index);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            preview.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options));
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            cell.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPixels(68)));
            preview.setOnClickListener(view -> preview(bytes));
            // The index is captured per cell; removal rebuilds the grid, so the remaining cells
            // are renumbered.
            int removeIndex = index;
            Button remove = button((index + 1) + " · " + localize("删除", "Remove"), () -> {
                if (draft.key == null) {
                    draft.images.remove(removeIndex);
                    renderPictures(parent, draft);
                }
            });
            remove.setTextSize(10);
            remove.setMinHeight(toPixels(28));
            remove.setMinimumHeight(toPixels(28));
            remove.setPadding(0, 0, 0, 0);
            remove.setEnabled(draft.key == null);
            cell.addView(remove, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toPixels(30)));
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Zero width with column weight 1 gives the three columns equal widths.
            params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
            params.width = 0;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            grid.addView(cell, params);
        }
        if (draft.images.size() < 9) {
            // Asks only for the remaining capacity; with 7 images the picker may return at most 2.
            Button add = button(localize("添加截图", "Add screenshots"), () -> pick(false, 9 - draft.images.size(), picked -> {
                if (draft.key == null) {
                    draft.images.addAll(picked);
                    renderPictures(parent, draft);
                }
            }));
            add.setEnabled(draft.key == null);
            parent.addView(add);
        }
    }

    /**
     * Opens the media picker in avatar crop mode or multi-image mode. Results are dropped if the
     * account or generation changed while it was open. A failure is reported through error(),
     * which shows the generic message because this is not a transport Failure.
     */
    private void pick(boolean avatar, int maximum, Images done) {
        String expected = token.get();
        long epoch = generation;
        NativePlayerMediaPicker.open(host, worker, avatar, maximum, localize("拖动 / 双指缩放裁剪头像", "Drag / pinch to crop avatar"),
                localize("使用头像", "Use avatar"), localize("取消", "Cancel"), new NativePlayerMediaPicker.Result() {
                    @Override
                    public void failed() {
                        if (NativePlayerCenter.this.current(epoch, expected)) NativePlayerCenter.this.error(new Exception("image_invalid"));
                    }

                    @Override
                    public void selected(List<byte[]> images) {
                        if (NativePlayerCenter.this.current(epoch, expected) && !images.isEmpty()) done.accept(images);
                    }
                });
    }

    /**
     * Validates, freezes the draft into a payload with a new UUID on first use, then uploads
     * images and submits on the worker. Retries reuse the same key and payload and skip images
     * already uploaded.
     */
    private void submit(Draft draft, boolean reply) {
        if (draft.text.trim().isEmpty()) {
            status.setText(localize("请填写问题描述", "Please enter a description"));
            return;
        }
        try {
            if (draft.key == null) {
                draft.key = UUID.randomUUID().toString();
                draft.payload = new JSONObject();
                if (reply) {
                    // The reply carries the ticket revision last loaded, which the server can
                    // compare; a 409 from that check is handled below.
                    draft.payload.put("ticket_id", shownTicket)
                            .put("expected_revision", ticket.getInt("revision"))
                            .put("body", draft.text.trim())
                            .put("reopen", "resolved".equals(ticket.optString("status")));
                } else {
                    draft.payload.put("kind", "feedback").put("category", draft.category)
                            .put("description", draft.text.trim()).put("contact", draft.contact.trim());
                }
            }
        } catch (Exception failure) {
            error(failure);
            return;
        }
        // Disables every text field and spinner in the panel while the submission runs.
        lockFields(panel.getWindow().getDecorView());
        String expected = token.get();
        long epoch = generation;
        NativeFloatingBallHost.MaturePanel owner = panel;
        busy = true;
        status.setText(localize("正在上传并提交…", "Uploading and submitting…"));
        try {
            worker.execute(() -> {
                JSONObject result = null;
                Exception failure = null;
                try {
                    // Resumes from uploads.size(). With 3 images and a failure after 2 uploads, a
                    // retry uploads only index 2, under the key suffix ":image:2".
                    while (draft.uploads.size() < draft.images.size()) {
                        if (!current(epoch, expected)) return;
                        int index = draft.uploads.size();
                        JSONObject uploaded = transport.request(expected, "feedback", "upload", new JSONObject(),
                                draft.key + ":image:" + index, draft.images.get(index));
                        draft.uploads.add(uploaded.getJSONObject("upload").getString("id"));
                    }
                    if (!current(epoch, expected)) return;
                    // The upload ids go into a copy, so the frozen payload stays unchanged for any
                    // later retry.
                    JSONObject submission = new JSONObject(draft.payload.toString());
                    submission.put("upload_ids", new JSONArray(draft.uploads));
                    result = transport.request(expected, "feedback", reply ? "reply" : "create", submission, draft.key, null);
                } catch (Exception input) {
                    failure = input;
                }
                Exception error = failure;
                JSONObject value = result;
                main.post(() -> {
                    if (!current(epoch, expected)) return;
                    busy = false;
                    if (error != null) {
                        // A reply refused for a stale revision is unlocked, to be sent again
                        // against the reloaded ticket.
                        if (reply && error instanceof NativePlayerCenterClient.Failure
                                && ((NativePlayerCenterClient.Failure) error).status == 409) {
                            draft.key = null;
                            draft.payload = null;
                            draft.uploads.clear();
                        }
                        // The message is shown only if the user is still on the panel that
                        // submitted; the draft keeps its state either way.
                        if (panel == owner) error(error);
                        return;
                    }
                    try {
                        // For a reply the ticket id comes from the frozen payload; for a new
                        // ticket it comes from the created ticket in the response.
                        long ticketId = reply ? draft.payload.getLong("ticket_id") : value.getJSONObject("ticket").getLong("id");
                        if (reply) {
                            // Discards the sent draft, so reopening this ticket starts an empty
                            // reply.
                            replies.remove(ticketId);
                            this.reply = new Draft();
                        } else this.create = new Draft();
                        if (panel == owner && panel != null && panel.isShowing()) openTicket(ticketId);
                        // Polls at once, so the unread count and polling pace follow the new
                        // state.
                        refresh();
                    } catch (Exception input) {
                        error(input);
                    }
                });
            });
        } catch (RuntimeException input) {
            busy = false;
            error(input);
        }
    }

    /**
     * Opens the conversation panel for one ticket. shownTicket and conversation are set after
     * newPanel, because dismiss() zeroes them. The reply draft is taken from replies, so each
     * ticket keeps its own unsent text. Scrolling and regaining window focus both trigger read
     * receipts.
     */
    private void openTicket(long id) {
        newPanel(localize("反馈详情", "Ticket conversation"));
        shownTicket = id;
        conversation = true;
        reply = replies.computeIfAbsent(id, ignored -> new Draft());
        LinearLayout layout = column();
        layout.addView(button(localize("返回我的反馈", "Back to my tickets"), this::openFeedback));
        messageScroll = new ScrollView(host);
        messages = new LinearLayout(host);
        messages.setOrientation(LinearLayout.VERTICAL);
        messageScroll.addView(messages);
        // Zero height with weight 1 lets the message list take all space between the back button
        // and the status line.
        layout.addView(messageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        layout.addView(status);
        panel.page(localize("对话", "Conversation"), layout);
        panel.show();
        messageScroll.getViewTreeObserver().addOnScrollChangedListener(this::ackVisible);
        panel.getWindow().getDecorView().getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
            if (focused) ackVisible();
        });
        loadThread(false);
    }

    /**
     * Fetches ticket detail and up to 50 messages. With more, it asks only for messages after
     * cursor and merges them by id; otherwise it rebuilds the thread. For example, a thread
     * holding ids 5 and 6 that receives 6 and 7 adds only 7.
     */
    private void loadThread(boolean more) {
        if (shownTicket < 1 || panel == null) return;
        JSONObject body = new JSONObject();
        try {
            body.put("ticket_id", shownTicket).put("after", more ? cursor : 0L).put("limit", 50);
        } catch (Exception ignored) {
        }
        request("feedback", "detail", body, null, null, response -> {
            ticket = response.getJSONObject("ticket");
            JSONArray items = response.getJSONObject("messages").getJSONArray("data");
            if (!more) thread = new JSONArray();
            Set<Long> ids = new HashSet<>();
            for (int i = 0; i < thread.length(); i++) ids.add(thread.getJSONObject(i).getLong("id"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject message = items.getJSONObject(i);
                if (ids.add(message.getLong("id"))) thread.put(message);
            }
            // Math.max keeps the cursor from moving backwards when a response's next_after is
            // smaller or missing.
            cursor = Math.max(cursor, response.getJSONObject("messages").optLong("next_after"));
            this.more = response.getJSONObject("messages").optBoolean("has_more");
            renderThread(response);
            status.setText("");
        });
    }

    /**
     * Redraws the whole conversation and then restores the previous scroll offset, so an
     * auto-reload does not jump the view. The restore and the read check are posted so they run
     * after the new children are laid out.
     */
    private void renderThread(JSONObject detail) throws Exception {
        int position = messageScroll.getScrollY();
        messages.removeAllViews();
        messages.addView(text(state(ticket.getString("status")) + " · " + ticket.optString("ticket_no")));
        messages.addView(text(ticket.getString("description")));
        attachButtons(messages, detail.optJSONArray("attachments"));
        for (int i = 0; i < thread.length(); i++) {
            JSONObject message = thread.getJSONObject(i);
            LinearLayout bubble = column();
            bubble.setBackgroundColor("support".equals(message.optString("author_kind")) ? 0xFFEEF5FF : 0xFFF4F5F7);
            bubble.addView(text(localize("support".equals(message.optString("author_kind")) ? "客服" : "我", "support".equals(message.optString("author_kind")) ? "Support" : "Me") +
                    " · " + message.optString("created_at")));
            TextView body = text(message.getString("body"));
            body.setTextIsSelectable(true);
            bubble.addView(body);
            attachButtons(bubble, message.optJSONArray("attachments"));
            // 只有客服消息触发标记已读。
            if ("support".equals(message.optString("author_kind"))) bubble.setTag(message.getLong("id"));
            messages.addView(bubble);
        }
        if (more) messages.addView(button(localize("加载更多回复", "Load more replies"), () -> loadThread(true)));
        // Rejected tickets show no reply entry.
        if (!"rejected".equals(ticket.optString("status"))) {
            Button replyButton = button(localize("补充问题 / 截图", "Reply / add screenshots"), () -> replyForm());
            messages.addView(replyButton);
        }
        messageScroll.post(() -> {
            messageScroll.scrollTo(0, position);
            ackVisible();
        });
    }

    /**
     * Opens the reply form for the shown ticket. The id and ticket are captured before newPanel,
     * whose dismiss() zeroes shownTicket; submit needs both for ticket_id, revision and the reopen
     * flag. conversation stays false, so polling falls back to the normal rate.
     */
    private void replyForm() {
        long parent = shownTicket;
        JSONObject currentTicket = ticket;
        newPanel(localize("补充问题", "Reply to support"));
        shownTicket = parent;
        ticket = currentTicket;
        LinearLayout layout = column();
        layout.addView(button(localize("返回对话", "Back to conversation"), () -> openTicket(parent)));
        buildComposer(layout, reply, true);
        panel.page(localize("补充", "Reply"), scroll(layout));
        panel.show();
    }

    /**
     * Adds one download button per attachment object, skipping null entries. The ticket id is
     * captured now because shownTicket changes when panels switch.
     */
    private void attachButtons(LinearLayout parent, JSONArray attachments) {
        if (attachments == null) return;
        for (int i = 0; i < attachments.length(); i++) {
            JSONObject attachment = attachments.optJSONObject(i);
            if (attachment == null) continue;
            long id = attachment.optLong("id");
            long ticketId = shownTicket;
            parent.addView(button(localize("查看截图 ", "View screenshot ") + (i + 1),
                    () -> loadImage("feedback", "attachment", object("ticket_id", ticketId, "attachment_id", id), this::preview)));
        }
    }

    /**
     * Sends a read receipt for the newest support message the user can actually see. It requires
     * the foreground, no pending request and a focused, showing conversation window. A bubble
     * counts as seen when at least min(its height, 80 dp) of it is visible; at density 2, a 200 px
     * bubble needs 160 px on screen.
     */
    private void ackVisible() {
        if (!foreground || busy || shownTicket < 1 || messages == null || panel == null || !panel.isShowing() ||
                panel.getWindow() == null || !panel.getWindow().getDecorView().hasWindowFocus()) return;
        Rect visible = new Rect();
        long highest = 0;
        for (int i = 0; i < messages.getChildCount(); i++) {
            View child = messages.getChildAt(i);
            if (!(child.getTag() instanceof Long) || !child.getLocalVisibleRect(visible) ||
                    visible.height() < Math.min(child.getHeight(), toPixels(80))) continue;
            highest = Math.max(highest, (Long) child.getTag());
        }
        // Only an id higher than any already acknowledged is sent, so repeated scroll events do
        // not resend receipts.
        if (highest <= ackCursor) return;
        long target = highest;
        request("feedback", "read", object("ticket_id", shownTicket, "message_id", highest), null, null, response -> {
            // ackCursor moves only after the server accepts, so a failed receipt is tried again on
            // the next scroll or focus.
            ackCursor = Math.max(ackCursor, target);
            unread = Math.max(0, response.getJSONObject("read").optInt("unread_tickets"));
            changed.run();
            status.setText("");
        });
    }

    /**
     * Downloads an image for the current panel. It neither checks nor sets busy, so it can run
     * beside another request. Any transport exception becomes a null result, reported as a generic
     * error.
     */
    private void loadImage(String page, String target, JSONObject body, Bytes done) {
        String expected = token.get();
        long epoch = generation;
        NativeFloatingBallHost.MaturePanel owner = panel;
        try {
            worker.execute(() -> {
                byte[] image = null;
                try {
                    image = transport.image(expected, page, target, body);
                } catch (Exception ignored) {
                }
                byte[] value = image;
                main.post(() -> {
                    if (!current(epoch, expected) || panel != owner || panel == null || !panel.isShowing()) return;
                    if (value == null) error(new Exception());
                    else done.accept(value);
                });
            });
        } catch (RuntimeException failure) {
            error(failure);
        }
    }

    /**
     * Shows full-size bytes in a dialog tracked in childDialogs, and recycles the bitmap when the
     * dialog closes. Bytes that do not decode are ignored.
     */
    private void preview(byte[] bytes) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) return;
        ImageView view = new ImageView(host);
        view.setImageBitmap(bitmap);
        view.setAdjustViewBounds(true);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        AlertDialog dialog = new AlertDialog.Builder(host).setView(view)
                .setPositiveButton(localize("关闭", "Close"), null).create();
        childDialogs.add(dialog);
        dialog.setOnDismissListener(value -> {
            childDialogs.remove(dialog);
            bitmap.recycle();
        });
        dialog.show();
    }

    /**
     * Builds the profile and account-links panel for the current account. The links page is first
     * drawn with no status, then refreshed by loadBindings while the profile read runs as the
     * panel's request.
     */
    public void openProfile() {
        if (token.get() == null) return;
        if (!token.get().equals(owner)) {
            reset();
            owner = token.get();
        }
        newPanel(localize("个人信息", "Personal information"));
        LinearLayout form = column();
        form.addView(status);
        form.addView(button(localize("重新读取资料", "Reload profile"), this::openProfile));
        panel.page(localize("个人资料", "Profile"), scroll(form));
        LinearLayout bindingPage = column();
        panel.page(localize("账号绑定", "Account links"), scroll(bindingPage));
        renderBindings(bindingPage, null);
        panel.show();
        loadBindings(bindingPage);
        request("personal-profile", "read", new JSONObject(), null, null, response -> {
            personal = response.getJSONObject("personal");
            status.setText("");
            renderProfile(form);
            changed.run();
        });
    }

    /**
     * Draws the editable profile, preferring draftProfile over the server copy so edits survive an
     * avatar upload. The default asset icon is replaced by the downloaded avatar when
     * avatar_version is set. All fields stay disabled while a save is pending.
     */
    private void renderProfile(LinearLayout form) throws Exception {
        form.removeAllViews();
        JSONObject profile = draftProfile != null ? draftProfile : personal.getJSONObject("profile");
        LinearLayout avatarRow = new LinearLayout(host);
        ImageView avatar = new ImageView(host);
        avatar.setBackgroundColor(0xFFE6ECF5);
        try (java.io.InputStream icon = host.getAssets().open("unified-floating/mch_tab_icon_wo_n.png")) {
            avatar.setImageDrawable(Drawable.createFromStream(icon, null));
        } catch (Exception ignored) {
        }
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarRow.addView(avatar, new LinearLayout.LayoutParams(toPixels(84), toPixels(84)));
        // Ignored while a profile save is pending. Unsaved form values are snapshotted first. A
        // pending avatar from a failed upload is retried as is; otherwise a newly cropped image
        // gets a new key and the profile version current at pick time.
        avatarRow.addView(button(localize("上传 / 裁剪头像", "Upload / crop avatar"), () -> {
            if (personalKey != null) return;
            draftProfile = personalDraft.get();
            if (avatarPending != null) uploadAvatar(form);
            else pick(true, 1, images -> {
                avatarPending = images.get(0);
                avatarKey = UUID.randomUUID().toString();
                avatarVersion = personal.optInt("version");
                uploadAvatar(form);
            });
        }));
        form.addView(avatarRow);
        if (!personal.isNull("avatar_version")) loadImage("personal-profile", "avatar", new JSONObject(), image -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            if (bitmap != null) avatar.setImageBitmap(bitmap);
        });
        EditText nickname = input(localize("昵称", "Nickname"), profile.optString("nickname"), 40, false);
        form.addView(text(localize("昵称", "Nickname")));
        form.addView(nickname);
        // A one-element array, so the click lambdas can update the value; an empty string means no
        // birthday and is sent as JSON null.
        String[] birthday = {profile.isNull("birthday") ? "" : profile.optString("birthday")};
        Button birthdayButton = button(localize("生日：", "Birthday: ") + (birthday[0].isEmpty() ? localize("未填写", "Not set") : birthday[0]), () -> {});
        birthdayButton.setOnClickListener(value -> {
            if (busy || personalKey != null) return;
            Calendar calendar = Calendar.getInstance();
            // Starts the picker on the stored date when it has the yyyy-MM-dd form. Calendar
            // months are zero-based, so "1990-05-17" sets month 4.
            if (birthday[0].matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) {
                String[] parts = birthday[0].split("-");
                calendar.set(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[2]));
            }
            DatePickerDialog picker = new DatePickerDialog(host, (dialog, year, month, day) -> {
                // DatePicker months are zero-based too, so month 4 is written back as "05".
                birthday[0] = String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day);
                birthdayButton.setText(localize("生日：", "Birthday: ") + birthday[0]);
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            picker.getDatePicker().setMaxDate(System.currentTimeMillis());
            picker.show();
        });
        form.addView(birthdayButton);
        form.addView(button(localize("清空生日", "Clear birthday"), () -> {
            if (personalKey == null) {
                birthday[0] = "";
                birthdayButton.setText(localize("生日：未填写", "Birthday: not set"));
            }
        }));
        if (!personal.isNull("age")) form.addView(text(localize("年龄：", "Age: ") + personal.optInt("age")));
        // Country codes sorted, with "" inserted at index 0 for no country; labels use the UI
        // language. An unknown stored code selects index 0.
        List<String> codes = new ArrayList<>(Arrays.asList(Locale.getISOCountries()));
        Collections.sort(codes);
        codes.add(0, "");
        List<String> countryLabels = new ArrayList<>();
        for (String code : codes) countryLabels.add(code.isEmpty() ? localize("居住国家（选填）", "Country (optional)") :
                new Locale("", code).getDisplayCountry(Locale.forLanguageTag(config.uiLanguage)));
        Spinner country = spinner(countryLabels);
        int selectedCountry = Math.max(0, codes.indexOf(profile.optString("country")));
        country.setSelection(selectedCountry);
        form.addView(text(localize("居住地", "Residence")));
        form.addView(country);
        EditText province = input(localize("省 / 州", "Province / state"), profile.optString("province"), 80, false);
        EditText city = input(localize("城市", "City"), profile.optString("city"), 80, false);
        form.addView(text(localize("省 / 州", "Province / state")));
        form.addView(province);
        form.addView(text(localize("城市", "City")));
        form.addView(city);
        // The spinner reports its initial selection too; comparing against the loaded index keeps
        // that first callback from clearing province and city.
        int[] countryIndex = {selectedCountry};
        country.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != countryIndex[0]) {
                    province.setText("");
                    city.setText("");
                    countryIndex[0] = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // In the same order as the gender labels; an unknown stored value selects "undisclosed".
        String[] genders = {"undisclosed", "male", "female"};
        Spinner gender = spinner(Arrays.asList(localize("不便透露", "Prefer not to say"), localize("男", "Male"), localize("女", "Female")));
        gender.setSelection(Math.max(0, Arrays.asList(genders).indexOf(profile.optString("gender"))));
        form.addView(text(localize("性别", "Gender")));
        form.addView(gender);
        View[] editable = {nickname, birthdayButton, country, province, city, gender};
        for (View field : editable) field.setEnabled(personalKey == null);
        form.addView(status);
        personalDraft = () -> {
            try {
                return new JSONObject().put("nickname", nickname.getText().toString().trim())
                        .put("birthday", birthday[0].isEmpty() ? JSONObject.NULL : birthday[0])
                        .put("country", codes.get(country.getSelectedItemPosition()))
                        .put("province", province.getText().toString().trim())
                        .put("city", city.getText().toString().trim())
                        .put("gender", genders[gender.getSelectedItemPosition()]);
            } catch (JSONException failure) {
                throw new IllegalStateException("profile_fields_invalid");
            }
        };
        // On first press the payload is frozen with expected_version and a new UUID; a retry after
        // failure resends exactly that payload. Success clears the pending state and redraws from
        // the server response.
        form.addView(button(personalKey == null ? localize("保存资料", "Save profile") : localize("重试原保存", "Retry original save"), () -> {
            try {
                if (personalKey == null) {
                    personalKey = UUID.randomUUID().toString();
                    JSONObject next = new JSONObject().put("nickname", nickname.getText().toString().trim())
                            .put("birthday", birthday[0].isEmpty() ? JSONObject.NULL : birthday[0])
                            .put("country", codes.get(country.getSelectedItemPosition()))
                            .put("province", province.getText().toString().trim())
                            .put("city", city.getText().toString().trim())
                            .put("gender", genders[gender.getSelectedItemPosition()]);
                    personalPayload = new JSONObject().put("expected_version", personal.getInt("version")).put("profile", next);
                }
                lockFields(form);
                request("personal-profile", "save", personalPayload, personalKey, null, response -> {
                    personal = response.getJSONObject("personal");
                    personalKey = null;
                    personalPayload = null;
                    draftProfile = null;
                    renderProfile(form);
                    status.setText(localize("资料已保存", "Profile saved"));
                });
            } catch (Exception input) {
                error(input);
            }
        }));
        form.addView(text(localize("与同区域 Kox 账号共用资料；生日不会修改实名认证年龄。",
                "Shared with your regional Kox account. Birthday does not change verified identity or age checks.")));
        // After confirmation it drops every pending save, draft and avatar, then rebuilds the
        // panel from a fresh server read.
        form.addView(button(localize("重新读取（放弃未保存编辑）", "Reload (discard unsaved edits)"), () -> new AlertDialog.Builder(host)
                .setMessage(localize("重新读取服务器资料？", "Reload your saved profile?"))
                .setNegativeButton(localize("取消", "Cancel"), null)
                .setPositiveButton(localize("重新读取", "Reload"), (dialog, ignored) -> {
                    personalKey = null;
                    personalPayload = null;
                    draftProfile = null;
                    avatarPending = null;
                    avatarKey = null;
                    openProfile();
                }).show()));
    }

    /** 账号绑定页：按状态快照显示各 provider 的绑定状态，账号安全动作交由宿主呈现。 */
    private void renderBindings(LinearLayout form, JSONObject linkStatus) {
        form.removeAllViews();
        form.addView(text(localize("SDK 与 Kox 共用同一区域账号，绑定须由本人验证。",
                "SDK and Kox share your regional account. Verify each link yourself.")));
        // A null status yields empty arrays, so every provider row is drawn disabled.
        JSONArray linked = linkStatus == null ? new JSONArray() : linkStatus.optJSONArray("providers");
        JSONArray supported = linkStatus == null ? new JSONArray() : linkStatus.optJSONArray("supported_providers");
        for (String provider : new String[]{"email", "facebook", "google", "kakao"}) {
            boolean email = "email".equals(provider);
            boolean available = linkStatus != null && (email ? linkStatus.optBoolean("email_available")
                    : contains(supported, provider));
            boolean verified = linkStatus != null && (email ? linkStatus.optBoolean("email_verified")
                    : contains(linked, provider));
            String name = email ? localize("邮箱", "Email") : "facebook".equals(provider) ? "Facebook" :
                    "google".equals(provider) ? "Google" : "Kakao";
            // An unavailable row reads "not enabled" when no host hook exists, and "status
            // unavailable" when the hook exists but reported nothing.
            String stateText = !available ? (bindingActions == null ? localize("当前区域未开放", "Not enabled in this market")
                            : localize("状态待同步", "Status unavailable")) :
                    verified ? localize("已绑定 · 管理", "Linked · Manage") : localize("未绑定 · 去绑定", "Not linked · Link");
            Button row = button(name + " · " + stateText, () -> {
                if (bindingActions != null) {
                    // The panel closes before the host's linking flow opens.
                    dismiss();
                    bindingActions.open(provider, verified);
                }
            });
            // Disabled rows ignore clicks, so open() is reached only for available providers.
            row.setEnabled(available);
            form.addView(row);
        }
        if (bindingActions != null) form.addView(button(localize("刷新绑定状态", "Refresh link status"),
                () -> loadBindings(form)));
        form.addView(button(localize("其他账号与安全设置", "Other account and security settings"), () -> {
            dismiss();
            bindings.run();
        }));
        if (termsUrl != null) form.addView(button(localize("用户协议", "Terms of service"), () -> openPublic(termsUrl)));
        if (privacyUrl != null) form.addView(button(localize("隐私政策", "Privacy policy"), () -> openPublic(privacyUrl)));
    }

    /**
     * Compares each entry's string form with value; a null array contains nothing.
     */
    private static boolean contains(JSONArray array, String value) {
        if (array == null) return false;
        for (int i = 0; i < array.length(); i++) if (value.equals(array.optString(i))) return true;
        return false;
    }

    /**
     * Opens the URL in an external viewer; a failure such as no app to handle it is shown through
     * error().
     */
    private void openPublic(String url) {
        try {
            host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception failure) {
            error(failure);
        }
    }

    /**
     * Reads the link status on the worker without touching busy. A failure becomes null and is
     * drawn as unavailable, but only if the same panel is still showing.
     */
    private void loadBindings(LinearLayout form) {
        if (bindingActions == null) return;
        long epoch = generation;
        String expected = token.get();
        NativeFloatingBallHost.MaturePanel owner = panel;
        try {
            worker.execute(() -> {
                JSONObject value = null;
                try {
                    // 在工作线程读取绑定状态，不阻塞渲染。
                    value = bindingActions.status(expected);
                } catch (Exception ignored) {
                }
                JSONObject loaded = value;
                main.post(() -> {
                    if (current(epoch, expected) && panel == owner && panel != null && panel.isShowing())
                        renderBindings(form, loaded);
                });
            });
        } catch (RuntimeException ignored) {
            // The executor refused the job; the rows are redrawn as unavailable.
            renderBindings(form, null);
        }
    }

    /**
     * Walks the view tree recursively and disables only text fields and spinners. Buttons stay
     * enabled, which is why their handlers check key fields themselves.
     */
    private void lockFields(View view) {
        if (view instanceof EditText || view instanceof Spinner) view.setEnabled(false);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) lockFields(group.getChildAt(i));
        }
    }

    /**
     * Sends the pending avatar with the version captured at pick time and its fixed key. On
     * success it redraws; draftProfile is kept, so unsaved field edits reappear.
     */
    private void uploadAvatar(LinearLayout form) {
        request("personal-profile", "upload", object("expected_version", avatarVersion), avatarKey, avatarPending, response -> {
            personal = response.getJSONObject("personal");
            avatarPending = null;
            avatarKey = null;
            renderProfile(form);
            status.setText(localize("头像已保存", "Avatar saved"));
        });
    }

    /**
     * Builds a JSONObject from alternating key and value arguments. An odd count or a key that is
     * not a String throws inside the loop and is rethrown unchecked.
     */
    private static JSONObject object(Object... fields) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < fields.length; i += 2) object.put((String) fields[i], fields[i + 1]);
        } catch (Exception input) {
            throw new IllegalStateException(input);
        }
        return object;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Returning to the host resumes polling at once.
        if (activity == host) {
            foreground = true;
            refresh();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == host) {
            // Stops the scheduled poll. An in-flight reply still arrives, but with foreground
            // false it schedules nothing.
            foreground = false;
            main.removeCallbacks(wake);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Destruction of the host ends this instance for good.
        if (activity == host) close();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
