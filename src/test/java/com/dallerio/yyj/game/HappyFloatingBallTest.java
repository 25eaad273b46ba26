package com.dallerio.yyj.game;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dorronex.standin.FloatRoutes;
import com.dorronex.standin.HappyServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The floating ball and its menu on the Happy host after a password login, in Chinese. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class HappyFloatingBallTest {
    /**
     * The ball's accessibility label; tapping it opens the account center menu, and ball() finds
     * the view by this same text as a prefix.
     */
    private static final String MENU = "tap 打开账号中心\n";

    /** Answers the open image picker with one picture, as the documents UI would, and waits for the screen. */
    static String pick(Stage stage, String screen) {
        // A small solid-colour bitmap is enough for the picker; its PNG bytes are served from a
        // content URI registered on the shadow content resolver.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime makes each URI distinct, so a second pick in the same test does not hit an
        // already registered stream.
        Uri uri = Uri.parse("content://media/picked/" + System.nanoTime());
        shadowOf(stage.activity().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // The result is handed directly to the fragment tagged unified-player-media, as if the
        // picker had returned the chosen image.
        stage.activity().getFragmentManager().findFragmentByTag("unified-player-media")
            .onActivityResult(38471, Activity.RESULT_OK, new Intent().setData(uri));
        // The empty script runs no command; only the wait for the screen text is left to
        // HappyPaymentTest.until, whose output is returned so callers can add it to theirs.
        return HappyPaymentTest.until(stage, "", screen);
    }

    /**
     * Depth-first search of the view tree for the first view whose content description starts with
     * the menu label, or null if there is none.
     */
    private static View ball(View view) {
        if (view.getContentDescription() != null && view.getContentDescription().toString().startsWith("打开账号中心")) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = ball(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void theBallShowsWithTheSessionOpensTheMenuAndHidesOnTheBand() throws Exception {
        Stage stage = HappyPaymentTest.login();
        String out = stage.run(MENU + "back");
        assertTrue(out, out.contains("screen: 打开账号中心") && out.contains("订单 | 订单 | K币 | K币 | 礼包码")
            && out.contains("反馈问题 | 反馈问题 | 玩家群 | 玩家群 | 更多游戏 | 更多游戏 | 退出登录"));
        View ball = ball(stage.activity().getWindow().getDecorView());
        // Dragging from (10,10) down to the decor view's bottom edge and releasing there drops the
        // ball on the band that hides it; all three events share the same down time.
        long now = SystemClock.uptimeMillis();
        float bottom = stage.activity().getWindow().getDecorView().getHeight();
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, bottom, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 10, bottom, 0));
        stage.run("call isNativeFusionAccountMode");
        assertFalse(ball.isShown());
    }

    @Test
    public void profileIsReadSavedAndTheAvatarUploadedAndThePhoneBound() throws Exception {
        Stage stage = HappyPaymentTest.login();
        String out = stage.run(MENU + "tap 个人信息\ntype 昵称 小明\ntap 保存资料\ntap 上传 / 裁剪头像");
        out += pick(stage, "拖动 / 双指缩放裁剪头像");
        out += stage.run("tap 使用头像");
        assertTrue(out, out.contains("[昵称] | 生日") && out.contains("资料已保存") && out.contains("头像已保存"));
        out = stage.run("back\n" + MENU + "tap 个人信息");
        // Reopening the profile shows the nickname saved earlier, now read back.
        assertTrue(out, out.contains("| 昵称 | 小明 | 生日"));
        out = stage.run("tap 账号绑定\ntap 其他账号与安全设置\ntap 绑定\ntype 新手机号 13912345678\ntap 发送新号验证码");
        Matcher sms = Pattern.compile("standin-sms: 13912345678 ([0-9]{6})").matcher(out);
        assertTrue(out, out.contains("screen: 绑定手机") && sms.find());
        stage.run("type 新手机号验证码 " + sms.group(1));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming the form sends the phone change, and while that request runs the form's
        // cancel button stays disabled.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse("the change being sent can't be cancelled", form.getButton(AlertDialog.BUTTON_NEGATIVE).isEnabled());
        out = stage.run("call isNativeFusionAccountMode");
        // Changing the bound phone ends the session: Unity gets OnLogoutSuccess and a toast asks
        // the player to log in again.
        assertTrue(out, out.contains("unity: PiFengSDKBridge.OnLogoutSuccess()") && out.contains("toast: 手机号已更新，请重新登录"));
    }

    @Test
    public void ordersAndTheKCoinWalletArePaged() throws Exception {
        Stage stage = HappyPaymentTest.login();
        stage.run(HappyPaymentTest.checkout("payment.request", "\"provider_key\":\"alipay\""));
        String out = stage.run(MENU + "tap 订单\nback");
        // The alipay checkout made before opening the menu leaves one unpaid order of 60 diamonds
        // for 6.00 CNY.
        assertTrue(out, out.contains("screen: 订单 | × | 订单 | 60 钻石 | 6.00 CNY  未支付"));
        HappyServer.Account account = HappyServer.SESSIONS.get(HappyPaymentTest.accessToken).account;
        // Credits 100·i for i = 1..12, with even i paid and odd i bonus, so paid is 100·(2+4+…+12)
        // = 4200 and bonus is 100·(1+3+…+11) = 3600; at a hundredth each these show as 42.00,
        // 36.00 and 78.00 in all.
        for (int i = 1; i <= 12; i++) FloatRoutes.credit(account, i % 2 == 0 ? "paid" : "bonus", "platform_coin_purchase", 100 * i);
        out = stage.run(MENU + "tap K币");
        assertTrue(out, out.contains("可用K币 78.00 | 付费K币: 42.00 | 赠送K币: 36.00 | 待抵扣K币: 0.00 | K币明细 | K币充值 | 付费K币  12.00 | 变动后余额: 78.00"));
        // The newest entry (paid 12.00, balance 78.00) heads the first page, and the paid 2.00
        // entry is already past it.
        assertTrue(out, out.contains("下一页") && !out.contains("付费K币  2.00"));
        out = stage.run("tap 下一页");
        // The second page ends with the oldest entry, bonus 1.00, whose balance after the change
        // is 1.00; it offers a previous page but no next page.
        assertTrue(out, out.contains("赠送K币  1.00 | 变动后余额: 1.00") && out.contains("| 上一页") && !out.contains("| 下一页"));
    }

    @Test
    public void aGiftIsClaimedItsCodeShownAndKept() throws Exception {
        Stage stage = HappyPaymentTest.login();
        String out = stage.run(MENU + "tap 礼包码\ntap 领取\ntap 领取");
        // A claimed code is HF followed by ten capitals or digits; the group is kept to check that
        // the same code is shown again under My gifts.
        Matcher code = Pattern.compile("screen: 礼包领取 \\| 返回 \\| (HF[A-Z0-9]{10})").matcher(out);
        assertTrue(out, out.contains("screen: 礼包中心 · 一服 | 返回 | 新手礼包 | 钻石×100、金币×5000 | 领取") && code.find());
        out = stage.run("tap 复制礼包码\ntap 关闭\n" + MENU + "tap 礼包码\ntap 我的礼包\ntap 已领取\ntap 查看礼包码");
        assertTrue(out, out.contains("toast: 礼包码已复制") && out.contains("我的礼包 · 一服 | 返回 | 新手礼包 | 钻石×100、金币×5000 | 已领取")
            && out.contains("screen: 礼包领取 | 返回 | " + code.group(1)));
    }

    @Test
    public void theContactsCopyDialAndLink() throws Exception {
        Stage stage = HappyPaymentTest.login();
        String out = stage.run(MENU + "tap 客服联系方式\ntap 复制\ntap 拨打\ntap 联系我");
        // Dial and browser links show up as "started:" lines with the intent action and its data.
        assertTrue(out, out.contains("客服QQ | 800012345 | 复制 | 客服电话 | 4000000000 | 拨打 | 在线客服 | 在线客服 | 联系我")
            && out.contains("toast: 已复制客服QQ") && out.contains("started: android.intent.action.DIAL tel:4000000000")
            && out.contains("started: android.intent.action.VIEW https://standin.invalid/support/chat"));
    }

    @Test
    public void feedbackIsSentWithAScreenshotListedAndAnswered() throws Exception {
        Stage stage = HappyPaymentTest.login();
        String out = stage.run(MENU + "tap 反馈问题\ntype 请描述问题、发生时间和复现步骤（最多2000字） 登录后黑屏\ntap 添加截图");
        // The screenshot strip counts against a limit of nine, and the pick waits for it to show
        // the first one.
        out += pick(stage, "截图 1 / 9 | 1 · 删除");
        out += stage.run("tap 提交反馈\ntap 补充问题 / 截图\ntype 请描述问题、发生时间和复现步骤（最多2000字） 还在黑屏\ntap 发送补充");
        assertTrue(out, out.contains("| 登录后黑屏 | 查看截图 1 | 补充问题 / 截图")
            && out.contains("| 还在黑屏 | 补充问题 / 截图"));
        out = stage.run("tap 查看截图 1\nback\nback\n" + MENU + "tap 反馈问题\ntap 我的反馈");
        assertTrue(out, out.contains("screen: 关闭") && out.contains("| 我的反馈 | 刷新 | 已提交 · "));
        // A reply sent against a ticket that support has answered since is refused, and can be sent again.
        Matcher ticket = Pattern.compile("已提交 · \\S+ 登录后黑屏").matcher(out);
        assertTrue(out, ticket.find());
        stage.run("tap " + ticket.group() + "\ntap 补充问题 / 截图\ntype 请描述问题、发生时间和复现步骤（最多2000字） 重启也不行");
        // Posts a support answer on the account's ticket on the server, after the reply was typed
        // but before it is sent.
        FloatRoutes.answer(HappyServer.SESSIONS.get(HappyPaymentTest.accessToken).account, "请更新到最新版本");
        // Returning to the conversation reloads it with the answer, and the typed text is still
        // there, so tapping send again without retyping posts 重启也不行.
        out = stage.run("tap 发送补充\ntap 返回对话\ntap 补充问题 / 截图\ntap 发送补充");
        assertTrue(out, out.contains("资料或工单已更新，请重新读取后操作。") && out.contains("| 请更新到最新版本 |")
            && out.contains("| 重启也不行 | 补充问题 / 截图"));
    }

    @Test
    public void thePortalOpensItsLinksInABrowser() throws Exception {
        // Registers an exported activity with an https VIEW filter, so the portal links resolve to
        // this browser.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser).exported = true;
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_BROWSABLE);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, https);
        Stage stage = HappyPaymentTest.login();
        String out = stage.run(MENU + "tap 玩家群\ntap 官方玩家群\nback\n" + MENU + "tap 更多游戏\ntap 新游预约");
        assertTrue(out, out.contains("screen: 玩家群 | × | 玩家群 | 官方玩家群") && out.contains("screen: 更多游戏 | × | 更多游戏 | 新游预约"));
        // A split with limit -1 gives one more piece than there are matches, so 3 pieces means
        // exactly two browser launches, one for each tapped link.
        assertTrue(out, out.split("started: org.example.browser.Main", -1).length == 3);
    }

    @Test
    public void logoutIsConfirmedAndEndsTheSession() throws Exception {
        Stage stage = HappyPaymentTest.login();
        String out = stage.run(MENU + "tap 退出登录\ntap 退出登录");
        assertTrue(out, out.contains("screen: 退出登录 | 退出当前账号并返回登录页？ | 取消 | 退出登录")
            && out.contains("unity: PiFengSDKBridge.OnLogoutSuccess()"));
        // The logout also marks the server-side session for the login's access token as revoked.
        assertTrue(HappyServer.SESSIONS.get(HappyPaymentTest.accessToken).revoked);
    }
}
