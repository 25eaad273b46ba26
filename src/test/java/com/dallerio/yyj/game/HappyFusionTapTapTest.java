/*
 * Exercises TapTap sign-in on HappyFusionActivity with the helpers of HappyFusionAccountTest. The
 * TapTap player and outcome are chosen through app metadata, set by Stage.meta before the TapTap
 * step. lifecycle reads the newest OnNativeTapLifecycle snapshot from the output, and tapLogin
 * signs a given player in and returns Unity's result. The tests cover a cancelled then successful
 * sign-in, snapshots on sign-in, pause, resume and replacement, logout at the server and TapTap,
 * and binding from the account panel.
 */
package com.dallerio.yyj.game;

import static com.dallerio.yyj.game.HappyFusionAccountTest.TARGET;
import static com.dallerio.yyj.game.HappyFusionAccountTest.answer;
import static com.dallerio.yyj.game.HappyFusionAccountTest.consented;
import static com.dallerio.yyj.game.HappyFusionAccountTest.invoke;
import static com.dallerio.yyj.game.HappyFusionAccountTest.register;
import static com.dallerio.yyj.game.HappyFusionAccountTest.request;
import static com.dallerio.yyj.game.HappyFusionAccountTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowInstrumentation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** TapTap on the Happy fusion host: sign-in, its lifecycle events, logout and binding. */
@RunWith(RobolectricTestRunner.class)
public class HappyFusionTapTapTest {
    /**
     * Prefix of the callback line that carries each lifecycle snapshot to Unity.
     */
    private static final String LIFECYCLE = "unity: PiFengSDKBridge.OnNativeTapLifecycle(";

    /** The last lifecycle snapshot Unity got. */
    private static JSONObject lifecycle(String out) throws Exception {
        // lastIndexOf picks the newest snapshot; parsing runs from the brace after the prefix to
        // the line's closing ")\n".
        int start = out.lastIndexOf(LIFECYCLE);
        assertTrue(out, start >= 0);
        start += LIFECYCLE.length();
        return new JSONObject(out.substring(start, out.indexOf(")\n", start)));
    }

    /** Signs the stand-in TapTap player in from the login screen; returns Unity's session. */
    private static JSONObject tapLogin(Stage stage, String player) throws Exception {
        // Set before the tap, so the TapTap step signs in this player.
        Stage.meta("taptap.standin.player", player);
        String out = run(stage, invoke("t", "account.present_login", TARGET) + "tap 已阅读并同意\ntap TapTap",
                "\"requestId\":\"t\"");
        assertTrue(out, answer(out, "t").getBoolean("ok"));
        return answer(out, "t").getJSONObject("result");
    }

    /**
     * Checks a cancelled TapTap sign-in, then one that passes the server and sends a lifecycle
     * snapshot, and finally the remembered sign-in it leaves behind.
     */
    @Test
    public void tapTapButtonSignsInThroughServerAndCompliance() throws Exception {
        Stage stage = consented();
        Stage.meta("taptap.standin.login", "cancel");
        String out = stage.run(invoke("t", "account.present_login", TARGET) + "tap 已阅读并同意\ntap TapTap");
        // A cancelled TapTap sign-in leaves the screen open with the login's failure message.
        assertTrue(out, out.contains("| 登录 | 账号服务暂不可用，请稍后重试 |"));
        // With the cancel outcome set, request "t" must still be unanswered.
        assertFalse(out, out.contains("\"requestId\":\"t\",\"providerKey\":\"native_account_cn\",\"ok\""));
        // An empty value removes the outcome, so the next TapTap tap on the still-open screen
        // answers the same request "t".
        Stage.meta("taptap.standin.login", "");
        Stage.meta("taptap.standin.player", "tap-login");
        out = run(stage, "tap TapTap", "\"requestId\":\"t\"");
        JSONObject session = answer(out, "t").getJSONObject("result");
        assertEquals("taptap", session.getJSONObject("session").getString("authentication_provider"));
        // The sign-in also sends a lifecycle snapshot with code 500.
        assertEquals(500, lifecycle(out).getInt("code"));
        // The remembered sign-in afterwards returns the same player account.
        out = run(stage, invoke("a", "account.present_login", TARGET) + "tap 登录", "\"requestId\":\"a\"");
        assertEquals(session.getJSONObject("session").getString("player_account_id"),
                answer(out, "a").getJSONObject("result").getJSONObject("session").getString("player_account_id"));
    }

    /**
     * Checks the snapshots Unity gets on sign-in, pause and resume, and when a new sign-in
     * replaces the session.
     */
    @Test
    public void lifecycleSnapshotsReachUnityOnLoginPauseAndResume() throws Exception {
        Stage stage = consented();
        tapLogin(stage, "tap-lifecycle");
        String out = stage.run("call nativeTapLifecycle");
        // The method's return is printed as "returned: JSON"; the ten characters of that prefix
        // are skipped before parsing.
        JSONObject signedIn = new JSONObject(out.substring(out.indexOf("returned: ") + 10).trim());
        assertEquals(500, signedIn.getInt("code"));
        assertTrue(signedIn.getBoolean("localAllowed"));
        // Pausing sends a snapshot with code 0 that no longer allows local play. Resuming brings
        // back code 500, with a sequence more than one past the sign-in snapshot's.
        ShadowInstrumentation.getInstrumentation().callActivityOnPause(stage.activity());
        out = stage.run("call isNativeFusionAccountMode");
        assertEquals(0, lifecycle(out).getInt("code"));
        assertFalse(lifecycle(out).getBoolean("localAllowed"));
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(stage.activity());
        out = stage.run("call isNativeFusionAccountMode");
        assertEquals(500, lifecycle(out).getInt("code"));
        assertTrue(lifecycle(out).getLong("sequence") > signedIn.getLong("sequence") + 1);
        // A new sign-in ends the permission of the session it replaces at once.
        Stage.meta("taptap.standin.login", "cancel");
        // A remembered sign-in tap while TapTap is set to cancel. The output is cut just after the
        // line carrying authorizationPending true, so the snapshot read is the latest one sent up
        // to that line, and it must already deny local play.
        out = stage.run(invoke("n", "account.present_login", TARGET) + "tap 登录");
        int pending = out.indexOf("\"authorizationPending\":true");
        assertTrue(out, pending > 0);
        assertFalse(out, lifecycle(out.substring(0, out.indexOf(")\n", pending) + 2)).getBoolean("localAllowed"));
    }

    /**
     * Logs a TapTap session out through account.request and checks the logout lines of both the
     * server and TapTap.
     */
    @Test
    public void loggingOutATapTapSessionRevokesItAtServerAndTapTap() throws Exception {
        Stage stage = consented();
        JSONObject session = tapLogin(stage, "tap-logout");
        // run waits for the TapTap logout line, so the server's answer and the revocation are both
        // in the output.
        String out = run(stage, request("o", "logout", "{}", session.getString("access_token")), "taptap-standin: logout");
        assertTrue(out, answer(out, "o").getBoolean("ok"));
        assertTrue(out, out.contains("standin: session " + session.getJSONObject("session").getString("id") + " revoked"));
    }

    /**
     * Binds TapTap to a first registered account through the account panel. A second account
     * taking the same path is offered to link the existing game account and is refused.
     */
    @Test
    public void bindingFromTheAccountPanelAndTheServersRefusals() throws Exception {
        Stage stage = consented();
        register(stage, "13900139001", "secret-pass-9");
        Stage.meta("taptap.standin.player", "tap-bind");
        // The taps from opening the account centre to confirming the bind, reused for both
        // accounts.
        String panel = "tap 打开账号中心\ntap 个人信息\ntap Account links\ntap Other account and security settings\n"
                + "tap 绑定\ntap 继续绑定";
        String out = run(stage, panel, "screen: 绑定TapTap | ");
        assertTrue(out, out.contains("screen: 绑定TapTap | 绑定成功。下次可用TapTap登录，继续当前角色。 | 确定"));
        // Another account cannot take that TapTap identity, nor link it, as its account is in use.
        stage.run("tap 确定");
        register(stage, "13900139002", "secret-pass-9");
        // The second account is led to the screen for linking an existing game account instead of
        // a direct bind.
        out = run(stage, panel, "screen: 关联已有游戏账号");
        out = run(stage, "tap 检查并关联当前账号", "screen: 绑定TapTap | ");
        assertTrue(out, out.contains("此TapTap账号已有实名或游戏记录，不能覆盖。"));
    }
}
