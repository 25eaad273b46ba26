/*
 * Builds the fullscreen "我的" account panel and drives TapTap account binding from it. show decides
 * whether TapTap binding is offered, then creates an AccountPanel whose ProfileReader fetches the
 * profile through NativeAccountHttpClient on a worker thread. The panel renders that result on the
 * UI thread and routes its buttons to the phone menu or to bind. bind calls a TapTap bootstrap
 * class found by reflection and reports the callback's outcome in dialogs. Each UI step first
 * re-checks that the host activity is alive and that the caller's unchanged supplier still holds,
 * so results for a replaced session or a closed screen are dropped.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorronex.sdk.bridge.UnifiedSdkBridge;
import com.dorronex.sdk.cn.account.R;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class NativeTapBindingMenu {
    private NativeTapBindingMenu() {}

    /**
     * Asks the reflectively loaded bootstrap whether the current account can be bound. Any failure
     * maps to false, including a missing class or method, an exception thrown by the call, or a
     * non-Boolean result, so TapTap binding is hidden rather than crashing the panel.
     */
    private static boolean available(Activity activity) {
        try {
            return Boolean.TRUE.equals(factory().getMethod("canBindCurrentAccount", Activity.class).invoke(null, activity));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Resolved by name on every call, so this code compiles and runs even when the TapTap
     * bootstrap class is absent; callers treat the resulting exception as "unavailable".
     */
    private static Class<?> factory() throws Exception {
        return Class.forName("com.dorronex.sdk.cn.taptap.NativeTapTapUnityBootstrap");
    }

    /**
     * Returns the already-shown panel so the caller can dismiss it later. refresh is passed only
     * to the phone menu, and unchanged is checked before every later UI step.
     */
    static Dialog show(Activity host, NativeAccountHttpClient.Config cfg, JSONObject session,
                       String currentAccountId, BooleanSupplier unchanged, Runnable refresh) {
        JSONObject aggregate = session.optJSONObject("session");
        // tap stays null when the session has no nested "session" object, when it was already
        // authenticated through "taptap", or when available says no. A null tap makes AccountPanel
        // omit every TapTap row.
        Runnable tap = aggregate == null || "taptap".equals(aggregate.optString("authentication_provider"))
                || !available(host)
                ? null : () -> new AlertDialog.Builder(host).setTitle("绑定TapTap")
                .setMessage("将当前TapTap账号关联到本游戏账号，继续原角色。请确认TapTap中登录的是本人账号。")
                .setNegativeButton("取消", null)
                .setPositiveButton("继续绑定", (d, w) -> bind(host, session, unchanged, false)).show();
        // The ProfileReader lambda runs on the panel's worker thread. A missing access_token or a
        // missing body/data object throws JSONException, which load reports as an invalid
        // response.
        AccountPanel account = new AccountPanel(host, session, unchanged,
                () -> NativePhoneBindingMenu.show(host, cfg, session, unchanged, refresh), tap,
                () -> new NativeAccountHttpClient(cfg).request(new JSONObject()
                                .put("operation", "cn_profile_display")
                                .put("body", new JSONObject().put("presentation_version", 1))
                                .put("accessToken", session.getString("access_token")))
                        .getJSONObject("body").getJSONObject("data"));
        account.show();
        return account;
    }

    /**
     * currentAccount starts false from the confirm dialog. It is true only on the retry offered
     * after "taptap_identity_already_bound", and a failure on that retry falls through to the
     * plain messages, so the offer cannot repeat.
     */
    private static void bind(Activity host, JSONObject session, BooleanSupplier unchanged, boolean currentAccount) {
        if (!alive(host, unchanged)) {
            return;
        }
        Toast.makeText(host, "正在打开TapTap授权", Toast.LENGTH_SHORT).show();
        UnifiedSdkBridge.Callback callback = new UnifiedSdkBridge.Callback() {
            @Override
            public void success(JSONObject result) {
                // Callback methods may arrive off the UI thread, so dialogs are posted to it and
                // re-check that the activity and session are still current.
                host.runOnUiThread(() -> {
                    if (!alive(host, unchanged)) {
                        return;
                    }
                    String text = NativeTapBindingResult.valid(result)
                            ? "绑定成功。下次可用TapTap登录，继续当前角色。" : "绑定结果未确认，请重新检查";
                    new AlertDialog.Builder(host).setTitle("绑定TapTap").setMessage(text)
                            .setPositiveButton("确定", null).show();
                });
            }

            @Override
            public void failure(String code) {
                host.runOnUiThread(() -> {
                    if (!alive(host, unchanged)) {
                        return;
                    }
                    // Only the first attempt offers linking the existing TapTap identity to this
                    // account; the follow-up bind passes true.
                    if (!currentAccount && "taptap_identity_already_bound".equals(code)) {
                        new AlertDialog.Builder(host).setTitle("关联已有游戏账号")
                                .setMessage("此TapTap已创建另一个游戏账号。只有尚未实名、未建角且无订单的新账号才能改为登录当前账号；已有游戏数据不会合并或覆盖。")
                                .setNegativeButton("取消", null)
                                .setPositiveButton("检查并关联当前账号", (d, w) -> bind(host, session, unchanged, true)).show();
                        return;
                    }
                    String message;
                    if ("taptap_recent_regional_login_required".equals(code)
                            || "invalid_player_session".equals(code)) {
                        message = "请用账号密码重新登录后，在10分钟内绑定TapTap。";
                    } else if ("taptap_unused_account_required".equals(code)) {
                        message = "此TapTap账号已有实名或游戏记录，不能覆盖。请保留原登录方式，联系客服处理。";
                    } else if ("account_exchange_timed_out".equals(code)) {
                        message = "TapTap授权已超时，请重新点击绑定；原账号和角色未变更。";
                    } else if ("account_login_cancelled".equals(code)) {
                        message = "已取消绑定";
                    } else {
                        message = "绑定未完成，请稍后重试";
                    }
                    new AlertDialog.Builder(host).setTitle("绑定TapTap").setMessage(message)
                            .setPositiveButton("确定", null).show();
                });
            }
        };
        // Tokens are read here, so a session missing access_token or refresh_token throws and ends
        // up as the configuration failure below.
        try {
            factory().getMethod("bindCurrentAccount", Activity.class, String.class, String.class,
                    boolean.class, UnifiedSdkBridge.Callback.class).invoke(null, host,
                    session.getString("access_token"), session.getString("refresh_token"), currentAccount, callback);
        } catch (Exception ignored) {
            // Any reflection or token failure is routed through the same callback, which shows the
            // generic "绑定未完成" message because this code has no case of its own.
            callback.failure("taptap_configuration_invalid");
        }
    }

    /**
     * True only while the activity is neither finishing nor destroyed and the caller still reports
     * the same session.
     */
    private static boolean alive(Activity host, BooleanSupplier unchanged) {
        return !host.isFinishing() && !host.isDestroyed() && unchanged.getAsBoolean();
    }

    interface ProfileReader { JSONObject read() throws Exception; }

    /**
     * Fullscreen translucent dialog listing account rows. Its fields are touched only on the UI
     * thread; the worker thread in load only calls the captured reader.
     */
    static final class AccountPanel extends Dialog {
        private final Activity host;
        private final BooleanSupplier unchanged;
        private final Runnable phoneAction;
        private final Runnable taptapAction;
        private final String playerId;
        private final LinearLayout content;
        private ProfileReader profileReader;
        private boolean closed;
        private boolean loading;
        /**
         * Incremented by each load and by dismiss. A background result is applied only if its
         * captured id still equals this value.
         */
        private long generation;

        AccountPanel(Activity host, JSONObject session, BooleanSupplier unchanged,
                     Runnable phoneAction, Runnable taptapAction, ProfileReader profileReader) {
            super(host, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            this.host = host;
            this.unchanged = unchanged;
            this.phoneAction = phoneAction;
            this.taptapAction = taptapAction;
            this.profileReader = profileReader;
            JSONObject aggregate = session.optJSONObject("session");
            // An empty playerId makes every loaded profile fail the identity check in load, so the
            // panel can only show the retry row.
            playerId = aggregate == null ? "" : aggregate.optString("player_account_id", "");
            LinearLayout root = new LinearLayout(host);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(Color.WHITE);
            FrameLayout header = new FrameLayout(host);
            root.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(45)));
            ImageView back = new ImageView(host);
            back.setImageResource(R.drawable.mch_common_icon_back);
            back.setPadding(dp(16), dp(12), dp(17), dp(12));
            back.setContentDescription("返回");
            back.setOnClickListener(v -> dismiss());
            header.addView(back, new FrameLayout.LayoutParams(dp(45), dp(45), Gravity.START));
            TextView title = label("我的", 19, Color.rgb(34, 34, 34));
            title.setGravity(Gravity.CENTER);
            header.addView(title, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            View line = new View(host);
            line.setBackgroundColor(Color.rgb(222, 227, 228));
            root.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1))));
            ScrollView scroll = new ScrollView(host);
            scroll.setFillViewport(true);
            root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            content = new LinearLayout(host);
            content.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(root);
        }

        /**
         * Unlike aliveAfterClose, this also fails once dismiss has set closed.
         */
        private boolean alive() {
            return !closed && !host.isFinishing() && !host.isDestroyed() && unchanged.getAsBoolean();
        }

        /**
         * No-ops while a load is in flight or after dismiss has cleared profileReader. Before the
         * read starts it shows a "正在读取…" row plus the phone and TapTap actions, so those stay
         * usable while the request runs.
         */
        void load() {
            if (!alive() || loading || profileReader == null) {
                return;
            }
            loading = true;
            long requestId = ++generation;
            content.removeAllViews();
            row("账号资料", "正在读取…", null, null);
            independentActions();
            // Captured locally because dismiss nulls the field while the thread may still be
            // running.
            ProfileReader read = profileReader;
            Thread thread = new Thread(() -> {
                JSONObject body = null;
                // Stays the result for any exception other than NativeAccountHttpClient.Failure,
                // whose own code is used instead. It is set to null only after read returns.
                String failure = "cn_account_profile_response_invalid";
                try {
                    body = read.read();
                    failure = null;
                } catch (NativeAccountHttpClient.Failure error) {
                    failure = error.code;
                } catch (Exception ignored) {
                }
                String finalFailure = failure;
                JSONObject finalBody = body;
                host.runOnUiThread(() -> {
                    // A newer load or a dismiss supersedes this result.
                    if (requestId != generation || !alive()) {
                        return;
                    }
                    // loading is cleared only for the current generation. A stale result returns
                    // early, because dismiss or a newer load has already reset it.
                    loading = false;
                    if (finalFailure != null) {
                        showFailure(finalFailure);
                    } else if (finalBody == null || playerId.isEmpty()
                            || !playerId.equals(finalBody.opt("player_account_id"))) {
                        showFailure("cn_account_profile_response_invalid");
                    } else {
                        render(finalBody);
                    }
                });
            }, "unified-cn-account-profile");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Maps 401 to a re-login prompt and 404/503 to "service unavailable"; any other code gets
         * the generic retry text. The retry button calls load again.
         */
        private void showFailure(String failure) {
            content.removeAllViews();
            String message;
            if ("account_http_401".equals(failure)) {
                message = "登录已失效，请重新登录";
            } else if ("account_http_404".equals(failure) || "account_http_503".equals(failure)) {
                message = "账号资料服务暂不可用，请稍后重试";
            } else {
                message = "账号资料读取失败，请重试";
            }
            row("账号资料", message, "重试", this::load);
            independentActions();
        }

        private void render(JSONObject profile) {
            content.removeAllViews();
            // isNull covers both a missing key and an explicit JSON null, so either leaves account
            // empty.
            String account = profile.isNull("username") ? ""
                    : profile.optString("username", "");
            String nickname = profile.optString("nickname", "");
            // Falls back from nickname to username to "玩家"; for example, nickname "" with username
            // "abc" shows "abc", and both empty shows "玩家".
            String displayName = nickname.isEmpty() ? account.isEmpty() ? "玩家" : account : nickname;
            profileHeader(displayName, account);
            row("账号", account.isEmpty() ? "未设置账号名" : account, null, null);
            row("昵称", nickname.isEmpty() ? "未设置" : nickname, null, null);
            String phoneMode = profile.optString("phone_mode", "");
            String phone;
            // "inherit" gives 管理, "bound" gives 换绑, and anything else gives 绑定. The phone text
            // below shows the number only for "bound" and shows "待确认" for "inherit" or unknown
            // modes.
            String phoneAction = "inherit".equals(phoneMode) ? "管理"
                    : "bound".equals(phoneMode) ? "换绑" : "绑定";
            if ("bound".equals(phoneMode)) {
                phone = profile.optString("phone", "");
            } else if ("unbound".equals(phoneMode)) {
                phone = "未绑定";
            } else {
                phone = "手机号状态待确认";
            }
            // dismiss runs first and sets closed, which is why the follow-up check uses
            // aliveAfterClose rather than alive.
            row("手机号", phone, phoneAction, () -> {
                dismiss();
                if (aliveAfterClose()) {
                    this.phoneAction.run();
                }
            });
            row("用户ID", this.playerId, null, null);
            if (taptapAction != null) {
                row("TapTap账号", "关联后可使用TapTap登录当前账号", "绑定", () -> {
                    dismiss();
                    if (aliveAfterClose()) {
                        taptapAction.run();
                    }
                });
            }
        }

        /**
         * Same checks as alive minus closed, for actions that run right after this panel dismisses
         * itself.
         */
        private boolean aliveAfterClose() {
            return !host.isFinishing() && !host.isDestroyed() && unchanged.getAsBoolean();
        }

        /**
         * Shown with the loading and failure states so the phone and TapTap actions never depend
         * on the profile request succeeding.
         */
        private void independentActions() {
            row("手机号管理", "绑定、换绑和解绑", "管理", () -> {
                dismiss();
                if (aliveAfterClose()) {
                    phoneAction.run();
                }
            });
            if (taptapAction != null) {
                row("TapTap账号", "关联后可使用TapTap登录当前账号", "绑定", () -> {
                    dismiss();
                    if (aliveAfterClose()) {
                        taptapAction.run();
                    }
                });
            }
        }

        private void profileHeader(String title, String account) {
            LinearLayout panel = new LinearLayout(host);
            panel.setGravity(Gravity.CENTER_VERTICAL);
            panel.setPadding(dp(18), dp(18), dp(18), dp(18));
            panel.setBackgroundColor(Color.rgb(247, 247, 247));
            ImageView avatar = new ImageView(host);
            avatar.setImageResource(R.drawable.mch_nav_pic_touxiang);
            avatar.setContentDescription("账号头像");
            panel.addView(avatar, new LinearLayout.LayoutParams(dp(58), dp(58)));
            LinearLayout text = new LinearLayout(host);
            text.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textParams.leftMargin = dp(14);
            panel.addView(text, textParams);
            TextView name = label(title, 17, Color.rgb(34, 34, 34));
            name.setTypeface(Typeface.DEFAULT_BOLD);
            text.addView(name);
            TextView id = label(account, 13, Color.rgb(120, 120, 120));
            LinearLayout.LayoutParams idParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            idParams.topMargin = dp(5);
            text.addView(id, idParams);
            content.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        private void row(String titleText, String detailText, String actionText, Runnable action) {
            LinearLayout row = new LinearLayout(host);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(17), dp(13), dp(14), dp(13));
            LinearLayout text = new LinearLayout(host);
            text.setOrientation(LinearLayout.VERTICAL);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            TextView title = label(titleText, 15, Color.rgb(34, 34, 34));
            text.addView(title);
            if (!detailText.isEmpty()) {
                TextView detail = label(detailText, 12, Color.rgb(151, 151, 151));
                detail.setLineSpacing(dp(2), 1);
                LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                detailParams.topMargin = dp(6);
                text.addView(detail, detailParams);
            }
            if (action != null) {
                TextView button = label(actionText, 12, Color.WHITE);
                button.setGravity(Gravity.CENTER);
                button.setContentDescription(titleText + actionText);
                GradientDrawable background = new GradientDrawable();
                background.setColor(Color.rgb(0, 166, 232));
                background.setCornerRadius(dp(4));
                button.setBackground(background);
                // A click that lands after dismiss or after a session change does nothing.
                button.setOnClickListener(v -> { if (alive()) action.run(); });
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(dp(62), dp(30));
                buttonParams.leftMargin = dp(10);
                row.addView(button, buttonParams);
            }
            content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            View line = new View(host);
            line.setBackgroundColor(Color.rgb(238, 238, 238));
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Math.max(1, dp(1)));
            lineParams.leftMargin = dp(17);
            content.addView(line, lineParams);
        }

        private TextView label(String value, int sp, int color) {
            TextView text = new TextView(host);
            text.setText(value);
            text.setTextSize(sp);
            text.setTextColor(color);
            return text;
        }

        /**
         * Rounds to the nearest pixel; at density 2.75, dp(45) = 45 × 2.75 + 0.5 = 124.25, giving
         * 124.
         */
        private int dp(int value) {
            return (int) (value * host.getResources().getDisplayMetrics().density + 0.5f);
        }

        /**
         * The window exists only after super.show, so the fullscreen layout is set afterwards, and
         * the first load starts once the panel is visible.
         */
        @Override
        public void show() {
            super.show();
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            load();
        }

        /**
         * closed and the generation bump discard any in-flight result. Clearing profileReader
         * means a dismissed panel never loads again, even if shown again.
         */
        @Override
        public void dismiss() {
            closed = true;
            generation += 1;
            loading = false;
            profileReader = null;
            content.removeAllViews();
            super.dismiss();
        }
    }
}
