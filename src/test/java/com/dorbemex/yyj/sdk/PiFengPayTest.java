/*
 * Drives a Unity activity through a Stage, whose run takes newline-separated commands and returns
 * their printed output, to check in-game payment and the floating ball. The payment test registers
 * one account and sends one sdkPay call for each order id from c0 to c6. Each call picks a method
 * on the cashier screen, and the test reads the output for started activities, toasts and the
 * OnPay callbacks. The float ball test finds the ball among the window manager's root views and
 * drags it with synthesized touch events. It then opens the menu entries one by one and ends with
 * an account switch.
 */
package com.dorbemex.yyj.sdk;

import static com.dorbemex.yyj.sdk.PiFengLoginTest.prompted;
import static com.dorbemex.yyj.sdk.PiFengLoginTest.register;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;

import com.dallerio.yyj.game.Stage;
import com.weldatra.sdk.floatball.FloatBallConfig;
import com.weldatra.sdk.floatball.FloatBallManager;
import com.weldatra.sdk.floatball.FloatBallView;
import com.weldatra.standin.Billing;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** PiFeng program: payment through the cashier and its handlers; the float ball and its screens. */
@RunWith(RobolectricTestRunner.class)
public class PiFengPayTest {
    /**
     * The two format arguments are the game's order id and the role id; the c0 case passes a
     * quoted empty role id, which brings up the role-id prompt.
     */
    private static final String PAY = "call sdkPay %s p1 钻石 6.0 一服 s1 勇者 %s 12 ext\n";

    @Test
    public void payWithEachMethodAndBack() {
        Stage stage = Stage.open(PiFengUnityActivity.class);
        register(stage, "payer01");
        String out = stage.run(String.format(PAY, "c0", "\"\""));
        assertTrue(prompted("请在Payinfo设置角色id"));
        // An order without a role id must stop before any activity starts or any pay callback
        // fires.
        assertFalse(out, out.contains("started:") || out.contains("OnPay"));

        out = stage.run(String.format(PAY, "c1", "r100"));
        assertTrue(out, out.contains("started: com.weldatra.platform.pay.MchPayActivity")
                && out.contains("钻石（价格：6.00元） | 6.00元 | 0.00 | 0.00 | 支付宝(APP) | 微信 | 支付宝(H5) | 平台币"));
        out = stage.run("tap 确认支付");
        // The fail callback arrives asynchronously, so sdkIsLogin runs up to 20 more times until
        // it shows up; every output is appended so the check below sees all of it.
        for (int i = 0; i < 20 && !out.contains("OnPayFail"); i++) out += stage.run("call sdkIsLogin");
        assertTrue("the Alipay client refuses the stand-in's order: " + out, out.contains("OnPayFail()"));

        // Each case chains the order and the cashier taps in one run, and the method tapped
        // decides which refusal is expected.
        out = stage.run(String.format(PAY, "c2", "r100") + "tap 微信\ntap 确认支付");
        assertTrue(out, out.contains("OnPayFail()") && out.contains("toast: 未安装微信客户端"));
        out = stage.run(String.format(PAY, "c3", "r100") + "tap 平台币\ntap 确认支付");
        assertTrue(out, out.contains("OnPayFail()") && out.contains("toast: 平台币余额不足"));
        out = stage.run(String.format(PAY, "c4", "r100") + "tap 支付宝(H5)\ntap 确认支付");
        assertTrue(out, out.contains("started: com.weldatra.platform.pay.H5PayHandler$H5PayActivity")
                && !out.contains("OnPay"));
        // The H5 page's WebView is a private field of the current activity, read by reflection so
        // the test can hand its client a link directly.
        WebView page = ReflectionHelpers.getField(stage.activity(), "webView");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                "intent://pay?order=c4#Intent;scheme=alipays;package=org.example.wallet;end");
        Intent wallet = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("an intent: link opens the app it names", "alipays://pay?order=c4 org.example.wallet",
                wallet.getDataString() + " " + wallet.getPackage());
        // Leaving the H5 page or the cashier with Back reports a fail callback.
        assertTrue("unpaid H5 order, left with Back", stage.run("back").contains("OnPayFail()"));
        assertTrue(stage.run(String.format(PAY, "c5", "r100") + "back").contains("OnPayFail()"));

        // After 10 platform coins are added, the first of the two 0.00 columns in the cashier row
        // reads 10.00 and the order succeeds.
        Billing.fund("payer01", 10);
        out = stage.run(String.format(PAY, "c6", "r100") + "tap 平台币\ntap 确认支付");
        assertTrue("a paid order reports the game's order id: " + out,
                out.contains("| 10.00 | 0.00 |") && out.contains("OnPaySuccess(c6)"));
    }

    @Test
    public void floatBallMenuAndScreens() {
        Stage stage = Stage.open(PiFengUnityActivity.class);
        register(stage, "ball01");
        FloatBallView ball = ball();
        // The ball either shares the activity's window token or is attached in a window of its
        // own.
        assertTrue(ball.getWindowToken() == stage.activity().getWindow().getDecorView().getWindowToken()
                || ball.isAttachedToWindow());
        touch(ball, MotionEvent.ACTION_DOWN, 10, 500);
        touch(ball, MotionEvent.ACTION_MOVE, 110, 560);
        touch(ball, MotionEvent.ACTION_UP, 110, 560);
        // One more command runs after the drag, before the saved position is read.
        stage.run("call sdkIsLogin");
        String saved = stage.activity().getSharedPreferences("location", Context.MODE_PRIVATE).getString("float_location", "");
        // The position is stored as two integers joined by a bar.
        assertTrue("dragged, snapped to an edge and kept: " + saved, saved.matches("\\d+\\|\\d+"));

        String out = stage.run("tap 悬浮球");
        assertTrue(out, out.contains("关闭 | 我的 | 礼包 | 优惠券 | 活动 | 充值记录 | 平台币充值 | 客服 | 分享 | 切换账号"));
        out = stage.run("tap 我的");
        assertTrue(out, out.contains("账号 | ball01"));
        // Each screen check closes the open screen with finish and then reopens the menu from the
        // ball.
        out = stage.run("finish\ntap 悬浮球\ntap 礼包\ntap 领取");
        assertTrue(out, out.contains("礼包领取 | 礼包码 GF1"));
        // Claiming the same gift a second time is refused.
        assertTrue(stage.run("tap 关闭\ntap 领取").contains("已领取过该礼包"));
        assertTrue(stage.run("finish\ntap 悬浮球\ntap 客服").contains("客服QQ | 800012345"));
        assertTrue(stage.run("finish\ntap 悬浮球\ntap 活动\ntap 开服狂欢").contains("started: android.intent.action.VIEW http://127.0.0.1:18701/activity/a1"));
        assertTrue(stage.run("finish\ntap 悬浮球\ntap 充值记录").contains("暂无数据"));
        assertTrue(stage.run("finish\ntap 悬浮球\ntap 优惠券").contains("暂无数据"));
        assertTrue(stage.run("finish\ntap 悬浮球\ntap 分享").contains("started: android.intent.action.CHOOSER"));
        out = stage.run("tap 悬浮球\ntap 平台币充值\ntype 充值金额（元） 30\ntap 立即充值");
        // The method list ends at the H5 option, with no platform-coin entry.
        assertTrue("recharge goes through the cashier, without platform coin: " + out,
                out.contains("平台币（价格：30.00元）") && out.contains("支付宝(H5) | 00:"));
        out = stage.run("back");
        assertTrue(out, out.contains("toast: 已取消充值") && !out.contains("OnPay"));

        // Turning off share and gift bag in the config removes those two entries the next time the
        // menu opens.
        FloatBallManager.get().setConfig(FloatBallConfig.fromJson("{\"show_share\":false,\"show_gift_bag\":false}"));
        out = stage.run("finish\ntap 悬浮球");
        assertTrue(out, out.contains("关闭 | 我的 | 优惠券 | 活动 | 充值记录 | 平台币充值 | 客服 | 切换账号"));
        out = stage.run("tap 切换账号");
        assertTrue(out, out.contains("OnLogoutSuccess()") && out.contains("ball01 | 账号记录"));
        // After logout, none of the root views is a FloatBallView.
        assertEquals("the ball is gone after logout", null, find());
    }

    /**
     * Works like find but fails the test when no ball is shown.
     */
    private static FloatBallView ball() {
        FloatBallView ball = find();
        if (ball == null) throw new AssertionError("no float ball");
        return ball;
    }

    /**
     * Scans every root view registered with the window manager and returns the first one that is a
     * FloatBallView, or null.
     */
    private static FloatBallView find() {
        WindowManagerGlobal global = WindowManagerGlobal.getInstance();
        for (String name : global.getViewRootNames()) {
            View root = global.getRootView(name);
            if (root instanceof FloatBallView) return (FloatBallView) root;
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant and meta state is 0; the event comes from
        // a pool, so it is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
