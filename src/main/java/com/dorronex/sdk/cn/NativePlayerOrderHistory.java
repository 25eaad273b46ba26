/*
 * Shows the player's order history in a floating panel and pages through it by a cursor, 20 orders
 * a page. open resets and reads the first page; read shows a loading shell, fetches on the worker
 * and hands the result back to the UI thread, and render replaces the shell with the page and its
 * buttons. The generation counter is the state they share. close, each new read and a user
 * dismissal all bump it, and every result and click compares its own run number with it before
 * touching the screen.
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

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The player's orders in a floating panel, newest first, 20 a page. Like NativeKCoinWallet, every
 * result and click is checked against generation, so a stale page never renders over a newer one.
 */
final class NativePlayerOrderHistory {
    private final Activity host; private final NativeAccountHttpClient.Config config;
    private final Executor worker; private final Supplier<String> token;
    /**
     * panel is the shell currently owned by this object, or null. generation only grows; a request
     * or button belongs to the page whose run number matches it.
     */
    private NativeFloatingBallHost.MaturePanel panel; private long generation;

    NativePlayerOrderHistory(Activity host, NativeAccountHttpClient.Config config, Executor worker, Supplier<String> token) {
        this.host = host; this.config = config; this.worker = worker; this.token = token;
    }

    /**
     * panel is cleared before dismiss, so the dismiss listener sees a different panel and does not
     * bump generation a second time.
     */
    void close() { generation++; NativeFloatingBallHost.MaturePanel p = panel; panel = null; if (p != null) p.dismiss(); }

    void open() { close(); read(null); }

    /**
     * A page is live only while no newer read or close has run, the token still equals the one the
     * page was fetched with (a re-login or logout makes it stale), and the activity is alive. A
     * null current token never equals the non-null accessToken.
     */
    private boolean current(long run, String accessToken) {
        return run == generation && accessToken.equals(token.get()) && !host.isFinishing() && !host.isDestroyed();
    }

    private void read(String before) {
        // Without a token there is no session to query, so any open panel is taken down instead of
        // fetching.
        String accessToken = token.get(); if (accessToken == null) { close(); return; }
        // The increment makes every earlier in-flight result stale before this request starts.
        long run = ++generation; TextView loading = new TextView(host); loading.setText(label("请稍候"));
        NativeFloatingBallHost.MaturePanel shell = show(loading);
        try {
            worker.execute(() -> {
                JSONObject data = null;
                try {
                    // before is the cursor; the first page sends JSON null rather than omitting
                    // the key.
                    data = new NativeAccountHttpClient(config).request(new JSONObject().put("operation", "order_history")
                            .put("accessToken", accessToken)
                            .put("body", new JSONObject().put("before", before == null ? JSONObject.NULL : before).put("limit", 20)))
                            .getJSONObject("body").getJSONObject("data");
                    // Throws if orders is missing, so any data that reaches render always has the
                    // array, and render can call orders.length() without a null check.
                    data.getJSONArray("orders");
                } catch (Exception ignored) { data = null; }
                JSONObject ready = data; host.runOnUiThread(() -> {
                    // A stale run returns quietly so it does not close the newer panel; a current
                    // run whose token or activity has gone bad closes the panel.
                    if (run != generation) return; if (!current(run, accessToken)) { close(); return; }
                    // Renders only if the loading shell from this read is still the one on screen.
                    if (panel == shell && shell.isShowing()) render(ready, before, run, accessToken);
                });
            });
        } catch (RuntimeException ignored) { render(null, before, run, accessToken); }
    }

    private NativeFloatingBallHost.MaturePanel show(android.view.View content) {
        // Clearing panel before dismissing the old shell keeps its listener from bumping
        // generation, so replacing loading with results does not invalidate the run.
        NativeFloatingBallHost.MaturePanel old = panel; panel = null; if (old != null) old.dismiss();
        NativeFloatingBallHost.MaturePanel shell = new NativeFloatingBallHost.MaturePanel(host, label("订单"), label("关闭"));
        panel = shell; shell.page(label("订单"), content);
        // Only a user dismissal of the panel on screen bumps generation, which drops a pending result.
        shell.setOnDismissListener(d -> { if (panel == shell) { panel = null; generation++; } }); shell.show();
        return shell;
    }

    private void render(JSONObject data, String before, long run, String accessToken) {
        LinearLayout page = new LinearLayout(host); page.setOrientation(LinearLayout.VERTICAL);
        // 14 dp converted to pixels; at density 2.0 this gives 28 px.
        int pad = Math.round(14 * host.getResources().getDisplayMetrics().density); page.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(host); scroll.addView(page); NativeFloatingBallHost.MaturePanel shell = show(scroll);
        // Retry reads the same cursor again, so a failed second page stays on the second page.
        if (data == null) { text(page, label("网络连接失败，请重试")); button(page, label("重新检查"), () -> read(before), shell, run, accessToken); return; }
        JSONArray orders = data.optJSONArray("orders");
        if (orders.length() == 0) text(page, label("暂无订单"));
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i); if (order == null) continue;
            text(page, order.optString("product_name")).setTypeface(null, Typeface.BOLD);
            // amount_minor is in hundredths; 1999 becomes "19.99". Locale.CHINA fixes the decimal
            // point whatever the device locale. Any status other than "paid" shows as unpaid.
            text(page, String.format(Locale.CHINA, "%.2f %s", order.optLong("amount_minor") / 100.0, order.optString("currency"))
                    + "  " + label("paid".equals(order.optString("status")) ? "已支付" : "未支付"));
            TextView time = text(page, order.optString("created_at").replace('T', ' ') + "\n#" + order.optString("native_order_id"));
            time.setTextSize(12); time.setTextIsSelectable(true);
        }
        // isNull is true both for an absent key and for JSON null, so the last page gets no next
        // button.
        if (!data.isNull("next_before")) { String next = data.optString("next_before"); button(page, label("下一页"), () -> read(next), shell, run, accessToken); }
        // Refresh goes through open, which returns to the first page, not the current cursor.
        button(page, label("刷新"), this::open, shell, run, accessToken);
    }

    private String label(String key) { return config.label(key); }

    private TextView text(LinearLayout page, String value) {
        TextView view = new TextView(host); view.setText(value); view.setTextColor(0xff222222); view.setTextSize(14);
        page.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); return view;
    }

    private void button(LinearLayout page, String text, Runnable next, NativeFloatingBallHost.MaturePanel shell, long run, String accessToken) {
        Button button = new Button(host); button.setAllCaps(false); button.setText(text);
        page.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // A click is ignored unless the page is still current and its own shell is the one
        // showing, so a button on a replaced or dismissed page does nothing.
        button.setOnClickListener(v -> { if (current(run, accessToken) && panel == shell && shell.isShowing()) next.run(); });
    }
}
