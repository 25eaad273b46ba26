/*
 * Builds the native gift-center screens as a chain of full-screen dialogs: a server-context
 * picker, a paged gift list with catalog and mine views, a gift detail with a claim button, a
 * claim-record lookup and a gift-code page. Each screen is a Page, and constructing one dismisses
 * the previous one, so the dialog field tracks at most one dialog. Network work goes through
 * call(), which runs NativeAccountHttpClient on the worker executor and posts results back to the
 * main looper. It drops a result when the view generation counter, the session from Access or the
 * activity has changed. Claim attempts are kept per game session and gift in NativeCnGiftCommand,
 * so an unconfirmed claim is checked through the lookup instead of being sent again.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorronex.sdk.cn.account.R;

import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native UI for the CN gift center. */
final class NativeCnGiftUi {
    /**
     * Supplies the signed-in session JSON. call() reads access_token from it, and a null result or
     * a different session object makes pages and pending responses stale.
     */
    interface Access {
        JSONObject current();
    }

    private final Activity host;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Executor worker;
    private final Access access;
    private final NativeCnGiftCommand commands = new NativeCnGiftCommand();
    private final NativeAccountHttpClient client;
    /**
     * Generation counter that every dismissal increments. call() captures it, and the
     * worker-thread and main-thread checks drop any result whose captured value no longer matches.
     * It is volatile because current() reads it on the worker thread.
     */
    private volatile long view;
    /**
     * The one dialog this instance shows, or null. show() sets it, and dismiss() or the dialog's
     * own dismiss listener clears it.
     */
    private Dialog dialog;

    NativeCnGiftUi(Activity activity, NativeAccountHttpClient.Config config, Executor worker, Access access) {
        host = activity;
        client = new NativeAccountHttpClient(config);
        this.worker = worker;
        this.access = access;
    }

    /**
     * Closes the visible page but, unlike reset(), keeps the claim command records.
     */
    void pause() {
        dismiss();
    }

    /**
     * Dismisses first so no page built for the previous session survives, then hands the new
     * session data to the command store.
     */
    void session(JSONObject nativeSession, JSONObject lifecycle) {
        dismiss();
        commands.session(nativeSession, lifecycle);
    }

    void reset() {
        dismiss();
        commands.reset();
    }

    void close() {
        reset();
    }

    /**
     * Null initial data shows the unavailable toast and opens nothing. Otherwise the data is
     * copied, so later changes by the caller cannot reach the seeded first render; if copying
     * fails the seed is null and the first load goes to the network.
     */
    void open(JSONObject initialData) {
        if (initialData == null) {
            Toast.makeText(host, client.configuration().label("礼包服务暂不可用，请稍后重试"), Toast.LENGTH_LONG).show();
            return;
        }
        contexts(1, copy(initialData));
    }

    /**
     * Success callback; call() turns any exception it throws into the account_response_invalid
     * failure.
     */
    private interface Done {
        void accept(JSONObject body) throws Exception;
    }

    /**
     * Receives a short error code, either one produced by call() itself or the Failure code from
     * the HTTP client.
     */
    private interface Failed {
        void accept(String code);
    }

    /**
     * Walks the view tree depth first, removing click listeners and blanking every TextView,
     * buttons included. A dismissed dialog therefore keeps neither displayed text, such as a gift
     * code, nor click handlers.
     */
    private static void scrub(View current) {
        current.setOnClickListener(null);
        if (current instanceof TextView) ((TextView) current).setText("");
        if (current instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) current;
            for (int index = 0; index < container.getChildCount(); index++) scrub(container.getChildAt(index));
        }
    }

    /**
     * Increments the generation before anything else, so in-flight responses are discarded even
     * when no dialog is showing. Clearing dialog before Dialog.dismiss() makes the listener
     * installed by show() see a mismatch and skip a second increment.
     */
    private void dismiss() {
        view += 1L;
        Dialog current = dialog;
        if (current == null) return;
        dialog = null;
        current.dismiss();
        if (current.getWindow() != null) scrub(current.getWindow().getDecorView());
    }

    /**
     * Records the dialog as current before showing it, so Page.live() holds as soon as it is
     * visible. The listener covers dismissals not started by dismiss(), such as the system back
     * key: it clears dialog and increments the generation only if this dialog is still the current
     * one.
     */
    private void show(Dialog current) {
        dialog = current;
        current.setOnDismissListener(candidate -> {
            if (dialog == current) {
                dialog = null;
                view += 1L;
            }
            if (current.getWindow() != null) scrub(current.getWindow().getDecorView());
        });
        current.show();
        // FLAG_SECURE is added after show(); it keeps the window's contents, including gift codes,
        // out of screenshots and off non-secure displays.
        if (current.getWindow() != null) current.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * Converts density-independent pixels to pixels with rounding. At density 2.75, dp(45) is
     * 123.75, which rounds to 124.
     */
    private int dp(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * False if either side is null, so a signed-out state never matches; otherwise identity or
     * NativeTapBindingSession.same decides.
     */
    private static boolean same(JSONObject left, JSONObject right) {
        return left != null && right != null && (left == right || NativeTapBindingSession.same(left, right));
    }

    /**
     * A response is still wanted only if no dismissal happened since the request, the session is
     * the one that started it, and the activity is alive.
     */
    private boolean current(long expected, JSONObject owner) {
        return expected == view && same(owner, access.current()) && !host.isFinishing() && !host.isDestroyed();
    }

    /**
     * Runs one account operation. kind becomes the operation field, a copy of routeBody the body,
     * the session's access_token the accessToken, and key, when given, the registrationKey.
     * Failures found before scheduling (no session, a dead activity, bad fields, a rejected
     * executor) reach failed synchronously on the caller's thread; later outcomes are delivered on
     * the main thread. failed may be null, but done must not be.
     */
    private void call(String kind, JSONObject routeBody, String key, Done done, Failed failed) {
        JSONObject owner = access.current();
        // Captured before any work, so a page dismissed while the request is in flight invalidates
        // this call.
        long expected = view;
        if (owner == null || host.isFinishing() || host.isDestroyed()) {
            if (failed != null) failed.accept("account_session_missing");
            return;
        }
        final JSONObject body;
        final String accessToken;
        try {
            // Round-tripping through text gives the worker its own body, independent of the
            // caller's object.
            body = new JSONObject(routeBody.toString());
            accessToken = owner.getString("access_token");
        } catch (Exception error) {
            if (failed != null) failed.accept("account_fields_invalid");
            return;
        }
        try {
            worker.execute(() -> {
                // Checked again on the worker, so a request that was queued behind a navigation is
                // never sent.
                if (!current(expected, owner)) return;
                JSONObject result = null;
                // Remains the failure code for any exception other than Failure, including a
                // response without a body object.
                String failure = "account_response_invalid";
                try {
                    JSONObject request = new JSONObject().put("operation", kind).put("body", body).put("accessToken", accessToken);
                    if (key != null) request.put("registrationKey", key);
                    result = client.request(request).getJSONObject("body");
                    failure = null;
                } catch (NativeAccountHttpClient.Failure error) {
                    failure = error.code;
                } catch (Exception ignored) {
                }
                String code = failure;
                JSONObject response = result;
                main.post(() -> {
                    // Checked again on the main thread, because the page or session may have
                    // changed while the request ran.
                    if (!current(expected, owner)) return;
                    if (code != null) {
                        if (failed != null) failed.accept(code);
                        return;
                    }
                    try {
                        done.accept(response);
                    } catch (Exception error) {
                        if (failed != null) failed.accept("account_response_invalid");
                    }
                });
            });
        } catch (RuntimeException error) {
            // execute throws a RuntimeException, such as RejectedExecutionException, when the
            // executor refuses the task.
            if (failed != null) failed.accept("account_worker_busy");
        }
    }

    /**
     * One full-screen screen made of a header with a two-line title and back icon, a state line, a
     * scrolling body with a centred progress spinner over it, and a bottom action bar. Creating it
     * dismisses whatever page was showing and shows itself at once. It remembers the session it
     * was built for, so its handlers stop working after a session change.
     */
    private final class Page {
        final Dialog panel;
        final LinearLayout body;
        final TextView fullTitle;
        final LinearLayout actions;
        final ProgressBar progress;
        final TextView state;
        final ImageView back;
        final JSONObject owner;
        /**
         * What the header back icon does. action() replaces it with the handler of any button
         * whose text equals the back label, so the icon and that button behave alike.
         */
        Runnable backAction = NativeCnGiftUi.this::dismiss;
        /**
         * Set while a request for this page is outstanding; row buttons and reload handlers ignore
         * taps while it is true.
         */
        boolean busy;

        Page(String title, String marker) {
            dismiss();
            owner = access.current();
            // The window is stretched to match its parent after super.show(), so the page fills
            // the screen whatever the theme's default window size.
            panel = new Dialog(host, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
                @Override
                public void show() {
                    super.show();
                    getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                }
            };
            LinearLayout root = new LinearLayout(host);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setTag(marker);
            root.setBackgroundColor(Color.WHITE);
            FrameLayout header = new FrameLayout(host);
            header.setTag("gift-page-header");
            header.setMinimumHeight(dp(45));
            root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView heading = label(title, 19, Color.rgb(34, 34, 34));
            heading.setTag("gift-page-title");
            heading.setGravity(Gravity.CENTER);
            heading.setMinHeight(dp(45));
            heading.setPadding(0, dp(8), 0, dp(8));
            heading.setMaxLines(2);
            heading.setEllipsize(TextUtils.TruncateAt.END);
            heading.setContentDescription(title);
            FrameLayout.LayoutParams titleSlot = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            titleSlot.leftMargin = dp(45);
            titleSlot.rightMargin = dp(45);
            header.addView(heading, titleSlot);
            back = new ImageView(host);
            back.setTag("gift-page-back");
            back.setImageResource(R.drawable.mch_common_icon_back);
            back.setPadding(dp(16), dp(12), dp(17), dp(12));
            back.setContentDescription(client.configuration().label("返回"));
            header.addView(back, new FrameLayout.LayoutParams(dp(45), dp(45), Gravity.CENTER_VERTICAL | Gravity.START));
            // Back runs only while this page is live, so a tap on a page that is being replaced
            // does nothing.
            back.setOnClickListener(view -> { if (live()) backAction.run(); });
            View divider = new View(host);
            divider.setBackgroundColor(Color.rgb(222, 227, 228));
            root.addView(divider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(1, dp(1))));
            state = label("", 15, Color.rgb(102, 102, 102));
            state.setTag(marker + "-state");
            state.setPadding(dp(17), dp(8), dp(17), dp(8));
            state.setVisibility(View.GONE);
            // A polite live region lets accessibility services announce loading and error text
            // when it changes.
            state.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            // Hides the state line whenever its text is empty and shows it otherwise, so callers
            // that only set text, such as claim(), still make it appear.
            state.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence text, int start, int count, int after) { }
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    state.setVisibility(text.length() == 0 ? View.GONE : View.VISIBLE);
                }
                public void afterTextChanged(Editable editable) { }
            });
            root.addView(state, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            FrameLayout content = new FrameLayout(host);
            // Zero height with weight 1 gives the content area all the space left between the
            // state line and the action bar.
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            ScrollView scroll = new ScrollView(host);
            scroll.setTag("gift-page-scroll");
            // Stretches the body to at least the scroll view's height, so short lists still fill
            // the white area.
            scroll.setFillViewport(true);
            body = new LinearLayout(host);
            body.setTag("gift-page-body");
            body.setOrientation(LinearLayout.VERTICAL);
            body.setBackgroundColor(Color.WHITE);
            scroll.addView(body, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            content.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // Copy of the title placed at the top of the body and shown only when the header title
            // is ellipsized, so a long gift or server name can still be read in full.
            fullTitle = label(title, 19, Color.rgb(34, 34, 34));
            fullTitle.setTag("gift-page-full-title");
            fullTitle.setPadding(dp(17), dp(13), dp(14), dp(13));
            fullTitle.setVisibility(View.GONE);
            body.addView(fullTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Runs on every header layout. If any line of the two-line title reports ellipsized
            // characters, fullTitle is shown; otherwise it is hidden. Its visibility is written
            // only when it differs from the current value.
            heading.addOnLayoutChangeListener((source, left, top, right, bottom, oldLeft, oldTop,
                                               oldRight, oldBottom) -> {
                Layout layout = heading.getLayout();
                boolean truncated = false;
                if (layout != null) {
                    for (int line = 0; line < layout.getLineCount(); line++) {
                        if (layout.getEllipsisCount(line) > 0) {
                            truncated = true;
                            break;
                        }
                    }
                }
                int expected = truncated ? View.VISIBLE : View.GONE;
                if (fullTitle.getVisibility() != expected) fullTitle.setVisibility(expected);
            });
            progress = new ProgressBar(host);
            progress.setTag("gift-page-progress");
            progress.setVisibility(View.GONE);
            // The spinner sits centred over the scroll area, so it shows in place of the cleared
            // body during a load.
            content.addView(progress, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.CENTER));
            actions = new LinearLayout(host);
            actions.setTag("gift-page-actions");
            actions.setGravity(Gravity.CENTER_VERTICAL);
            actions.setBackgroundColor(Color.rgb(242, 242, 242));
            root.addView(actions, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Touches outside do not close the page; it closes through its own buttons, the back
            // icon or the system back key.
            panel.setCanceledOnTouchOutside(false);
            panel.setContentView(root);
            show(panel);
        }
        /**
         * A page is live while it is the tracked dialog, is still showing, and is bound to the
         * same session that Access reports now.
         */
        boolean live() { return dialog == panel && panel.isShowing() && same(owner, access.current()); }
        TextView label(CharSequence text, int sizeSp, int color) {
            TextView value = new TextView(host);
            value.setText(text);
            value.setTextSize(sizeSp);
            value.setTextColor(color);
            return value;
        }
        GradientDrawable blue() {
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.rgb(0, 166, 232));
            shape.setCornerRadius(dp(4));
            return shape;
        }
        /**
         * Adds an equal-width button to the action bar. Its tap is dropped unless the page is
         * live, but busy is not checked here, so handlers that must not run during a load check
         * owner.busy themselves.
         */
        Button action(String text, String marker, Runnable handler) {
            Button button = new Button(host);
            button.setAllCaps(false);
            button.setText(text);
            button.setTag(marker);
            button.setTextSize(13f);
            button.setTextColor(Color.rgb(0, 166, 232));
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setBackgroundColor(Color.TRANSPARENT);
            button.setMinHeight(dp(42));
            button.setPadding(dp(8), dp(4), dp(8), dp(4));
            button.setSingleLine(false);
            actions.addView(button, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // The comparison uses the resolved label text, not a key, so a button gets back
            // behaviour only when its text matches the back label exactly.
            if (client.configuration().label("返回").equals(text)) backAction = handler;
            button.setOnClickListener(view -> { if (live()) handler.run(); });
            return button;
        }
        void message(CharSequence text) {
            TextView value = label(text, 15, Color.rgb(102, 102, 102));
            value.setTag("gift-page-message");
            value.setPadding(dp(17), dp(13), dp(14), dp(13));
            // Auto-linking is off, so server text such as descriptions never turns into tappable
            // links.
            value.setAutoLinkMask(0);
            value.setLinksClickable(false);
            body.addView(value, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        /**
         * Navigation row. Markers starting with gift-server- get the enter label, and every other
         * marker gets the paging label.
         */
        void row(String text, String marker, Runnable handler) {
            presentRow(text, null, marker.startsWith("gift-server-")
                    ? client.configuration().label("进入") : client.configuration().label("翻页"), marker, handler);
        }

        void giftRow(String title, String description, String availability,
                     String marker, Runnable handler) {
            // already_claimed and eligible get their own labels, and any other value, including an
            // unknown one, gets the not-available label.
            String rawLabel = "already_claimed".equals(availability)
                    ? client.configuration().label("已领取")
                    : "eligible".equals(availability)
                    ? client.configuration().label("领取") : client.configuration().label("暂不可领取");
            presentRow(title, description(description), rawLabel, marker, handler);
        }

        /**
         * Lays out text on the left, taking the free width, and a fixed 62dp blue button on the
         * right, followed by a divider indented to line up with the text. The secondary line is
         * omitted when it is null or empty. The button is a TextView tagged with the marker, and
         * its tap runs only while the page is live and not busy.
         */
        void presentRow(CharSequence primary, CharSequence secondary, String rawLabel,
                        String marker, Runnable handler) {
            LinearLayout row = new LinearLayout(host);
            row.setTag(marker + "-row");
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(17), dp(13), dp(14), dp(13));
            LinearLayout textBlock = new LinearLayout(host);
            textBlock.setOrientation(LinearLayout.VERTICAL);
            row.addView(textBlock, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView primaryLabel = label(primary, 15, Color.rgb(34, 34, 34));
            primaryLabel.setTag(marker + "-title");
            textBlock.addView(primaryLabel);
            if (secondary != null && secondary.length() > 0) {
                TextView secondaryLabel = label(secondary, 12, Color.rgb(151, 151, 151));
                secondaryLabel.setTag(marker + "-description");
                secondaryLabel.setLineSpacing(dp(2), 1f);
                secondaryLabel.setAutoLinkMask(0);
                secondaryLabel.setLinksClickable(false);
                LinearLayout.LayoutParams descriptionLayout = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                descriptionLayout.topMargin = dp(6);
                textBlock.addView(secondaryLabel, descriptionLayout);
            }
            TextView button = label(rawLabel, 12, Color.WHITE);
            button.setTag(marker);
            button.setGravity(Gravity.CENTER);
            button.setMinHeight(dp(30));
            button.setBackground(blue());
            button.setOnClickListener(view -> { if (live() && !busy) handler.run(); });
            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(dp(62),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayout.leftMargin = dp(10);
            row.addView(button, buttonLayout);
            body.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            View divider = new View(host);
            divider.setTag(marker + "-divider");
            divider.setBackgroundColor(Color.rgb(238, 238, 238));
            LinearLayout.LayoutParams dividerLayout = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
            dividerLayout.leftMargin = dp(17);
            body.addView(divider, dividerLayout);
        }

        /**
         * Removes all rows but puts fullTitle back as the first child, so the long-title copy
         * survives reloads.
         */
        void clearBody() {
            body.removeAllViews();
            body.addView(fullTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        /**
         * setText makes the text watcher show the state line, so the line is hidden again right
         * after. During a load only the spinner is visible, while the text stays set.
         */
        void loading() {
            busy = true;
            clearBody();
            state.setText(client.configuration().label("请稍候…"));
            state.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
        }
        void ready() {
            busy = false;
            state.setText("");
            state.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }
        /**
         * Clears the body and shows the error text in the state line; busy is released so refresh
         * works again.
         */
        void failed(String text) {
            busy = false;
            clearBody();
            state.setText(text);
            state.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Code account_http_401 maps to the re-login label. Every other code, including those made by
     * call() itself, maps to the same service-unavailable label that open() uses.
     */
    private String error(String code) {
        return "account_http_401".equals(code)
                ? client.configuration().label("登录已失效，请重新登录")
                : client.configuration().label("礼包服务暂不可用，请稍后重试");
    }

    /**
     * One-shot holder: take() returns the stored value once and null afterwards. Seeded data
     * therefore serves only the first load of a page, and every refresh goes to the network.
     */
    static final class Seed {
        private JSONObject value;
        Seed(JSONObject value) { this.value = value; }
        JSONObject take() {
            JSONObject current = value;
            value = null;
            return current;
        }
    }

    /**
     * Server picker for one page of contexts. reload sits in a one-element array so that the
     * refresh handler, built before reload exists, can call it. The first run renders the seeded
     * data when there is some; otherwise, and on every refresh, it calls gift_context with the
     * page number.
     */
    private void contexts(int page, JSONObject warmData) {
        Page owner = new Page(client.configuration().label("礼包中心"), "gift-context");
        Runnable[] reload = new Runnable[1];
        Seed seed = new Seed(warmData);
        Button refreshButton = owner.action(client.configuration().label("刷新"), "gift-context-refresh", () -> {
            if (!owner.busy) reload[0].run();
        });
        owner.action(client.configuration().label("关闭"), "gift-context-close", this::dismiss);
        reload[0] = () -> {
            if (!owner.live() || owner.busy) return;
            owner.loading();
            // Refresh stays disabled during the load, and every outcome path below enables it
            // again.
            refreshButton.setEnabled(false);
            JSONObject warm = seed.take();
            if (warm != null) {
                try {
                    // A malformed seed fails here like a network error. The seed is already taken,
                    // so the next refresh fetches fresh data.
                    renderContexts(owner, page, warm, refreshButton);
                } catch (Exception rendered) {
                    owner.failed(client.configuration().label("礼包服务暂不可用，请稍后重试"));
                    refreshButton.setEnabled(true);
                }
                return;
            }
            try {
                call("gift_context", new JSONObject().put("page", page), null, data ->
                        renderContexts(owner, page, data.getJSONObject("data"), refreshButton),
                        code -> { owner.failed(error(code)); refreshButton.setEnabled(true); });
            } catch (Exception failed) {
                owner.failed(client.configuration().label("礼包服务暂不可用，请稍后重试"));
                refreshButton.setEnabled(true);
            }
        };
        reload[0].run();
    }

    /**
     * Expects data.contexts as an array and data.has_more as a boolean; a missing field throws to
     * the caller, which shows the failure state. With exactly one context and no further page the
     * picker is skipped, and list() builds a new page for that context that replaces this one.
     */
    private void renderContexts(Page owner, int page, JSONObject data, Button refreshButton)
            throws Exception {
        JSONArray contexts = data.getJSONArray("contexts");
        owner.ready();
        refreshButton.setEnabled(true);
        if (contexts.length() == 1 && !data.getBoolean("has_more")) {
            list(contexts.getJSONObject(0), "catalog", 1);
            return;
        }
        // An empty first page still goes on to add paging rows when has_more or page says there
        // are other pages.
        if (contexts.length() == 0) {
            owner.message(client.configuration().label("请先进入游戏再领取礼包"));
        }
        for (int index = 0; index < contexts.length(); index++) {
            // Each context is copied, so the row's handler keeps its own snapshot. Markers run
            // gift-server-0, gift-server-1 and so on by position, and this prefix is what selects
            // the enter label in row().
            JSONObject context = copy(contexts.getJSONObject(index));
            owner.row(context.optString("server_name", client.configuration().label("游戏区服")),
                    "gift-server-" + index, () -> list(context, "catalog", 1));
        }
        // Paging rows rebuild the picker for the adjacent page; passing null as the seed forces a
        // network load.
        if (page > 1) {
            owner.row(client.configuration().label("上一页"), "gift-context-previous",
                    () -> contexts(page - 1, null));
        }
        if (data.getBoolean("has_more")) {
            owner.row(client.configuration().label("下一页"), "gift-context-next",
                    () -> contexts(page + 1, null));
        }
    }

    /**
     * Request scope shared by the list, claim and claim-record calls. It throws when the context
     * lacks server_id or game_session_id, and each caller turns that into its failure message.
     */
    private static JSONObject scope(JSONObject context) throws Exception {
        return new JSONObject().put("server_id", context.getString("server_id"))
                .put("game_session_id", context.getString("game_session_id"));
    }

    /**
     * One page of gifts for a context, in the catalog view or, when view is mine, the user's own
     * gifts. The mode button rebuilds the page in the other view from page 1 and ignores taps
     * while a load is running.
     */
    private void list(JSONObject context, String view, int page) {
        Page owner = new Page(("mine".equals(view)
                ? client.configuration().label("我的礼包")
                : client.configuration().label("礼包中心")) + " · "
                + context.optString("server_name", client.configuration().label("游戏区服")), "gift-list");
        Runnable[] reload = new Runnable[1];
        Button refreshButton = owner.action(client.configuration().label("刷新"), "gift-list-refresh", () -> {
            if (!owner.busy) reload[0].run();
        });
        owner.action(client.configuration().label("关闭"), "gift-list-close", this::dismiss);
        owner.action("mine".equals(view)
                        ? client.configuration().label("礼包中心")
                        : client.configuration().label("我的礼包"), "gift-list-mode",
                () -> { if (!owner.busy) list(context, "mine".equals(view) ? "catalog" : "mine", 1); });
        reload[0] = () -> {
            if (!owner.live() || owner.busy) return;
            owner.loading();
            refreshButton.setEnabled(false);
            try {
                // per_page is sent as 10, the same value as the PAGE_SIZE used in the next-page
                // test below, so both must change together. The expected response holds the rows
                // in data.data and the overall count in data.total.
                call("gift_list", scope(context).put("view", view).put("page", page).put("per_page", 10),
                        null, data -> {
                    JSONObject body = data.getJSONObject("data");
                    JSONArray rows = body.getJSONArray("data");
                    owner.ready();
                    refreshButton.setEnabled(true);
                    if (rows.length() == 0) owner.message(client.configuration().label("暂无可领取礼包"));
                    for (int index = 0; index < rows.length(); index++) {
                        // Each gift is copied and handed to its detail handler together with view
                        // and page, so going back from the detail returns to this exact list page.
                        JSONObject gift = copy(rows.getJSONObject(index));
                        String availability = gift.getString("availability");
                        String rawLabel = "already_claimed".equals(availability)
                                ? client.configuration().label("已领取")
                                : "eligible".equals(availability)
                                ? client.configuration().label("领取")
                                : client.configuration().label("暂不可领取");
                        owner.giftRow(gift.getString("name"), gift.getString("description"),
                                availability, "gift-item-" + gift.getString("id"),
                                () -> detail(context, gift, view, page));
                    }
                    if (page > 1) owner.row(client.configuration().label("上一页"), "gift-list-previous",
                            () -> list(context, view, page - 1));
                    // Next appears while this page and the earlier ones hold fewer than total.
                    // With total 25, page 2 checks 20 < 25 and shows it; page 3 checks 30 < 25 and
                    // does not.
                    if (page * PAGE_SIZE < body.getLong("total")) owner.row(client.configuration().label("下一页"),
                            "gift-list-next", () -> list(context, view, page + 1));
                }, code -> { owner.failed(error(code)); refreshButton.setEnabled(true); });
            } catch (Exception failed) {
                owner.failed(client.configuration().label("礼包服务暂不可用，请稍后重试"));
                refreshButton.setEnabled(true);
            }
        };
        reload[0].run();
    }

    /**
     * Parses the server's HTML into styled text, then strips every URLSpan, so links render as
     * plain text and cannot be opened.
     */
    private static CharSequence description(String html) {
        SpannableString description = new SpannableString(Html.fromHtml(html));
        for (URLSpan link : description.getSpans(0, description.length(), URLSpan.class)) {
            description.removeSpan(link);
        }
        return description;
    }

    /**
     * Shows one gift. commandKey joins the game session id and the gift id, so session s1 and gift
     * 42 give s1:42, the key of the claim record in the command store. Any missing field falls
     * into the catch, which shows a toast and returns to the list page.
     */
    private void detail(JSONObject context, JSONObject row, String view, int page) {
        try {
            String giftId = row.getString("id");
            String availability = row.getString("availability");
            String commandKey = context.getString("game_session_id") + ":" + giftId;
            Page owner = new Page(row.getString("name"), "gift-detail");
            CharSequence description = description(row.getString("description"));
            // When blocking_reason is gift_claim_server_changed, a server-changed note is appended
            // after a blank line.
            owner.message("gift_claim_server_changed".equals(row.optString("blocking_reason"))
                    ? description + "\n\n" + client.configuration().label("请在领取礼包的区服查看")
                    : description);
            // Its text is the back label, so action() also wires the header back icon to return to
            // the same list page.
            owner.action(client.configuration().label("返回"), "gift-detail-back", () -> list(context, view, page));
            // The code lookup is offered only for an already claimed gift whose blocking_reason is
            // JSON null or absent.
            if ("already_claimed".equals(availability) && row.isNull("blocking_reason")) {
                owner.action(client.configuration().label("查看礼包码"), "gift-detail-mine",
                        () -> mine(context, giftId, commandKey, view, page));
            }
            if ("eligible".equals(availability)) {
                Button[] claimHolder = new Button[1];
                // An existing record for commandKey switches the label to the confirm-result text.
                // The handler passed to action() is a placeholder: the listener set just below
                // replaces the one action() installed, so this button relies on the live and busy
                // checks written there.
                claimHolder[0] = owner.action(commands.get(commandKey) == null
                        ? client.configuration().label("领取")
                        : client.configuration().label("确认领取结果"), "gift-claim", () -> {});
                Button claim = claimHolder[0];
                claim.setOnClickListener(clicked -> {
                    if (!owner.live() || owner.busy) return;
                    // When the store reports the attempt as pending, the claim is not sent again,
                    // and the user is taken to the claim-record lookup instead.
                    if (commands.pending(commandKey)) {
                        mine(context, giftId, commandKey, view, page);
                        return;
                    }
                    claim(owner, claim, context, giftId, commandKey, view, page);
                });
            }
        } catch (Exception invalid) {
            Toast.makeText(host, client.configuration().label("礼包资料无效，请刷新"), Toast.LENGTH_LONG).show();
            list(context, view, page);
        }
    }

    /**
     * Sends one claim through the command store. begin() yields the request body and a key for
     * this attempt, which call() sends as registrationKey. busy is set directly instead of through
     * loading(), so the detail text stays visible and no spinner appears.
     */
    private void claim(Page owner, Button button, JSONObject context, String giftId,
                       String commandKey, String view, int page) {
        try {
            NativeCnGiftCommand.Attempt attempt = commands.begin(commandKey,
                    scope(context).put("gift_id", giftId));
            owner.busy = true;
            button.setEnabled(false);
            // On success the attempt is marked resolved and the code page replaces this one. If
            // data or gift_code is missing, the exception goes through call() to the failure
            // handler below, so the attempt is then also marked unknown.
            call("gift_claim", attempt.body(), attempt.key, data -> {
                commands.resolved(commandKey, attempt);
                code(data.getJSONObject("data"));
            }, code -> {
                // Every failure that reaches this handler, including those reported before
                // anything was sent, marks the attempt unknown before the live check, so the
                // record is updated even if the page is gone. A result dropped as stale runs
                // neither handler. Afterwards the button shows the confirm-result label, and later
                // taps open the claim-record lookup instead of claiming again.
                commands.unknown(commandKey, attempt);
                if (!owner.live()) return;
                owner.busy = false;
                button.setText(client.configuration().label("确认领取结果"));
                button.setEnabled(true);
                owner.state.setText(client.configuration().label("领取结果未确认，请查看领取记录"));
                button.setOnClickListener(clicked -> {
                    if (owner.live() && !owner.busy) mine(context, giftId, commandKey, view, page);
                });
            });
        } catch (Exception failed) {
            // Reached when scope() or begin() throws, before anything was sent. It calls the
            // one-argument resolved for the key, the same call mine() makes after finding a
            // record.
            commands.resolved(commandKey);
            owner.busy = false;
            button.setEnabled(true);
            owner.state.setText(client.configuration().label("礼包资料无效，请刷新"));
        }
    }

    /**
     * Looks up the user's claim for one gift with gift_my_claim. A null data field means no record
     * yet: the page says so and leaves the command record as it was, so the user can check again
     * with refresh. A found record resolves the command and opens the code page, and back returns
     * to the list page the user came from.
     */
    private void mine(JSONObject context, String giftId, String commandKey, String view, int page) {
        Page owner = new Page(client.configuration().label("我的礼包"), "gift-my-claim");
        Runnable[] reload = new Runnable[1];
        Button refreshButton = owner.action(client.configuration().label("刷新"), "gift-my-refresh", () -> {
            if (!owner.busy) reload[0].run();
        });
        owner.action(client.configuration().label("返回"), "gift-my-back", () -> list(context, view, page));
        reload[0] = () -> {
            if (!owner.live() || owner.busy) return;
            owner.loading();
            refreshButton.setEnabled(false);
            try {
                call("gift_my_claim", scope(context).put("gift_id", giftId), null, data -> {
                    if (data.isNull("data")) {
                        owner.ready();
                        refreshButton.setEnabled(true);
                        owner.message(client.configuration().label("暂未查到领取记录，请稍后再次确认；系统不会重复领取"));
                        return;
                    }
                    commands.resolved(commandKey);
                    code(data.getJSONObject("data"));
                }, code -> { owner.failed(error(code)); refreshButton.setEnabled(true); });
            } catch (Exception failed) {
                owner.failed(client.configuration().label("礼包服务暂不可用，请稍后重试"));
                refreshButton.setEnabled(true);
            }
        };
        reload[0].run();
    }

    /**
     * Reads gift_code first, so a result without it throws before any page is built. The code
     * appears as body text with a redemption hint. The window carries FLAG_SECURE from show(), and
     * scrub() blanks the text when the page goes away.
     */
    private void code(JSONObject result) throws Exception {
        String code = result.getString("gift_code");
        Page owner = new Page(client.configuration().label("礼包领取"), "gift-code");
        owner.message(code + "\n\n" + client.configuration().label("请复制礼包码并在游戏内兑换"));
        owner.action(client.configuration().label("关闭"), "gift-code-close", this::dismiss);
        owner.action(client.configuration().label("复制礼包码"), "gift-code-copy", () -> {
            ClipboardManager clipboard = (ClipboardManager) host.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            // Without a clipboard service, nothing is copied and no toast appears.
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText(
                        client.configuration().label("礼包码"), code));
                Toast.makeText(host, client.configuration().label("礼包码已复制"), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Page size that list() assumes when deciding whether a next page exists.
     */
    private static final long PAGE_SIZE = 10L;

    /**
     * Deep copy made by serializing and reparsing. Null input gives null, and so does a parse
     * failure, which open() treats as no seed.
     */
    private static JSONObject copy(JSONObject source) {
        try { return source == null ? null : new JSONObject(source.toString()); } catch (Exception ignored) { return null; }
    }
}
