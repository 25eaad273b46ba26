/*
 * Shows a user's K coin wallet in a floating panel. open seeds the first page, and read shows a
 * loading panel while it fetches a page on the worker executor. render then replaces that panel on
 * the UI thread with either a balance-and-entries page or a retry page. The generation counter
 * acts as the shared cancellation marker: read, close and user dismissal each raise it. Every
 * async result and button click compares its captured run, and the access token, against current
 * state, so stale work is dropped.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorronex.sdk.bridge.NativeFloatingBallHost;
import com.dorronex.sdk.global.NativeGlobalKkClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeKCoinWallet {
    /**
     * Returns one raw wallet page for an access token and a page cursor; open makes the cursor for
     * page zero null.
     */
    interface Read { JSONObject get(String token, String cursor) throws Exception; }

    private final Activity host; private final NativeAccountHttpClient.Config config;
    private final Executor worker; private final Supplier<String> token; private final Read reader;
    /**
     * Holds one cursor per visited page, indexed by page number, so the previous button can
     * re-read an earlier page without refetching cursors.
     */
    private final List<String> cursors = new ArrayList<>();
    /**
     * Any in-flight read or rendered button whose captured run no longer equals this value is
     * ignored.
     */
    private NativeFloatingBallHost.MaturePanel panel; private long generation;

    NativeKCoinWallet(Activity host, NativeAccountHttpClient.Config config, Executor worker, Supplier<String> token, Read reader) {
        this.host = host; this.config = config; this.worker = worker; this.token = token; this.reader = reader;
    }

    /**
     * Uses the client's wallet method as the page reader.
     */
    public NativeKCoinWallet(Activity host, NativeAccountHttpClient.Config config, Executor worker,
            Supplier<String> token, NativeGlobalKkClient client) { this(host, config, worker, token, client::wallet); }

    /**
     * panel is cleared before dismiss, so the dismiss listener's panel == shell test fails and
     * generation is not raised a second time.
     */
    public void close() { generation++; cursors.clear(); if (panel != null) { var p = panel; panel = null; p.dismiss(); } }
    /**
     * Restarts from page zero with a fresh cursor history; the refresh buttons use this.
     */
    public void open() { close(); cursors.add(null); read(0); }

    /**
     * Fails if a newer run started, the access token changed since the request, or the activity is
     * going away.
     */
    private boolean current(long run, String accessToken) {
        return run == generation && accessToken.equals(token.get()) && !host.isFinishing() && !host.isDestroyed();
    }

    private void read(int index) {
        // With no access token there is nothing to fetch, so any open panel is closed instead.
        var accessToken = token.get(); if (accessToken == null) { close(); return; }
        var cursor = cursors.get(index); var run = ++generation; dismiss();
        var shell = new NativeFloatingBallHost.MaturePanel(host, label("K\u5e01"), label("\u5173\u95ed"));
        panel = shell; var loading = new TextView(host); loading.setText(label("\u8bf7\u7a0d\u5019"));
        // If the user closes the loading panel, raising generation makes the pending result drop
        // itself.
        shell.page(label("K\u5e01"), loading); shell.setOnDismissListener(d -> { if (panel == shell) { panel = null; generation++; } });
        shell.show();
        try {
            worker.execute(() -> {
                JSONObject body = null;
                try {
                    var raw = reader.get(accessToken, cursor);
                    // A missing owner field or a failed validation throws, leaving body null so
                    // the failure page is shown.
                    body = NativeKCoinProtocol.validate(raw, config, raw.getString("owner"), cursor);
                } catch (Exception ignored) { }
                var ready = body; host.runOnUiThread(() -> {
                    // A superseded run exits quietly, but a token change or a finishing activity
                    // on the current run also closes the panel.
                    if (run != generation) return; if (!current(run, accessToken)) { close(); return; }
                    // With cursors [null, "a"] and index 1, a next_cursor of "a" counts as a loop,
                    // so the page renders as a failure.
                    if (panel == shell && shell.isShowing()) render(loop(ready, cursors.subList(0, index + 1)) ? null : ready, index, run, accessToken);
                });
            });
        } catch (RuntimeException ignored) { if (current(run, accessToken) && panel == shell) render(null, index, run, accessToken); }
    }

    /**
     * Clearing panel first keeps the old panel's dismiss listener from raising generation.
     */
    private void dismiss() { NativeFloatingBallHost.MaturePanel old = panel; if (old != null) { panel = null; old.dismiss(); } }
    // A next cursor that was already visited would page in a circle, so the page is treated as a failure.
    private static boolean loop(JSONObject body, List<String> visited) { return body != null && !body.isNull("next_cursor") && visited.contains(body.optString("next_cursor")); }

    private void render(JSONObject body, int index, long run, String accessToken) {
        // Does not raise generation, so the buttons built here share the run of the read that
        // produced this page.
        dismiss(); var shell = new NativeFloatingBallHost.MaturePanel(host, label("K\u5e01"), label("\u5173\u95ed")); panel = shell;
        var page = new LinearLayout(host); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(14), dp(10), dp(14), dp(10));
        // Retry re-reads the same page index and keeps its cursor.
        if (body == null) { text(page, label("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5")); button(page, label("\u91cd\u65b0\u68c0\u67e5"), () -> read(index), shell, run, accessToken); }
        else if (body.isNull("wallet")) { text(page, label("\u94b1\u5305\u5c1a\u672a\u542f\u7528")); button(page, label("\u5237\u65b0"), this::open, shell, run, accessToken); }
        else {
            // Each amount string is formatted with this scale by NativeKCoinProtocol.amount.
            int scale = body.optInt("scale"); var wallet = body.optJSONObject("wallet");
            TextView available = text(page, label("\u53ef\u7528K\u5e01") + "\n" + NativeKCoinProtocol.amount(wallet.optString("available"), scale));
            available.setTextSize(22); available.setTypeface(null, Typeface.BOLD);
            text(page, label("\u4ed8\u8d39K\u5e01") + ": " + NativeKCoinProtocol.amount(wallet.optString("paid"), scale));
            text(page, label("\u8d60\u9001K\u5e01") + ": " + NativeKCoinProtocol.amount(wallet.optString("bonus"), scale));
            text(page, label("\u5f85\u62b5\u6263K\u5e01") + ": " + NativeKCoinProtocol.amount(wallet.optString("debt"), scale));
            text(page, label("K\u5e01\u660e\u7ec6")).setTextSize(17);
            JSONArray entries = body.optJSONArray("entries");
            if (entries.length() == 0) text(page, label("\u6682\u65e0\u8bb0\u5f55"));
            for (int i = 0; i < entries.length(); i++) {
                var e = entries.optJSONObject(i); var bucket = label("paid".equals(e.optString("bucket")) ? "\u4ed8\u8d39K\u5e01" : "\u8d60\u9001K\u5e01");
                text(page, reason(e.optString("reason"))).setTypeface(null, Typeface.BOLD);
                text(page, bucket + "  " + NativeKCoinProtocol.amount(e.optString("amount"), scale));
                text(page, label("\u53d8\u52a8\u540e\u4f59\u989d") + ": " + NativeKCoinProtocol.amount(e.optString("balance_after"), scale));
                // The post-change debt line appears only when an entry changed the debt, meaning
                // debt_delta is not the string "0".
                if (!"0".equals(e.optString("debt_delta"))) text(page, label("\u5f85\u62b5\u6263K\u5e01") + ": " + NativeKCoinProtocol.amount(e.optString("debt_after"), scale));
                TextView time = text(page, e.optString("created_at").replace('T', ' ') + "\n#" + e.optString("id"));
                time.setTextSize(12); time.setTextIsSelectable(true);
            }
            // Going back keeps later cursors; they are only discarded when next is pressed from an
            // earlier page.
            if (index > 0) button(page, label("\u4e0a\u4e00\u9875"), () -> read(index - 1), shell, run, accessToken);
            if (!body.isNull("next_cursor")) {
                // Truncates history before appending. At index 1 with cursors [null, a, b, c], the
                // list becomes [null, a, next] and page 2 is read.
                var next = body.optString("next_cursor"); button(page, label("\u4e0b\u4e00\u9875"), () -> {
                while (cursors.size() > index + 1) cursors.remove(cursors.size() - 1); cursors.add(next); read(index + 1);
                }, shell, run, accessToken); }
            button(page, label("\u5237\u65b0"), this::open, shell, run, accessToken);
        }
        var scroll = new ScrollView(host); scroll.addView(page); shell.page(label("K\u5e01"), scroll);
        // Closing the page by hand raises generation, so its buttons stop acting.
        shell.setOnDismissListener(d -> { if (panel == shell) { panel = null; generation++; } }); shell.show();
    }

    private String label(String key) { return config.label(key); }

    /**
     * Maps server reason codes to label keys; any unknown code falls back to a generic
     * balance-change label.
     */
    private String reason(String r) {
        return switch (r) {
            case "platform_coin_bonus" -> label("\u5145\u503c\u8d60\u9001"); case "platform_coin_purchase" -> label("K\u5e01\u5145\u503c");
            case "game_purchase" -> label("\u6e38\u620f\u6d88\u8d39"); case "provider_refund" -> label("\u6e20\u9053\u9000\u6b3e");
            case "delivery_failed" -> label("\u53d1\u8d27\u5931\u8d25\u9000\u56de"); default -> label("\u4f59\u989d\u53d8\u52a8"); };
    }

    /**
     * Returns the added view so callers can restyle it, for example with a larger or bold font.
     */
    private TextView text(LinearLayout page, String value) {
        TextView view = new TextView(host); view.setText(value); view.setTextColor(0xff222222);
        view.setTextSize(14); view.setPadding(0, dp(5), 0, dp(5));
        page.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return view;
    }

    private void button(LinearLayout page, String text, Runnable next, NativeFloatingBallHost.MaturePanel shell, long run, String accessToken) {
        Button button = new Button(host); button.setAllCaps(false); button.setText(text);
        page.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Clicks act only while this exact panel is showing and its run and token are still
        // current.
        button.setOnClickListener(v -> { if (current(run, accessToken) && panel == shell && shell.isShowing()) next.run(); });
    }

    /**
     * Converts density-independent units to pixels; at density 2.0, dp(14) gives 28.
     */
    private int dp(int value) { return Math.round(value * host.getResources().getDisplayMetrics().density); }
}
