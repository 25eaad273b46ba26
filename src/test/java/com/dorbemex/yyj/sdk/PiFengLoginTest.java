/*
 * Drives the PiFeng Unity host activity under Robolectric through Stage scripts whose lines call
 * bridge methods, tap or type into views by their text, or press back, then checks the returned
 * transcript for Unity callback messages and on-screen texts. Failures shown only in dialogs are
 * found by prompted, which reads the text views of every dialog shown. SdkCore calls that answer
 * asynchronously go through await, which pumps the main looper with settle until a callback fills
 * the result. SdkCore and ChannelDispatcher are reached as shared singletons, so login state and
 * the API base URL carry from one step of a test to the next.
 */
package com.dorbemex.yyj.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallerio.yyj.game.Stage;
import com.weldatra.sdk.channel.ChannelDispatcher;
import com.weldatra.sdk.cp.Callback;
import com.weldatra.sdk.cp.LoginInfo;
import com.weldatra.sdk.cp.RoleInfo;
import com.weldatra.sdk.cp.SdkCore;
import com.weldatra.sdk.net.ApiClient;
import com.weldatra.sdk.net.SdkApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/** PiFeng program: start, privacy, login screens, anti-addiction, role, logout, exit, SdkCore calls. */
@RunWith(RobolectricTestRunner.class)
public class PiFengLoginTest {
    /**
     * The real-name form script that register and the guest logins append, because a new account
     * is asked for a real name before login completes; its ID number differs from the refused one
     * in the last character only.
     */
    static final String REAL_NAME = "type 真实姓名 张三\ntype 身份证号 11010519491231002X\ntap 立即认证\n";

    /**
     * Opens login, accepts the agreement, switches to registration, fills account and matching
     * passwords, then completes the real-name form; the whole transcript is returned so callers
     * can look for OnLoginSuccess.
     */
    static String register(Stage stage, String account) {
        return stage.run("call sdkLogin\ntap 同意协议\ntap 去注册>\ntype 账号（3-50位） " + account
                + "\ntype 密码（至少6位） secret1\ntype 确认密码 secret1\ntap 注册并登录\n" + REAL_NAME);
    }

    @Test
    public void startPrivacyLoginRoleLogoutExit() {
        Stage stage = Stage.open(PiFengUnityActivity.class);
        assertTrue(stage.run("call sdkInit").contains("unity: PiFengSDKBridge.OnInitSuccess()"));
        String out = stage.run("call sdkShowPrivacyDialog");
        assertTrue(out, out.contains("《用户协议》《隐私协议》《第三方SDK目录》") && out.contains("同意并继续"));
        assertTrue(stage.run("tap 同意并继续").contains("OnPrivacyAgree()"));
        // A second request for the privacy dialog answers with the agree message at once instead
        // of showing the dialog again.
        assertTrue("agreement is remembered", stage.run("call sdkShowPrivacyDialog").contains("OnPrivacyAgree()"));

        // The unknown account is refused in a prompt dialog rather than in the transcript, hence
        // the check through prompted.
        stage.run("call sdkLogin\ntap 同意协议\ntype 账号/手机号/邮箱 nobody\ntype 密码 secret1\ntap 登录");
        assertTrue(prompted("账号或密码错误"));
        out = stage.run("tap 去注册>\ntype 账号（3-50位） player01\ntype 密码（至少6位） secret1\n"
                + "type 确认密码 secret1\ntap 注册并登录");
        assertTrue("the server asks for a real name", out.contains("[真实姓名] | [身份证号] | 立即认证"));
        stage.run("type 真实姓名 张三\ntype 身份证号 110105194912310021\ntap 立即认证");
        assertTrue("a wrong check digit is refused", prompted("身份证号码校验失败"));
        out = stage.run(REAL_NAME);
        assertTrue(out, out.contains("OnRealNameAuth(2|)"));
        assertTrue(out, Pattern.compile("OnLoginSuccess\\(\\d+\\|\\w{32}\\|2\\|\\|\\)").matcher(out).find());
        assertTrue(stage.run("call sdkIsLogin").contains("returned: true"));

        // The arguments are passed in order to the role upload; the role name is then read back
        // from the SdkCore singleton.
        assertTrue(stage.run("call sdkUploadRole s1 一服 勇者 r100 12 3000").contains("OnUploadRoleSuccess()"));
        assertEquals("勇者", SdkCore.get().getRole().getRoleName());
        assertTrue(stage.run("call sdkRealNameAuth").contains("OnRealNameAuth(2|)"));
        // The transcript echoes each script line with "> ", so the logout message, the echoed
        // check and its result appear in sequence.
        assertTrue(stage.run("call sdkLogout\ncall sdkIsLogin").contains("OnLogoutSuccess()\n> call sdkIsLogin\nreturned: false"));

        // Only the password is typed: the form already holds the account just used, and a verified
        // account skips the real-name form.
        out = stage.run("call sdkLogin\ntype 密码 secret1\ntap 登录");
        assertTrue("verified account logs in at once: " + out, out.contains("OnLoginSuccess(") && out.contains("|1||)"));
        stage.run("call sdkExit");
        assertTrue(stage.activity().isFinishing());
    }

    @Test
    public void privacyRefusedOrUnreachable() {
        Stage stage = Stage.open(PiFengUnityActivity.class);
        // The base URL lives on the shared channel config, so pointing it at an address that fails
        // makes the agreement load fail, and restoring it is what lets the retry succeed.
        ChannelDispatcher.get().getChannelConfig().setApiBaseUrl("http://127.0.0.1:9/api");
        String out = stage.run("call sdkShowPrivacyDialog");
        assertTrue(out, out.contains("用户协议加载失败") && out.contains("重试"));
        ChannelDispatcher.get().getChannelConfig().setApiBaseUrl("http://127.0.0.1:18701/api");
        assertTrue(stage.run("tap 重试").contains("同意并继续"));
        stage.run("tap 不同意并退出");
        assertTrue(stage.activity().isFinishing());
    }

    @Test
    public void phoneGuestForgotHistoryAndClose() {
        Stage stage = Stage.open(PiFengUnityActivity.class);
        // The verification code only appears in the transcript after sending, so code reads it
        // from this output.
        String out = stage.run("call sdkLogin\ntap 同意协议\ntap 去注册>\ntap 使用手机号注册\ntype 手机号 13800138000\ntap 发送验证码");
        out = stage.run("type 短信验证码 " + code(out) + "\ntype 密码（至少6位） phone01\ntype 确认密码 phone01\ntap 注册并登录\n" + REAL_NAME);
        assertTrue(out, out.contains("OnLoginSuccess("));
        stage.run("call sdkLogout");

        out = stage.run("call sdkLogin\ntap 手机号登录\ntype 手机号 13800138000\ntap 发送验证码");
        stage.run("type 短信验证码 000000\ntap 登录");
        assertTrue(prompted("验证码错误"));
        out = stage.run("type 短信验证码 " + code(out) + "\ntap 登录");
        assertTrue("the same phone account, verified: " + out, out.contains("|1||)"));
        stage.run("call sdkLogout");

        out = stage.run("call sdkLogin\ntap 忘记密码?\ntype 已绑定的手机号 13800138000\ntap 发送验证码");
        out = stage.run("type 短信验证码 " + code(out) + "\ntap 验证账号");
        assertTrue(out, out.contains("13800138000"));
        stage.run("type 新密码（至少6位） newpass1\ntype 确认新密码 newpass1\ntap 重置密码");
        assertTrue(prompted("密码已重置，请登录"));
        // Remember-password is tapped before logging in so that the next login screen shows the
        // password filled in, as checked below.
        out = stage.run("tap 记住密码\ntype 账号/手机号/邮箱 13800138000\ntype 密码 newpass1\ntap 登录");
        assertTrue(out, out.contains("OnLoginSuccess("));
        stage.run("call sdkLogout");
        out = stage.run("call sdkLogin");
        assertTrue("account and password remembered: " + out, out.contains("13800138000 | 账号记录 | 清空账号 | newpass1"));
        assertFalse("the remembered password is kept encrypted",
                stage.activity().getSharedPreferences("weldatra_account", 0).getAll().toString().contains("newpass1"));
        // Clearing the field and opening the history lists the account, and tapping it refills the
        // form for the guest steps.
        out = stage.run("tap 清空账号\ntap 账号记录");
        assertTrue(out, out.contains("13800138000 | 清除账号记录"));
        stage.run("tap 13800138000");

        out = stage.run("tap 游客登录\n" + REAL_NAME);
        assertTrue(out, out.contains("OnLoginSuccess("));
        String guest = SdkCore.get().getLoginInfo().getUserId();
        stage.run("call sdkLogout");
        // The second guest login needs no real-name form and must yield the same user id.
        out = stage.run("call sdkLogin\ntap 游客登录");
        assertEquals("the same guest account again", guest, SdkCore.get().getLoginInfo().getUserId());
        stage.run("call sdkLogout\ncall sdkLogin");
        // Backing out of the login screen is reported to Unity as a failed login.
        assertTrue(stage.run("back").contains("OnLoginFail()"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sdkCoreCalls() {
        Stage stage = Stage.open(PiFengUnityActivity.class);
        SdkCore core = SdkCore.get();
        // await returns failure messages as strings and successful data as objects, so one
        // assertEquals covers both outcomes.
        assertEquals("未登录", await(core::getBanStatus));
        assertEquals("0", ((Map<String, String>) await(core::forceUpdate)).get("is_update"));
        assertEquals("隐私协议", ((Map<String, String>) await(cb -> core.getProtocol("privacy", cb))).get("title"));
        assertEquals("协议不存在", await(cb -> core.getProtocol("nope", cb)));

        LoginInfo phone = (LoginInfo) await(cb -> core.oneClickLogin("13900139000", cb));
        assertEquals("13900139000", phone.getUsername());
        assertTrue(core.isLogin());
        assertEquals("一键登录校验失败", await(cb -> core.oneClickLogin("bad-token", cb)));
        // plain turns a no-data Callback into a DataCallback whose success yields "ok".
        assertEquals("ok", await(cb -> core.equipmentLogin("device-1", plain(cb))));
        assertEquals("0", ((Map<String, String>) await(core::getBanStatus)).get("is_ban"));
        assertEquals("100", ((Map<String, String>) await(core::getUserDiscount)).get("discount"));
        RoleInfo role = new RoleInfo();
        role.setServerId("s1");
        role.setRoleId("r1");
        role.setRoleName("新角色");
        core.roleCreate(role);
        // The script calls the static method by its full name; key=value arguments are sent as a
        // JSON object, as the event line shows.
        String out = stage.run("call com.weldatra.sdk.cp.SdkCore.submitEvent level_up level=12");
        assertTrue("the event's parameters are sent: " + out, out.contains("event: level_up {\"level\":\"12\"}"));
        assertEquals("a created role earns the role discount", "98",
                ((Map<String, String>) await(core::getUserDiscount)).get("discount"));
        // Unsubscribing logs the user out, so the following device login fails with the
        // not-logged-in message.
        assertEquals("ok", await(cb -> core.unsubscribe("不玩了", plain(cb))));
        assertFalse(core.isLogin());
        assertEquals("未登录", await(cb -> core.equipmentLogin("device-1", plain(cb))));

        out = register(stage, "switcher");
        assertTrue(out, out.contains("OnLoginSuccess("));
        // The account is deleted through SdkApi directly, bypassing SdkCore, which still counts as
        // logged in; the next device login gets the server's refusal.
        await(cb -> SdkApi.deleteAccount(new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String body) {
                cb.onSuccess(body);
            }

            @Override
            public void onFailure(String error) {
                cb.onFailure(error);
            }
        }));
        assertEquals("an account deleted elsewhere", "请先登录", await(cb -> core.equipmentLogin("device-2", plain(cb))));
        stage.run("call sdkLogout");
        // Registering the same name again succeeds only because the earlier account was deleted.
        assertTrue(register(stage, "switcher").contains("OnLoginSuccess("));
        // switchAccount logs out and reopens login, so the next run's transcript holds the logout
        // message and the account history.
        core.switchAccount();
        out = stage.run("call sdkIsLogin");
        assertTrue(out, out.contains("OnLogoutSuccess()") && out.contains("returned: false")
                && out.contains("switcher | 账号记录"));
    }

    @Test
    public void aScreenLeftWhileItsDataLoadsShowsNoDialog() {
        // Starts the privacy and login screens without waiting, then finishes the activity while
        // their data loads; 30 settle rounds give the pending requests time to answer.
        Stage stage = Stage.open(PiFengUnityActivity.class);
        stage.run("call sdkInit");
        PiFengUnityActivity host = (PiFengUnityActivity) stage.activity();
        host.sdkShowPrivacyDialog();
        host.sdkLogin();
        host.finish();
        for (int i = 0; i < 30; i++) settle();
        String out = stage.run("call sdkIsLogin");
        assertTrue("the login reports its failure: " + out, out.contains("OnLoginFail()"));
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    // The code the stand-in's "SMS" carried.
    static String code(String out) {
        // Takes the six digits after the SMS marker and fails the test if none are present.
        Matcher m = Pattern.compile("sms: \\d+ 验证码 (\\d{6})").matcher(out);
        assertTrue(out, m.find());
        return m.group(1);
    }

    /** Whether an SDK prompt or dialog showed this text. */
    static boolean prompted(String text) {
        // Every dialog shown so far counts, not only the one on screen, and a match must equal a
        // whole TextView's text.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            List<String> texts = new ArrayList<>();
            collect(dialog.getWindow().getDecorView(), texts);
            if (texts.contains(text)) return true;
        }
        return false;
    }

    /**
     * Walks the view tree depth-first, collecting the text of every TextView, including those
     * nested in groups.
     */
    private static void collect(View view, List<String> into) {
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
        }
    }

    /**
     * Lets await accept method references and lambdas that start an SdkCore call with a
     * DataCallback.
     */
    interface Call {
        @SuppressWarnings("rawtypes")
        void start(Callback.DataCallback callback);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    static Callback plain(Callback.DataCallback callback) {
        return new Callback() {
            @Override
            public void onSuccess() {
                callback.onSuccess("ok");
            }

            @Override
            public void onFailure(String message) {
                callback.onFailure(message);
            }
        };
    }

    /** Runs an SdkCore call; returns its data, or its failure message. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object await(Call call) {
        // A one-element array lets the anonymous callback store the answer; null means no answer
        // yet, so a success carrying null data looks unanswered.
        Object[] result = new Object[1];
        call.start(new Callback.DataCallback<Object>() {
            @Override
            public void onSuccess(Object data) {
                result[0] = data;
            }

            @Override
            public void onFailure(String message) {
                result[0] = message;
            }
        });
        // Up to 200 rounds of 100 ms looper time each; if no callback arrives, null is returned.
        for (int i = 0; i < 200 && result[0] == null; i++) settle();
        return result[0];
    }

    static void settle() {
        // Runs main-looper tasks due within 100 ms; the real sleep gives background request
        // threads time to post their results to the looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            Thread.sleep(20);
        } catch (InterruptedException ignored) {
        }
    }
}
