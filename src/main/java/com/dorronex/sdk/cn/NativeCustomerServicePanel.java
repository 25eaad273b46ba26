/*
 * Shows a full-screen customer-service dialog: a header with a back button and a centred title, a
 * divider, and a scrolling column that is rebuilt on each render. The constructor builds this
 * fixed layout and then calls render. After that, callers may call render again with contact data,
 * or renderStatus with a status line and an optional retry. Each render clears the column through
 * intro and then adds rows through addRow. The generation counter stamps every render, so a
 * QR-code image that finishes loading for an older render is dropped instead of being drawn into
 * the current one.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorronex.sdk.cn.account.R;

final class NativeCustomerServicePanel extends Dialog {
    /**
     * Callback given the tapped entry, so one handler serves every contact row; the panel itself
     * only wires it to the row's button.
     */
    interface Action { void run(NativeCustomerContact.Entry entry); }
    /**
     * generation is bumped by each render or renderStatus and captured per row. Only the
     * asynchronous QR loads compare against it.
     */
    private final Activity host; private LinearLayout content; private long generation;
    NativeCustomerServicePanel(Activity host, NativeCustomerContact contact, Action action) {
        // The translucent, untitled full-screen theme together with the layout set in show() makes
        // the dialog cover the whole activity window.
        super(host, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen); this.host = host;
        LinearLayout root = new LinearLayout(host); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
        FrameLayout header = new FrameLayout(host); root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(45)));
        ImageView back = new ImageView(host); back.setImageResource(R.drawable.mch_common_icon_back); back.setPadding(dp(16), dp(12), dp(17), dp(12)); back.setContentDescription("返回"); back.setOnClickListener(v -> dismiss());
        header.addView(back, new FrameLayout.LayoutParams(dp(45), dp(45), Gravity.START));
        TextView title = label("客服中心", 19, Color.rgb(34,34,34)); title.setGravity(Gravity.CENTER); header.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // Math.max keeps the divider at least one pixel tall even if rounding at a low density
        // would give zero.
        View line = new View(host); line.setBackgroundColor(Color.rgb(222,227,228)); root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
        // Weight 1 with zero height lets the scroll area take all space left under the header and
        // divider.
        ScrollView scroll = new ScrollView(host); scroll.setFillViewport(true); root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        content = new LinearLayout(host); content.setOrientation(LinearLayout.VERTICAL); content.setBackgroundColor(Color.WHITE); scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); setContentView(root);
        render(contact, action);
    }

    void render(NativeCustomerContact contact, Action action) {
        // Incrementing before rebuilding invalidates every QR load started by earlier renders.
        long current = ++generation;
        intro();
        if (contact.enabled) {
            for (NativeCustomerContact.Entry entry : contact.entries) addContact(entry, action, current);
        } else addRow("在线客服", contact.visible() ? "暂未配置" : "客服暂不可用", null, null, null, current);
        // Only schema version 1 appends the four fixed placeholder rows after the real entries.
        if (contact.schemaVersion == 1) remainingContacts(current);
    }

    void renderStatus(String status, Runnable retry) {
        long current = ++generation;
        intro();
        // With a null retry both the label and the action are null, so addRow draws no button.
        addRow("在线客服", status, retry == null ? null : "重试", retry, null, current);
        remainingContacts(current);
    }

    private void intro() {
        // Clearing first is what lets render and renderStatus be called repeatedly without
        // stacking rows.
        content.removeAllViews();
        TextView intro = label("Hi，我是客服小二\n遇到问题请莫慌，常见问题和联系方式都在下方。", 14, Color.WHITE); intro.setLineSpacing(dp(3), 1); intro.setPadding(dp(18), dp(22), dp(18), dp(22)); intro.setBackgroundColor(Color.rgb(46,162,219));
        content.addView(intro, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }
    private void addContact(NativeCustomerContact.Entry entry, Action action, long current) {
        // Types 1 and 2 get "复制", type 3 gets "拨打", and any other value falls back to "联系我".
        String button = entry.type == 1 || entry.type == 2 ? "复制" : entry.type == 3 ? "拨打" : "联系我";
        addRow(entry.name, entry.account, button, () -> action.run(entry), entry.qrCodeUrl, current);
    }
    private void remainingContacts(long current) { for (String name : new String[]{"玩家Q群","客服电话","客服微信","投诉邮箱"}) addRow(name, "暂未配置", null, null, null, current); }
    /**
     * The row's text column has weight 1 and takes the remaining width. A button is added only
     * when action is non-null, and a 112dp QR image only when qr is non-null.
     */
    private void addRow(String name, String account, String button, Runnable action, String qr, long current) {
        LinearLayout row = new LinearLayout(host); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(dp(17), dp(13), dp(14), dp(13));
        LinearLayout text = new LinearLayout(host); text.setOrientation(LinearLayout.VERTICAL); row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        text.addView(label(name, 15, Color.rgb(34,34,34))); TextView accountView = label(account, 12, Color.rgb(151,151,151)); accountView.setLineSpacing(dp(2),1); LinearLayout.LayoutParams accountParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); accountParams.topMargin = dp(6); text.addView(accountView, accountParams);
        if (qr != null) {
            ImageView qrView = new ImageView(host); qrView.setContentDescription(name + "二维码"); qrView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(dp(112), dp(112)); qrParams.topMargin = dp(8); text.addView(qrView, qrParams);
            // The callback is posted to the UI thread. The bitmap is applied only if no newer
            // render happened, the view is still attached and the load produced a bitmap.
            NativeFloatIconLoader.load(qr, bitmap -> host.runOnUiThread(() -> { if (generation == current && qrView.getParent() != null && bitmap != null) qrView.setImageBitmap(bitmap); }));
        }
        if (action != null) {
            TextView actionView = label(button, 12, Color.WHITE); actionView.setGravity(Gravity.CENTER);
            GradientDrawable shape = new GradientDrawable(); shape.setColor(Color.rgb(0,166,232)); shape.setCornerRadius(dp(4)); actionView.setBackground(shape);
            actionView.setOnClickListener(v -> action.run()); LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(62), dp(30)); buttonParams.leftMargin = dp(10); row.addView(actionView, buttonParams);
        }
        content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); View divider = new View(host); divider.setBackgroundColor(Color.rgb(238,238,238)); LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))); dividerParams.leftMargin = dp(17); content.addView(divider, dividerParams);
    }
    private TextView label(String text, int sp, int color) { TextView view = new TextView(host); view.setText(text); view.setTextSize(sp); view.setTextColor(color); return view; }
    /**
     * Converts dp to pixels rounded to nearest: at density 2.75, dp(45) is (int)(123.75 + 0.5) =
     * 124.
     */
    private int dp(int value) { return (int)(host.getResources().getDisplayMetrics().density * value + 0.5f); }
    /**
     * The window layout is set after super.show() so the dialog window is stretched to match the
     * parent in both directions.
     */
    @Override public void show() { super.show(); getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT); }
}
