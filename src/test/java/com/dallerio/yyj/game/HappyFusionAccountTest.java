/*
 * Drives the native_account_cn provider of HappyFusionActivity under Robolectric through Stage
 * scripts. Unity's part is played with unifiedSdkInvoke call steps, the player's with tap and type
 * steps, and each answer is read back from the printed OnUnifiedSdkResult line. invoke and request
 * build the call steps, answer picks out the newest result for a request id, and run keeps
 * settling until a marker is printed, since server round trips can outlast one settle. consented
 * and register chain the privacy consent and an SMS registration; the TapTap and binding tests
 * build on them too. Account screens are refused until consent is given, so consented must come
 * first, and each test opens its own Stage.
 */
package com.dallerio.yyj.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorronex.game.happy.HappyFusionActivity;
import com.dorronex.standin.AccountRoutes;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Happy fusion host's account jobs, run as Unity and the player drive them. */
@RunWith(RobolectricTestRunner.class)
public class HappyFusionAccountTest {
    /**
     * Payload naming the account server at local port 18702 and the app's distribution and client
     * version. It must keep a single closing brace at its end, because the consent test appends an
     * accessToken by replacing "}".
     */
    static final String TARGET = "{\"baseUrl\":\"http://127.0.0.1:18702\",\"applicationId\":\"YOUR_APPLICATION_ID\","
            + "\"distributionId\":\"happy-fusion-cn\",\"clientVersion\":\"2.0.14\"}";

    /** The call step that makes Unity's invocation. */
    static String invoke(String id, String method, String payload) {
        // The payload is spliced in unquoted, so it must already be JSON, such as TARGET or "{}";
        // id and method are inserted as they are and must hold no quotes.
        String json = "{\"requestId\":\"" + id + "\",\"providerKey\":\"native_account_cn\",\"method\":\""
                + method + "\",\"payload\":" + payload + "}";
        // Escaping each quote turns the whole JSON into one quoted word for Stage.words, which
        // drops the backslashes again; the closing newline ends the step, so several invocations
        // and taps can be concatenated into one script.
        return "call unifiedSdkInvoke \"" + json.replace("\"", "\\\"") + "\"\n";
    }

    /** The answer Unity got for a request id: {ok, result|error}. */
    static JSONObject answer(String out, String id) throws Exception {
        // The mark requires requestId to be the first field of the result. Matching on it keeps
        // answers to other ids apart, and lastIndexOf takes the newest answer when an id such as
        // "c" is reused.
        String mark = "unity: PiFengSDKBridge.OnUnifiedSdkResult({\"requestId\":\"" + id + "\"";
        int start = out.lastIndexOf(mark);
        assertTrue(out, start >= 0);
        // Skips the call prefix, so parsing starts at the opening brace and stops at the first
        // ")\n" after it, which ends that callback line.
        start += "unity: PiFengSDKBridge.OnUnifiedSdkResult(".length();
        return new JSONObject(out.substring(start, out.indexOf(")\n", start)));
    }

    /** Runs the steps, then lets the app settle again (a bounded number of times) until mark shows. */
    static String run(Stage stage, String steps, String mark) {
        String out = stage.run(steps);
        // Each extra round is a call of isNativeFusionAccountMode, used only to make Stage settle
        // again. After 20 rounds the output is returned as it is, so a mark that never shows
        // surfaces as a failing answer() carrying the whole output.
        for (int i = 0; i < 20 && !out.contains(mark); i++) out += stage.run("call isNativeFusionAccountMode");
        return out;
    }

    /** Starts the host and takes the privacy consent. */
    static Stage consented() {
        Stage stage = Stage.open(HappyFusionActivity.class);
        // The consent button exists only once consent.present has shown its screen; the answer to
        // request "c" stays in the stage's output.
        stage.run(invoke("c", "consent.present", "{}") + "tap 同意并继续");
        return stage;
    }

    /** Registers the phone by SMS on the login screen; returns Unity's session. */
    static JSONObject register(Stage stage, String phone, String password) throws Exception {
        // A returning player first sees the remembered sign-in, with the full form behind it.
        String shown = stage.run(invoke("reg", "account.present_login", TARGET));
        // Opens the registration form, enters the phone, accepts the terms and asks for a code.
        // The tap on the other sign-in link is added only when the remembered sign-in was shown.
        stage.run((shown.contains("其他登录方式") ? "tap 其他登录方式\n" : "") + "tap 没有账号？去注册>\ntype 手机号 " + phone
                + "\ntap 已阅读并同意\ntap 获取验证码");
        // The code comes from AccountRoutes.smsCode for the same phone. run waits until the answer
        // to "reg" is printed, since registration goes through the server.
        String out = run(stage, "type 6位验证码 " + AccountRoutes.smsCode(phone) + "\ntype 密码（8至128位） " + password
                + "\ntype 确认密码 " + password + "\ntap 注册并登录", "\"requestId\":\"reg\"");
        JSONObject answer = answer(out, "reg");
        assertTrue(out, answer.getBoolean("ok"));
        // The result carries the session together with access_token and refresh_token, which later
        // steps send back.
        return answer.getJSONObject("result");
    }

    /**
     * Checks four things: starting the host alone writes the backstage URL into the player prefs;
     * account screens and gameplay wait for consent; a consent once given is not asked again; and
     * lifecycle.exit finishes the activity.
     */
    @Test
    public void startSeedsPreferencesAndGatesAccountsOnConsent() throws Exception {
        Stage stage = Stage.open(HappyFusionActivity.class);
        assertEquals("https://game.backend.example/happy-gm", stage.activity()
                .getSharedPreferences("com.dallerio.yyj.game.v2.playerprefs", Context.MODE_PRIVATE)
                .getString("happybabytd.network.formal.backstage", null));
        // Three calls run before any consent: the login screen is refused, init reports ready but
        // not authorized for gameplay, and the consent screen is shown.
        String out = stage.run(invoke("a", "account.present_login", TARGET) + invoke("i", "sdk.init", "{}")
                + invoke("c", "consent.present", "{}"));
        assertEquals("account_privacy_required", answer(out, "a").getString("error"));
        assertEquals("{\"status\":\"ready\",\"gameplay_authorized\":false}", answer(out, "i").get("result").toString());
        assertTrue(out, out.contains("同意并继续"));
        // After the tap, request "c" is answered with a version, and a second consent.present
        // succeeds without showing the terms screen again.
        out = stage.run("tap 同意并继续\n" + invoke("c2", "consent.present", "{}") + invoke("x", "lifecycle.exit", "{}"));
        assertEquals("2026.1", answer(out, "c").getJSONObject("result").getString("version"));
        assertTrue(out, answer(out, "c2").getBoolean("ok"));
        assertFalse(out, out.contains("screen: 用户协议与隐私政策"));
        assertTrue(stage.activity().isFinishing());
    }

    /**
     * The refusal button answers the pending consent with consent_rejected and finishes the host.
     */
    @Test
    public void refusingThePrivacyTermsFinishesTheGame() throws Exception {
        Stage stage = Stage.open(HappyFusionActivity.class);
        String out = stage.run(invoke("c", "consent.present", "{}") + "tap 不同意并退出");
        assertEquals("consent_rejected", answer(out, "c").getString("error"));
        assertTrue(stage.activity().isFinishing());
    }

    /**
     * Walks a password account through quick sign-in, a wrong then a right password, the account
     * history, logout, SMS login and a password reset, all on the login screen.
     */
    @Test
    public void loginScreenRegistersSignsInAndRecoversPasswords() throws Exception {
        Stage stage = consented();
        JSONObject session = register(stage, "13800138001", "secret-pass-1");
        assertEquals("password", session.getJSONObject("session").getString("authentication_provider"));
        // The one sign-in button of the remembered account returns the same session id, with
        // generation 2.
        String out = stage.run(invoke("q", "account.present_login", TARGET) + "tap 登录");
        JSONObject quick = answer(out, "q").getJSONObject("result");
        assertEquals(session.getJSONObject("session").getString("id"), quick.getJSONObject("session").getString("id"));
        assertEquals(2, quick.getJSONObject("session").getInt("generation"));
        // A wrong password keeps the screen open with its error, so the next tap with the right
        // password still answers request "p".
        out = stage.run(invoke("p", "account.present_login", TARGET) + "tap 其他登录方式\ntype 密码 wrong-pass-1\ntap 登录");
        assertTrue(out, out.contains("账号或密码错误"));
        out = stage.run("type 密码 secret-pass-1\ntap 登录");
        JSONObject signedIn = answer(out, "p").getJSONObject("result");
        out = stage.run(invoke("h", "account.present_login", TARGET) + "tap 其他登录方式\ntap 账号记录");
        assertTrue(out, out.contains("screen: 账号记录 | 13800138001 | 清除账号记录"));
        // Back leaves the history list. Typing "x" and then the full number replaces the field
        // each time, and the remembered number brings its saved password into the form.
        out = stage.run("back\ntype 账号 x\ntype 账号 13800138001");
        assertTrue(out, out.contains("screen: 13800138001 | 清空账号 | 账号记录 | secret-pass-1 |"));
        // A logout (which also forgets the quick session), then SMS login with a code.
        out = run(stage, invoke("o", "account.request", "{\"operation\":\"logout\",\"body\":{},\"accessToken\":\""
                + signedIn.getString("access_token") + "\"}"), "\"requestId\":\"o\"");
        assertTrue(out, answer(out, "o").getBoolean("ok"));
        // SMS login: enter the phone and ask for a code, then type the code AccountRoutes gives
        // for that phone; run waits for request "s".
        stage.run(invoke("s", "account.present_login", TARGET) + "tap 其他登录方式\ntap 短信\ntype 手机号 13800138001\ntap 获取验证码");
        out = run(stage, "type 6位验证码 " + AccountRoutes.smsCode("13800138001") + "\ntap 登录", "\"requestId\":\"s\"");
        assertTrue(out, answer(out, "s").getBoolean("ok"));
        // Password reset from the forgot-password form. run waits for the reset message, after
        // which the new password shows in the form and one more sign-in tap answers request "f".
        stage.run(invoke("f", "account.present_login", TARGET) + "tap 其他登录方式\ntap 忘记密码\n"
                + "type 已绑定手机号 13800138001\ntap 获取验证码");
        out = run(stage, "type 6位验证码 " + AccountRoutes.smsCode("13800138001") + "\ntype 新密码（8至128位） new-pass-22\n"
                + "type 确认新密码 new-pass-22\ntap 重置密码", "密码已重置");
        assertTrue(out, out.contains("new-pass-22"));
        out = run(stage, "tap 登录", "\"requestId\":\"f\"");
        assertTrue(out, answer(out, "f").getBoolean("ok"));
    }

    /**
     * Like invoke, but for account.request. A null token leaves accessToken out, while an empty
     * string sends an empty one.
     */
    static String request(String id, String operation, String body, String token) {
        return invoke(id, "account.request", "{\"operation\":\"" + operation + "\",\"body\":" + body
                + (token == null ? "" : ",\"accessToken\":\"" + token + "\"") + "}");
    }

    /**
     * Checks refresh, reuse of a spent refresh token, logout and use of a logged-out token against
     * the server. It then checks the errors for an unknown operation, a body that is not an
     * object, and an unknown method.
     */
    @Test
    public void accountRequestsRefreshAndLogOutAndReportServerFailures() throws Exception {
        Stage stage = consented();
        JSONObject session = register(stage, "13800138002", "secret-pass-2");
        String out = run(stage, request("r", "refresh", "{\"refresh_token\":\"" + session.getString("refresh_token") + "\"}", ""),
                "\"requestId\":\"r\"");
        // The refresh answer's data holds a new session, with generation 2.
        JSONObject data = answer(out, "r").getJSONObject("result").getJSONObject("body").getJSONObject("data");
        assertEquals(2, data.getJSONObject("session").getInt("generation"));
        // The spent refresh token, a logout, then the logged-out token.
        out = run(stage, request("r2", "refresh", "{\"refresh_token\":\"" + session.getString("refresh_token") + "\"}", null)
                + request("l", "logout", "{}", data.getString("access_token"))
                + request("l2", "consent_status", "{}", data.getString("access_token"))
                + request("u", "no_such_operation", "{}", null), "\"requestId\":\"u\"");
        assertEquals("account_http_401", answer(out, "r2").getString("error"));
        assertTrue(out, answer(out, "l").getBoolean("ok"));
        assertEquals("account_http_401", answer(out, "l2").getString("error"));
        assertEquals("not_found", answer(out, "u").getString("error"));
        // Both are answered within one settle, so plain stage.run is enough: a string body gives
        // account_fields_invalid, and an unknown method gives account_operation_unsupported.
        out = stage.run(invoke("b", "account.request", "{\"operation\":\"logout\",\"body\":\"x\"}")
                + invoke("n", "account.no_such_method", "{}"));
        assertEquals("account_fields_invalid", answer(out, "b").getString("error"));
        assertEquals("account_operation_unsupported", answer(out, "n").getString("error"));
    }

    /**
     * Checks that saving the consent screen records the documents on the server, and that the
     * real-name form, held back for one ID number, verifies with another.
     */
    @Test
    public void consentAndRealNameScreensChangeTheServersRecords() throws Exception {
        Stage stage = consented();
        String token = register(stage, "13800138003", "secret-pass-3").getString("access_token");
        // Replacing TARGET's only closing brace adds the signed-in accessToken that the consent
        // and compliance screens need.
        String target = TARGET.replace("}", ",\"accessToken\":\"" + token + "\"}");
        String out = stage.run(invoke("k", "account.present_consent", target));
        assertTrue(out, out.contains("screen: 协议确认 | 同意隐私政策 | 隐私政策 2026.1 | 同意用户协议 | 用户协议 2026.1 |"));
        out = run(stage, "tap 保存选择", "\"requestId\":\"k\"");
        // The second document in the saved answer must be accepted.
        assertTrue(out, answer(out, "k").getJSONObject("result").getJSONArray("documents").getJSONObject(1).getBoolean("accepted"));
        // The first ID number leaves the form open with its processing-or-review message. Retyping
        // the field and submitting again therefore answers the same request "m".
        out = stage.run(invoke("m", "account.present_compliance", target) + "type 姓名 张三\ntype 身份证号码 110105194912310021\ntap 提交认证");
        assertTrue(out, out.contains("认证正在处理或资料需要核查"));
        out = run(stage, "type 身份证号码 11010519491231002x\ntap 提交认证", "\"requestId\":\"m\"");
        assertEquals("verified", answer(out, "m").getJSONObject("result").getString("game_authentication_state"));
    }
}
