/*
 * Tests the native_payment_cn provider on HappyFusionActivity once a player is signed in. The
 * steps come from this class's own invoke and TARGET, with quotes already escaped, because every
 * JSON sits inside one quoted word. login puts a new account into HappyServer.ACCOUNTS, takes the
 * consent, signs in through the password form or TapTap, and stores the token in the static
 * accessToken that checkout sends. settled retries a step whose view is not there yet, and until
 * keeps settling for a text. The tests cover the server's answers, the wallet chooser, wallet
 * launches that never end paid, refusals before the server, the TapTap limit and paid-order
 * reporting, and a sandbox provider with no launcher.
 */
package com.dallerio.yyj.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dorronex.game.happy.HappyFusionActivity;
import com.dorronex.sdk.bridge.UnifiedSdkBridge;
import com.dorronex.sdk.cn.NativeAccountHttpClient;
import com.dorronex.sdk.cn.NativePaymentProvider;
import com.dorronex.sdk.cn.NativeTapReportOnce;
import com.dorronex.standin.HappyServer;
import com.dorronex.standin.PaymentRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Payments on the Happy host after a password login, as Unity and the player drive them. */
@RunWith(RobolectricTestRunner.class)
public class HappyPaymentTest {
    /**
     * Already escaped, unlike HappyFusionAccountTest.TARGET, because this invoke splices the
     * payload into a quoted word without escaping it.
     */
    static final String TARGET = "{\\\"baseUrl\\\":\\\"http://127.0.0.1:18702\\\",\\\"applicationId\\\":\\\"YOUR_APPLICATION_ID\\\","
        + "\\\"distributionId\\\":\\\"happy-fusion-cn\\\",\\\"clientVersion\\\":\\\"2.0.14\\\"}";
    /**
     * Set by each login and changed in place by the session test. checkout reads it, so it needs a
     * login first.
     */
    static String accessToken;

    static String invoke(String provider, String method, String payload) {
        // Every request uses id "r", so tests find answers by their content. No newline is added,
        // so a following step must start with "\n".
        return "call unifiedSdkInvoke \"{\\\"requestId\\\":\\\"r\\\",\\\"providerKey\\\":\\\"" + provider
            + "\\\",\\\"method\\\":\\\"" + method + "\\\",\\\"payload\\\":" + payload + "}\"";
    }

    /** Opens the Happy host and signs in a new password account through the login screen. */
    static Stage login() throws Exception {
        return login(false);
    }

    /** Opens the Happy host and signs in, with TapTap or a new password account. */
    static Stage login(boolean tapTap) throws Exception {
        Stage stage = Stage.open(HappyFusionActivity.class);
        // The account goes straight into the server's table under a lock on HappyServer.class. Its
        // login is "p" followed by the id from its seventeenth character on, and the password
        // typed below is the one set here.
        HappyServer.Account account = new HappyServer.Account();
        account.login = "p" + account.id.substring(16);
        account.password = "secret-pass";
        synchronized (HappyServer.class) {
            HappyServer.ACCOUNTS.put(account.id, account);
        }
        stage.run(invoke("native_account_cn", "consent.present", "{}"));
        // settled repeats the tap if the consent button was not found in that settle.
        settled(stage, "tap 同意并继续");
        stage.run(invoke("native_account_cn", "account.present_login", TARGET));
        // Either taps the TapTap button or types the new login and password; until then waits for
        // an access_token in the output.
        String out = until(stage, tapTap ? settled(stage, "tap 已阅读并同意") + stage.run("tap TapTap") : settled(stage, "type 账号 "
            + account.login) + stage.run("type 密码 secret-pass\ntap 已阅读并同意\ntap 登录"), "\"access_token\"");
        // Takes the first access token of the form us1_a_… found in this output.
        Matcher token = Pattern.compile("\"access_token\":\"(us1_a_[^\"]+)\"").matcher(out);
        assertTrue(out, token.find());
        accessToken = token.group(1);
        return stage;
    }

    /** Runs a step once its screen is there: a first https fetch can outlast one settling. */
    static String settled(Stage stage, String step) {
        String out = stage.run(step);
        // A missing view makes Stage print an IllegalStateException, so the step is tried up to
        // five more times; only the last attempt's output is returned.
        for (int i = 0; i < 5 && out.contains("error: java.lang.IllegalStateException"); i++) out = stage.run(step);
        return out;
    }

    /** Lets the app run on, up to about 30 s, until the output holds the text. */
    static String until(Stage stage, String out, String text) {
        // Twelve rounds at most. Each round is an isNativeFusionAccountMode call used only to make
        // Stage settle again, and its output is appended.
        for (int i = 0; i < 12 && !out.contains(text); i++) out += stage.run("call isNativeFusionAccountMode");
        return out;
    }

    /** A merchant_checkout of a new order of 6.00 with the given wallet fields. */
    static String checkout(String method, String wallet) {
        // Each call gets a fresh order id from HappyServer.ulid().
        return checkout(method, wallet, HappyServer.ulid(), 600);
    }

    static String checkout(String method, String wallet, String order, int amount) {
        // wallet is plain JSON pairs whose quotes are escaped here; they are placed in the body
        // before product_name and amount_minor.
        return invoke("native_payment_cn", method, "{\\\"operation\\\":\\\"merchant_checkout\\\",\\\"orderId\\\":\\\""
            + order + "\\\",\\\"accessToken\\\":\\\"" + accessToken + "\\\",\\\"body\\\":{"
            + wallet.replace("\"", "\\\"") + ",\\\"product_name\\\":\\\"60 钻石\\\",\\\"amount_minor\\\":" + amount + "}}");
    }

    /**
     * Checks that payment.request passes on the server's answers. These are the checkout's
     * 26-character order id and H5 URL format, still unpaid; a status query by that id; and a
     * refund without accessToken, refused with payment_http_401.
     */
    @Test
    public void aPaymentRequestHandsBackTheServersAnswer() throws Exception {
        Stage stage = login();
        String out = stage.run(checkout("payment.request", "\"provider_key\":\"wechat-pay\",\"method_key\":\"wechat_h5\""));
        Matcher order = Pattern.compile("\"native_order_id\":\"([0-9a-z]{26})\"").matcher(out);
        assertTrue(out, order.find() && out.contains("\"format\":\"wechat_h5_url\"") && out.contains("\"payment_completed\":false"));
        out = stage.run(invoke("native_payment_cn", "payment.request", "{\\\"operation\\\":\\\"merchant_status\\\",\\\"orderId\\\":\\\""
            + order.group(1) + "\\\",\\\"accessToken\\\":\\\"" + accessToken + "\\\",\\\"body\\\":{}}"));
        assertTrue(out, out.contains("\"schema\":\"native-payment-status-v1\"") && out.contains("\"paid_verified\":false"));
        out = stage.run(invoke("native_payment_cn", "payment.request", "{\\\"operation\\\":\\\"merchant_refund\\\",\\\"body\\\":{}}"));
        assertTrue(out, out.contains("\"error\":\"payment_http_401\""));
    }

    /**
     * After confirmation the chooser returns the tapped wallet's provider_key, while back answers
     * payment_cancelled.
     */
    @Test
    public void theCashierReturnsTheChosenWalletOrCancels() throws Exception {
        Stage stage = login();
        String out = stage.run(invoke("native_payment_cn", "payment.choose_wallet", "{}") + "\ntap 微信支付\ntap 确认支付");
        assertTrue(out, out.contains("screen: 返回 | 以游戏订单为准 | 游戏商品") && out.contains("\"result\":{\"provider_key\":\"wechat-pay\"}"));
        out = stage.run(invoke("native_payment_cn", "payment.choose_wallet", "{}") + "\nback");
        assertTrue(out, out.contains("\"error\":\"payment_cancelled\""));
    }

    /**
     * Launches each wallet and checks the unverified client results; none of them ends paid.
     */
    @Test
    public void aCheckoutLaunchesTheChosenWalletAndNeverEndsPaid() throws Exception {
        Stage stage = login();
        // until waits for the checkout's answer to be printed.
        String out = until(stage, stage.run(checkout("payment.checkout_and_launch", "\"provider_key\":\"alipay\"")),
            "\"providerKey\":\"native_payment_cn\",\"ok\"");
        // The Alipay client's own non-success status (no Alipay app here), e.g. 4000.
        assertTrue(out, Pattern.compile("\"provider_key\":\"alipay\",\"source\":\"client\",\"verification\":\"unverified\","
            + "\"provider_code\":\"[0-8][0-9]{3}\"").matcher(out).find());
        // Alipay WAP starts NativeAlipayWapActivity; after back, the answer carries provider_code
        // 6001 and the method.
        out = stage.run(checkout("payment.checkout_and_launch", "\"provider_key\":\"alipay\",\"method_key\":\"alipay_wap\"") + "\nback");
        assertTrue(out, out.contains("started: com.dorronex.sdk.cn.NativeAlipayWapActivity")
            && out.contains("\"provider_code\":\"6001\"") && out.contains("\"method_key\":\"alipay_wap\""));
        // WeChat Pay without a method_key is answered as wechat_app, with provider_code unknown.
        out = stage.run(checkout("payment.checkout_and_launch", "\"provider_key\":\"wechat-pay\""));
        assertTrue(out, out.contains("\"provider_code\":\"unknown\"") && out.contains("\"method_key\":\"wechat_app\""));
        // WeChat H5 starts NativeWechatH5Activity, and after back the answer is still not
        // completed.
        out = stage.run(checkout("payment.checkout_and_launch", "\"provider_key\":\"wechat-pay\",\"method_key\":\"wechat_h5\"") + "\nback");
        assertTrue(out, out.contains("started: com.dorronex.sdk.cn.NativeWechatH5Activity")
            && out.contains("\"payment_completed\":false") && out.contains("\"method_key\":\"wechat_h5\""));
        // No answer in this last output may report a completed payment.
        assertTrue(out, !out.contains("\"payment_completed\":true"));
    }

    /**
     * Two refusals, each with its own error: a provider and a method that do not belong together,
     * and a token that no longer matches the session.
     */
    @Test
    public void aCheckoutIsRefusedBeforeTheServerWhenItsFieldsDoNotHold() throws Exception {
        Stage stage = login();
        String out = stage.run(checkout("payment.checkout_and_launch", "\"provider_key\":\"wechat-pay\",\"method_key\":\"alipay_wap\""));
        assertTrue(out, out.contains("\"error\":\"payment_method_invalid\""));
        // Keeps the first 48 characters and adds x, or y if the token ended in x, so the token no
        // longer equals the signed-in one.
        accessToken = accessToken.substring(0, 48) + (accessToken.endsWith("x") ? "y" : "x");
        out = stage.run(checkout("payment.checkout_and_launch", "\"provider_key\":\"alipay\""));
        assertTrue(out, out.contains("\"error\":\"payment_session_changed\""));
    }

    /**
     * taptap.standin.age_range is set to "8" before the TapTap sign-in. A 6.00 order then passes
     * and a 60.00 one is refused, and only the order marked paid on the server is reported.
     */
    @Test
    public void withTapTapTheLimitIsCheckedAndOnlyAPaidOrderIsReported() throws Exception {
        Stage.meta("taptap.standin.age_range", "8");
        Stage stage = login(true);
        String wap = "\"provider_key\":\"alipay\",\"method_key\":\"alipay_wap\"";
        String paid = HappyServer.ulid();
        String out = stage.run(checkout("payment.checkout_and_launch", wap, paid, 600));
        // The server's record of the first order is marked paid directly; the second stays unpaid.
        PaymentRoutes.ORDERS.get(paid).paid = true;
        String unpaid = HappyServer.ulid();
        // Back leaves each opened WAP page before the next checkout. The third order, amount 6000
        // (60.00), is the one that must be refused.
        out += stage.run("back\n" + checkout("payment.checkout_and_launch", wap, unpaid, 600) + "\nback\n"
            + checkout("payment.checkout_and_launch", wap, HappyServer.ulid(), 6000));
        assertTrue(out, out.contains("\"native_order_id\":\"" + paid + "\",\"provider_key\":\"alipay\"")
            && out.contains("\"error\":\"taptap_payment_restricted\""));
        // Report markers live in a preferences file named from the Config's storageNamespace()
        // plus "_tap_paid_v1". The Config is built from the same server, app, distribution and
        // version as TARGET.
        SharedPreferences markers = stage.activity().getSharedPreferences(new NativeAccountHttpClient.Config(
            "http://127.0.0.1:18702", "YOUR_APPLICATION_ID", "happy-fusion-cn", "2.0.14", false, true, "cn", "zh", false)
            .storageNamespace() + "_tap_paid_v1", 0);
        // Each marker key is "p_", then the signed-in account's id, then "_" and the order id.
        String player = "p_" + HappyServer.SESSIONS.get(accessToken).account.id + "_";
        // Settles up to ten more times until the paid order's marker reads REPORTED; a missing
        // marker reads 0.
        for (int i = 0; i < 10 && markers.getInt(player + paid, 0) != NativeTapReportOnce.REPORTED; i++) {
            stage.run("call isNativeFusionAccountMode");
        }
        assertEquals(NativeTapReportOnce.REPORTED, markers.getInt(player + paid, 0));
        assertEquals(NativeTapReportOnce.PENDING, markers.getInt(player + unpaid, 0));
    }

    /**
     * Built without any activity, the sandbox provider has no launcher, so choose_wallet must fail
     * before invoke returns.
     */
    @Test
    public void inSandboxTheWalletCannotBeChosenWithoutALauncher() {
        // A one-element array lets the anonymous callback record its outcome for the assertion.
        String[] failure = new String[1];
        new NativePaymentProvider(new NativeAccountHttpClient.Config("http://127.0.0.1:18702", "YOUR_APPLICATION_ID",
            "happy-fusion-cn", "2.0.14", true, true, "cn", "zh", false), "sandbox")
            .invoke("native_payment_cn", "payment.choose_wallet", new JSONObject(), new UnifiedSdkBridge.Callback() {
                @Override public void success(JSONObject value) { failure[0] = "success"; }
                @Override public void failure(String code) { failure[0] = code; }
            });
        assertEquals("payment_launcher_unavailable", failure[0]);
    }
}
