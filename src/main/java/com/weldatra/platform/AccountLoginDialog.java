/*
 * Builds a chain of dialogs in code for account login, account and phone registration, phone-code
 * login, password recovery and guest login, all reached from one static entry point. show fetches
 * a server config and stores it in the shared static lastConfig. It then opens the account login
 * window on the main thread; the other screens read lastConfig to decide which entries to offer
 * and return to the login window when left or cancelled. Each network reply is handed to the
 * dialog's view thread before any widget is touched, and a successful login passes a LoginInfo to
 * the caller's LoginCallback. Account history, the remember and agreement flags, the last phone
 * number and the guest credentials persist in one private SharedPreferences file, and the
 * remembered password is stored encrypted under an Android keystore AES key.
 */
package com.weldatra.platform;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.weldatra.sdk.channel.ChannelDispatcher;
import com.weldatra.sdk.channel.LoginCallback;
import com.weldatra.sdk.cp.LoginInfo;
import com.weldatra.sdk.net.ApiClient;
import com.weldatra.sdk.net.SdkApi;
import com.weldatra.sdk.ui.SdkPrompt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Holds only static members, and the private constructor keeps it from being created, so all state
 * between screens passes through parameters, the preferences file or the static lastConfig.
 */
final class AccountLoginDialog {
    private static final String TAG = "WeldaTraLogin";
    /**
     * Name of the private preferences file that every screen opens. The keys declared below, plus
     * the literal keys phone, guest_account and guest_password used inline, all live in this one
     * file.
     */
    private static final String PREFERENCES = "weldatra_account";
    /**
     * Holds the last account that logged in successfully, written by saveAccount and used to
     * prefill the login field.
     */
    private static final String KEY_USERNAME = "username";
    /**
     * Holds a JSON array of recent accounts, newest first and capped at five by saveAccount.
     */
    private static final String KEY_ACCOUNTS = "account_history";
    private static final String KEY_REMEMBER_PASSWORD = "remember_password";
    /**
     * The remembered password applies only to this account; the password is restored only while
     * the username field matches it.
     */
    private static final String KEY_REMEMBERED_ACCOUNT = "remembered_account";
    /**
     * Holds the base64 output of seal rather than the password itself; saveRememberedPassword
     * writes it only when sealing produced a non-empty result.
     */
    private static final String KEY_REMEMBERED_PASSWORD = "remembered_password";
    /**
     * Alias of the keystore AES key that seal creates the first time it is needed and unseal later
     * looks up.
     */
    private static final String PASSWORD_KEY_ALIAS = "weldatra_remembered_password";
    private static final String KEY_AGREEMENT_ACCEPTED = "agreement_accepted";
    /**
     * Shared accent colour for links, the countdown button and the agreement links.
     */
    private static final int SDK_BLUE = Color.rgb(0, 115, 255);
    /**
     * Shared by every screen, so the register, phone and recovery screens follow the switches from
     * the most recent show call. It starts as the defaults, so those screens still have a config
     * before any fetch has answered.
     */
    private static LoginUiConfig lastConfig = LoginUiConfig.defaults();

    private AccountLoginDialog() {
    }

    /**
     * A null or finishing activity fails at once through the callback. Otherwise the login window
     * appears only after the config request answers, with the parsed switches on success or the
     * defaults on failure. The callback must be non-null, because it is called on every path.
     */
    static void show(final Activity activity, final LoginCallback callback) {
        if (activity == null || activity.isFinishing()) {
            callback.onFailure("登录界面不可用");
            return;
        }
        // With no channel config the request is sent with an empty game id rather than being
        // skipped.
        String gameId = ChannelDispatcher.get().getChannelConfig() != null
                ? ChannelDispatcher.get().getChannelConfig().getGameId() : "";
        SdkApi.getConfig(gameId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(String body) {
                // fromResponse never throws; a malformed or partial body yields defaults for the
                // missing switches, so the login window always opens.
                final LoginUiConfig config = LoginUiConfig.fromResponse(body);
                lastConfig = config;
                // The window is built inside a Runnable posted to the main looper, so all view
                // creation happens on the UI thread whichever thread delivers the reply.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showAccountLogin(activity, callback, config);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                // On failure the defaults enable guest login, account registration and phone
                // registration, and disable email registration.
                final LoginUiConfig config = LoginUiConfig.defaults();
                lastConfig = config;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showAccountLogin(activity, callback, config);
                    }
                });
            }
        });
    }

    /**
     * Used when another screen returns to login; it reuses lastConfig instead of fetching the
     * config again.
     */
    private static void showAccountLogin(final Activity activity, final LoginCallback callback) {
        showAccountLogin(activity, callback, lastConfig);
    }

    /**
     * Builds the main login card (account and password rows, remember and agreement toggles,
     * register and forgot links, login and phone-login buttons) and an optional guest row below
     * it. Every click handler is wired here, so all state is captured in local arrays and final
     * fields.
     */
    private static void showAccountLogin(final Activity activity, final LoginCallback callback, final LoginUiConfig config) {
        // The config request may land after the activity has gone; no window can be shown then.
        if (activity.isFinishing() || activity.isDestroyed()) {
            callback.onFailure("登录界面不可用");
            return;
        }
        // The same preferences instance is passed to the listeners, to submitAccount and to the
        // history popup, so they all read and write one store.
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        // The dialog is created before the listeners so the navigation handlers can capture and
        // dismiss it.
        final Dialog dialog = baseDialog(activity);
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(activity, 20), dp(activity, 14), dp(activity, 20), dp(activity, 16));
        card.setBackgroundResource(R.drawable.mch_cricle_10dp_bg_white);

        FrameLayout accountWrap = inputRow(activity, R.drawable.mch_account_sign, "账号/手机号/邮箱", false);
        // inputRow stores its EditText as the row's tag, and this cast depends on that.
        final EditText username = (EditText) accountWrap.getTag();
        // Prefills the account from the last successful login, or leaves it empty the first time.
        username.setText(preferences.getString(KEY_USERNAME, ""));
        // Widens the right padding beyond styleInput's 10dp default to make room for the icons
        // added at the end of the row.
        username.setPadding(dp(activity, 10), 0, dp(activity, 58), 0);
        ImageButton accountDrop = iconButton(activity, R.drawable.mch_account_down, "账号记录");
        addEnd(accountWrap, accountDrop, 0, 0);
        ImageButton accountClear = iconButton(activity, R.drawable.mch_circle_clear, "清空账号");
        // The clear button sits 34dp in from the end, beside the drop-down arrow that occupies the
        // very end.
        addEnd(accountWrap, accountClear, dp(activity, 34), 0);
        card.addView(accountWrap, matchWidth(dp(activity, 36)));
        card.addView(divider(activity), matchWidth(dp(activity, 1)));

        LinearLayout.LayoutParams passwordParams = matchWidth(dp(activity, 36));
        passwordParams.topMargin = dp(activity, 10);
        FrameLayout passwordWrap = inputRow(activity, R.drawable.mch_pwd_sign, "密码", true);
        final EditText password = (EditText) passwordWrap.getTag();
        // Right padding of 40dp leaves room for the 38dp eye toggle at the end of the row.
        password.setPadding(dp(activity, 10), 0, dp(activity, 40), 0);
        final ImageButton eyeToggle = iconButton(activity, R.drawable.mch_eye_close, "显示密码");
        addEnd(passwordWrap, eyeToggle, 0, 0);
        card.addView(passwordWrap, passwordParams);
        card.addView(divider(activity), matchWidth(dp(activity, 1)));

        boolean rememberPassword = preferences.getBoolean(KEY_REMEMBER_PASSWORD, false);
        String rememberedAccount = preferences.getString(KEY_REMEMBERED_ACCOUNT, "");
        // unseal returns an empty string for any failure, such as a missing value, a missing
        // keystore key or a failed tag check, so this never throws.
        String rememberedPassword = unseal(preferences.getString(KEY_REMEMBERED_PASSWORD, ""));
        // Restores the password only when remembering is on and the remembered account equals the
        // trimmed prefilled username. For example, if both are alice, the saved password is filled
        // and the cursor moved to its end; if the prefill is bob, the field stays empty.
        if (rememberPassword && rememberedAccount.equals(username.getText().toString().trim())) {
            password.setText(rememberedPassword);
            password.setSelection(password.length());
        }

        LinearLayout rememberRow = new LinearLayout(activity);
        rememberRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        final ImageView remember = new ImageView(activity);
        remember.setContentDescription("记住密码");
        remember.setImageResource(rememberPassword ? R.drawable.mch_register_selected : R.drawable.mch_register_unselected);
        rememberRow.addView(remember, fixed(dp(activity, 18), dp(activity, 18)));
        TextView rememberText = text(activity, "记住密码", 12, Color.rgb(51, 51, 51));
        LinearLayout.LayoutParams rememberTextParams = wrap();
        rememberTextParams.leftMargin = dp(activity, 7);
        rememberRow.addView(rememberText, rememberTextParams);
        LinearLayout.LayoutParams rememberParams = matchWidth(dp(activity, 24));
        rememberParams.topMargin = dp(activity, 6);
        card.addView(rememberRow, rememberParams);

        // A one-element array, because anonymous listeners can only capture final locals. The
        // login click reads its current value and passes it to submitAccount.
        final boolean[] rememberChecked = new boolean[]{rememberPassword};
        View.OnClickListener rememberClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is saved at once, but a password is stored only after a later
                // successful login, through saveRememberedPassword.
                rememberChecked[0] = !rememberChecked[0];
                remember.setImageResource(rememberChecked[0] ? R.drawable.mch_register_selected : R.drawable.mch_register_unselected);
                SharedPreferences.Editor editor = preferences.edit().putBoolean(KEY_REMEMBER_PASSWORD, rememberChecked[0]);
                // Unchecking also drops the stored account and encrypted password, so nothing is
                // refilled after that.
                if (!rememberChecked[0]) {
                    editor.remove(KEY_REMEMBERED_ACCOUNT).remove(KEY_REMEMBERED_PASSWORD);
                }
                editor.apply();
            }
        };
        remember.setOnClickListener(rememberClick);
        rememberText.setOnClickListener(rememberClick);
        // The icon, the label and the row all share one listener, so a tap anywhere on the row
        // toggles the flag.
        rememberRow.setOnClickListener(rememberClick);

        // Keeps the password field in step with the remembered account while the username is
        // edited by typing, by the clear button or by picking from the history popup.
        username.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With remembering off, edits to the username never touch the password field.
                if (!rememberChecked[0]) {
                    return;
                }
                // Reads preferences on every change rather than caching, so it follows the
                // remembered pair written by the latest successful login.
                String remembered = preferences.getString(KEY_REMEMBERED_ACCOUNT, "");
                String savedPassword = unseal(preferences.getString(KEY_REMEMBERED_PASSWORD, ""));
                String currentAccount = s.toString().trim();
                // Same account with an empty password field gets the saved password back. A
                // different account whose password field still holds exactly the saved password
                // has it cleared, so it is not sent for another account. For example, with
                // alice/pw remembered, typing alicex clears the field and deleting back to alice
                // refills it.
                if (remembered.equals(currentAccount)) {
                    if (password.length() == 0 && !TextUtils.isEmpty(savedPassword)) {
                        password.setText(savedPassword);
                        password.setSelection(password.length());
                    }
                } else if (savedPassword.equals(password.getText().toString())) {
                    password.setText("");
                }
            }
        });

        LinearLayout linksRow = new LinearLayout(activity);
        linksRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView noAccount = text(activity, "没有账号？", 12, Color.rgb(90, 90, 95));
        TextView registerLink = text(activity, "去注册>", 12, SDK_BLUE);
        TextView forgotLink = text(activity, "忘记密码?", 12, SDK_BLUE);
        // The register entry appears if any of the account, phone or email switches is on, as
        // computed by canRegister.
        if (config.canRegister()) {
            linksRow.addView(noAccount);
            linksRow.addView(registerLink);
        }
        // A zero-width spacer with weight 1 pushes the forgot link to the far end whether or not
        // the register links were added.
        linksRow.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
        linksRow.addView(forgotLink);
        LinearLayout.LayoutParams linksParams = matchWidth(dp(activity, 24));
        linksParams.topMargin = dp(activity, 6);
        card.addView(linksRow, linksParams);

        LinearLayout buttonsRow = new LinearLayout(activity);
        buttonsRow.setGravity(Gravity.CENTER_VERTICAL);
        TextView login = primaryButton(activity, "登录");
        TextView phoneLogin = secondaryButton(activity, "手机号登录");
        // The phone-login button exists only when the phone switch is on. The two buttons then
        // split the row equally by weight, with a 12dp gap.
        if (config.phoneRegister) {
            buttonsRow.addView(login, new LinearLayout.LayoutParams(0, dp(activity, 33), 1));
            LinearLayout.LayoutParams phoneButtonParams = new LinearLayout.LayoutParams(0, dp(activity, 33), 1);
            phoneButtonParams.leftMargin = dp(activity, 12);
            buttonsRow.addView(phoneLogin, phoneButtonParams);
        } else {
            // Without the phone button, the login button takes the full row width.
            buttonsRow.addView(login, matchWidth(dp(activity, 33)));
        }
        card.addView(buttonsRow, matchWidth(dp(activity, 33)));

        LinearLayout agreementRow = new LinearLayout(activity);
        agreementRow.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        final ImageView agreementCheck = new ImageView(activity);
        agreementCheck.setImageResource(R.drawable.mch_register_unselected);
        agreementCheck.setContentDescription("同意协议");
        agreementRow.addView(agreementCheck, fixed(dp(activity, 18), dp(activity, 18)));
        TextView agreePrefix = text(activity, "登录即同意", 12, Color.rgb(51, 51, 51));
        LinearLayout.LayoutParams agreePrefixParams = wrap();
        agreePrefixParams.leftMargin = dp(activity, 7);
        agreementRow.addView(agreePrefix, agreePrefixParams);
        TextView userProtocol = text(activity, "《用户协议》", 12, SDK_BLUE);
        agreementRow.addView(userProtocol, wrap());
        TextView privacyProtocol = text(activity, "《隐私政策》", 12, SDK_BLUE);
        agreementRow.addView(privacyProtocol, wrap());
        LinearLayout.LayoutParams agreementParams = matchWidth(dp(activity, 22));
        agreementParams.topMargin = dp(activity, 13);
        card.addView(agreementRow, agreementParams);
        // The agreement choice persists across sessions, and both account login and guest login
        // refuse to proceed until it is set.
        final boolean[] agreementChecked = new boolean[]{preferences.getBoolean(KEY_AGREEMENT_ACCEPTED, false)};
        agreementCheck.setImageResource(agreementChecked[0] ? R.drawable.mch_register_selected : R.drawable.mch_register_unselected);
        View.OnClickListener agreementClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap flips the state, swaps the icon and saves the new value at once.
                agreementChecked[0] = !agreementChecked[0];
                agreementCheck.setImageResource(agreementChecked[0] ? R.drawable.mch_register_selected : R.drawable.mch_register_unselected);
                preferences.edit().putBoolean(KEY_AGREEMENT_ACCEPTED, agreementChecked[0]).apply();
            }
        };
        agreementCheck.setOnClickListener(agreementClick);
        // Only the check and its prefix text toggle agreement; the two protocol links open the
        // text instead.
        agreePrefix.setOnClickListener(agreementClick);

        eyeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Decides the state from the current transformation method, which styleInput set
                // to the password method, so the first tap reveals the text. The cursor is moved
                // back to the end because replacing the transformation method can move it.
                boolean concealed = password.getTransformationMethod() instanceof PasswordTransformationMethod;
                password.setTransformationMethod(concealed
                        ? HideReturnsTransformationMethod.getInstance()
                        : PasswordTransformationMethod.getInstance());
                eyeToggle.setImageResource(concealed ? R.drawable.mch_eye_open : R.drawable.mch_eye_close);
                eyeToggle.setContentDescription(concealed ? "隐藏密码" : "显示密码");
                password.setSelection(password.length());
            }
        });
        accountClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                username.setText("");
            }
        });
        accountDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The arrow button is the anchor, so the popup drops below the end of the account
                // row.
                showAccountHistory(activity, username, preferences, accountDrop);
            }
        });
        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each navigation link dismisses this dialog before building the next one. dismiss
                // does not fire the cancel listener, so onCancel is not reported while moving
                // between screens.
                dialog.dismiss();
                // The same callback is passed along, so a login finished on any later screen still
                // reaches the original caller.
                showRegisterChoice(activity, callback);
            }
        });
        forgotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showForgotPassword(activity, callback);
            }
        });
        phoneLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showPhoneLogin(activity, callback);
            }
        });
        userProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The type string selects which protocol text is requested; the link itself is the
                // view whose thread handles the reply.
                showProtocol(activity, userProtocol, "user", "用户协议");
            }
        });
        privacyProtocol.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProtocol(activity, privacyProtocol, "privacy", "隐私政策");
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is blocked with a toast until the agreement is accepted.
                if (!agreementChecked[0]) {
                    showToast(activity, "请先阅读并同意用户协议和隐私政策");
                    return;
                }
                // Passes the remember flag as it is at click time; it decides whether a successful
                // login stores or clears the encrypted password.
                submitAccount(activity, username, password, rememberChecked[0], preferences, callback, dialog);
            }
        });

        root.addView(card, matchWidth(ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout visitor = new LinearLayout(activity);
        visitor.setGravity(Gravity.CENTER);
        visitor.setBackgroundResource(R.drawable.mch_cricle_10dp_bg_white);
        ImageView visitorIcon = new ImageView(activity);
        visitorIcon.setImageResource(R.drawable.mch_yk);
        visitor.addView(visitorIcon, fixed(dp(activity, 27), dp(activity, 27)));
        TextView visitorText = link(activity, "游客登录", Gravity.CENTER_VERTICAL);
        LinearLayout.LayoutParams visitorTextParams = wrap();
        visitorTextParams.leftMargin = dp(activity, 7);
        visitor.addView(visitorText, visitorTextParams);
        LinearLayout.LayoutParams visitorParams = matchWidth(dp(activity, 50));
        visitorParams.topMargin = dp(activity, 10);
        // The guest row is always built but added only when the guest switch is on, so its
        // listeners exist even when it is not shown.
        if (config.guestLogin) {
            root.addView(visitor, visitorParams);
        }
        visitorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!agreementChecked[0]) {
                    showToast(activity, "请先阅读并同意用户协议和隐私政策");
                    return;
                }
                // Reuses the same dialog, so a successful guest login dismisses this window before
                // reporting success.
                submitGuest(activity, callback, dialog);
            }
        });
        visitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the row is forwarded to the text's handler, so the agreement
                // check lives in one place.
                visitorText.performClick();
            }
        });

        dialog.setContentView(root);
        // Only cancelling this window, by the back key since outside taps are turned off in
        // baseDialog, ends the flow with onCancel. The other screens return here when cancelled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                callback.onCancel();
            }
        });
        showDialog(dialog, activity);
    }

    /**
     * Decides the register entry from lastConfig. With account registration off it goes straight
     * to phone registration if that is on; otherwise it shows a toast and returns to login, so it
     * never shows an empty form.
     */
    private static void showRegisterChoice(final Activity activity, final LoginCallback callback) {
        if (!lastConfig.accountRegister) {
            if (lastConfig.phoneRegister) {
                showPhoneRegister(activity, callback);
            } else {
                showToast(activity, "后台未开放注册入口");
                showAccountLogin(activity, callback);
            }
            return;
        }
        final Dialog dialog = baseDialog(activity);
        LinearLayout root = formCard(activity, "账号注册");
        // Takes the account; its minimum length of 3 is enforced in the register handler, while
        // the upper limit in the hint is not checked here.
        final EditText username = addInput(activity, root, "账号（3-50位）", false);
        final EditText password = addInput(activity, root, "密码（至少6位）", true);
        final EditText confirm = addInput(activity, root, "确认密码", true);
        TextView hint = text(activity, "账号注册后可使用账号密码登录。", 12, Color.rgb(120, 120, 120));
        addMargin(root, hint, 8, 0);
        TextView register = primaryButton(activity, "注册并登录");
        addMargin(root, register, 14, 0);
        TextView phone = link(activity, "使用手机号注册", Gravity.CENTER);
        // The phone-registration link appears only when the phone switch is on.
        if (lastConfig.phoneRegister) {
            addMargin(root, phone, 10, 0);
        }
        TextView back = link(activity, "返回登录", Gravity.CENTER);
        addMargin(root, back, 8, 0);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passwords are validated before the account. For example, account ab with
                // matching six-character passwords passes the first check and then fails the
                // three-character rule.
                if (!samePassword(activity, password, confirm)) {
                    return;
                }
                String account = username.getText().toString().trim();
                if (account.length() < 3) {
                    showToast(activity, "账号至少3位");
                    return;
                }
                // Registration uses the loginResponse overload without a remember flag. A
                // successful register therefore logs in, adds the account to history and turns the
                // remember-password flag off, clearing any stored password.
                SdkApi.register(account, password.getText().toString(), "", 2,
                        loginResponse(activity, "注册失败", activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE), account, password.getText().toString(), callback, dialog));
            }
        });
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showPhoneRegister(activity, callback);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showAccountLogin(activity, callback);
            }
        });
        dialog.setContentView(root);
        // Cancelling registration returns to the login window instead of ending the flow.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                showAccountLogin(activity, callback);
            }
        });
        showDialog(dialog, activity);
    }

    /**
     * Builds phone registration: a phone number, an SMS code row with its own send button, and a
     * new password entered twice.
     */
    private static void showPhoneRegister(final Activity activity, final LoginCallback callback) {
        // With the phone switch off, the register-choice screen takes over. It either shows
        // account registration or returns to login, and it cannot come back here while the switch
        // is off.
        if (!lastConfig.phoneRegister) {
            showToast(activity, "后台未开放手机注册入口");
            showRegisterChoice(activity, callback);
            return;
        }
        final Dialog dialog = baseDialog(activity);
        LinearLayout root = formCard(activity, "手机号注册");
        final EditText phone = addInput(activity, root, "手机号", false);
        // The phone keypad is only a hint to the keyboard; isValidPhone does the real check.
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        LinearLayout codeRow = new LinearLayout(activity);
        final EditText code = new EditText(activity);
        styleInput(activity, code, "短信验证码", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        final Button sendCode = smallActionButton(activity, "发送验证码");
        codeRow.addView(code, new LinearLayout.LayoutParams(0, dp(activity, 38), 1));
        // The send button has a fixed width of 92dp and the code field takes the rest of the row
        // by weight.
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(activity, 92), dp(activity, 38));
        sendParams.leftMargin = dp(activity, 8);
        codeRow.addView(sendCode, sendParams);
        addMargin(root, codeRow, 8, 0);
        final EditText password = addInput(activity, root, "密码（至少6位）", true);
        final EditText confirm = addInput(activity, root, "确认密码", true);
        TextView register = primaryButton(activity, "注册并登录");
        addMargin(root, register, 14, 0);
        TextView back = link(activity, "返回账号注册", Gravity.CENTER);
        addMargin(root, back, 8, 0);
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPhoneCode(activity, phone, sendCode);
            }
        });
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passwords are validated first, then the phone number and the code length.
                if (!samePassword(activity, password, confirm)) {
                    return;
                }
                String mobile = phone.getText().toString().trim();
                String verifyCode = code.getText().toString().trim();
                if (!isValidPhone(mobile) || code.length() != 6) {
                    showToast(activity, "请输入手机号和6位验证码");
                    return;
                }
                // On success phoneLoginResponse saves the mobile number, so the phone-login screen
                // later opens with it prefilled.
                SdkApi.phoneRegister(mobile, verifyCode, password.getText().toString(),
                        phoneLoginResponse(activity, "注册失败", mobile, callback, dialog));
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Leaving goes through leavePhoneRegister, which avoids reopening the register
                // choice when account registration is off.
                leavePhoneRegister(activity, callback);
            }
        });
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                leavePhoneRegister(activity, callback);
            }
        });
        showDialog(dialog, activity);
    }

    // Without account registration the choice would reopen phone registration, so leaving it goes
    // back to the login screen.
    private static void leavePhoneRegister(Activity activity, LoginCallback callback) {
        if (lastConfig.accountRegister) {
            showRegisterChoice(activity, callback);
        } else {
            showAccountLogin(activity, callback);
        }
    }

    /**
     * Builds phone-code login, where a verified number without an account is registered on the
     * server side, as the hint text tells the user.
     */
    private static void showPhoneLogin(final Activity activity, final LoginCallback callback) {
        // Gated by the same phone switch that decides whether the login window shows the
        // phone-login button.
        if (!lastConfig.phoneRegister) {
            showToast(activity, "后台未开放手机号登录入口");
            showAccountLogin(activity, callback);
            return;
        }
        final Dialog dialog = baseDialog(activity);
        LinearLayout root = formCard(activity, "手机号登录");
        final EditText phone = addInput(activity, root, "手机号", false);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        // Prefills the number saved by the last successful phone login or phone registration, or
        // leaves the field empty.
        String savedPhone = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE).getString("phone", "");
        phone.setText(savedPhone);
        LinearLayout codeRow = new LinearLayout(activity);
        final EditText code = new EditText(activity);
        styleInput(activity, code, "短信验证码", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        final Button sendCode = smallActionButton(activity, "发送验证码");
        codeRow.addView(code, new LinearLayout.LayoutParams(0, dp(activity, 38), 1));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(activity, 92), dp(activity, 38));
        sendParams.leftMargin = dp(activity, 8);
        codeRow.addView(sendCode, sendParams);
        addMargin(root, codeRow, 8, 0);
        TextView hint = text(activity, "未注册手机号验证成功后将自动创建账号。", 12, Color.rgb(120, 120, 120));
        addMargin(root, hint, 8, 0);
        TextView login = primaryButton(activity, "登录");
        addMargin(root, login, 14, 0);
        TextView back = link(activity, "返回账号登录", Gravity.CENTER);
        addMargin(root, back, 8, 0);
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPhoneCode(activity, phone, sendCode);
            }
        });
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = phone.getText().toString().trim();
                String verifyCode = code.getText().toString().trim();
                // Requires a valid mainland-format number and a trimmed code of exactly six
                // characters before any request is sent.
                if (!isValidPhone(mobile) || verifyCode.length() != 6) {
                    showToast(activity, "请输入手机号和6位验证码");
                    return;
                }
                // The reply is handled on the dialog's thread, which saves the number and reports
                // success, or shows the server message or the fallback text.
                SdkApi.phoneLogin(mobile, verifyCode,
                        phoneLoginResponse(activity, "验证码登录失败", mobile, callback, dialog));
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showAccountLogin(activity, callback);
            }
        });
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Cancelling returns to the account login window rather than ending the flow.
                showAccountLogin(activity, callback);
            }
        });
        showDialog(dialog, activity);
    }

    /**
     * Two-step recovery on one form: the first valid press verifies the phone and code and shows
     * the bound account; later presses reset that account's password.
     */
    private static void showForgotPassword(final Activity activity, final LoginCallback callback) {
        final Dialog dialog = baseDialog(activity);
        LinearLayout root = formCard(activity, "找回密码");
        final EditText phone = addInput(activity, root, "已绑定的手机号", false);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        LinearLayout codeRow = new LinearLayout(activity);
        final EditText code = new EditText(activity);
        styleInput(activity, code, "短信验证码", false);
        code.setInputType(InputType.TYPE_CLASS_NUMBER);
        final Button sendCode = smallActionButton(activity, "发送验证码");
        codeRow.addView(code, new LinearLayout.LayoutParams(0, dp(activity, 38), 1));
        LinearLayout.LayoutParams sendParams = new LinearLayout.LayoutParams(dp(activity, 92), dp(activity, 38));
        sendParams.leftMargin = dp(activity, 8);
        codeRow.addView(sendCode, sendParams);
        addMargin(root, codeRow, 8, 0);
        final TextView accountHint = text(activity, "验证后将显示绑定账号。", 12, Color.rgb(120, 120, 120));
        addMargin(root, accountHint, 8, 0);
        final EditText password = addInput(activity, root, "新密码（至少6位）", true);
        final EditText confirm = addInput(activity, root, "确认新密码", true);
        final TextView reset = primaryButton(activity, "验证账号");
        addMargin(root, reset, 14, 0);
        TextView back = link(activity, "返回登录", Gravity.CENTER);
        addMargin(root, back, 8, 0);
        // First click looks up the bound account; once verified, the same button resets the password.
        final String[] verifiedAccount = new String[]{""};
        sendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendPhoneCode(activity, phone, sendCode);
            }
        });
        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone and code are checked on both steps, and the reset request sends them
                // again along with the new password.
                final String mobile = phone.getText().toString().trim();
                String verifyCode = code.getText().toString().trim();
                if (!isValidPhone(mobile) || verifyCode.length() != 6) {
                    showToast(activity, "请输入手机号和6位验证码");
                    return;
                }
                // verifiedAccount stays empty until a lookup succeeds; after that every press
                // takes the reset branch.
                if (TextUtils.isEmpty(verifiedAccount[0])) {
                    SdkApi.lookupForgotAccount(mobile, verifyCode, new ApiClient.ApiCallback() {
                        @Override
                        public void onResponse(String body) {
                            runOnDialogThread(dialog, new Runnable() {
                                @Override
                                public void run() {
                                    // accountOf returns an empty string unless ret is 0 and data
                                    // carries an account, so an unknown number or wrong code
                                    // leaves the form in the lookup step.
                                    String account = accountOf(body);
                                    if (TextUtils.isEmpty(account)) {
                                        showToast(activity, messageOf(body, "账号验证失败"));
                                        return;
                                    }
                                    verifiedAccount[0] = account;
                                    accountHint.setText("已验证账号：" + account);
                                    // Relabelling the button marks the switch to the reset step;
                                    // the new-password fields are checked only from then on.
                                    reset.setText("重置密码");
                                }
                            });
                        }

                        @Override
                        public void onFailure(String error) {
                            runOnDialogThread(dialog, new Runnable() {
                                @Override
                                public void run() {
                                    showToast(activity, "账号验证失败");
                                }
                            });
                        }
                    });
                    // Returns straight after starting the lookup, so one press never both looks up
                    // and resets.
                    return;
                }
                if (!samePassword(activity, password, confirm)) {
                    return;
                }
                // The new password must pass samePassword, at least six characters and typed the
                // same twice, before this request is sent.
                SdkApi.resetForgotPassword(mobile, verifyCode, password.getText().toString(), new ApiClient.ApiCallback() {
                    @Override
                    public void onResponse(String body) {
                        runOnDialogThread(dialog, new Runnable() {
                            @Override
                            public void run() {
                                if (!isSuccess(body)) {
                                    showToast(activity, messageOf(body, "密码重置失败"));
                                    return;
                                }
                                showToast(activity, "密码已重置，请登录");
                                // After a successful reset the user goes back to the login window
                                // and must enter the new credentials, since nothing here logs in
                                // or updates the remembered password.
                                dialog.dismiss();
                                showAccountLogin(activity, callback);
                            }
                        });
                    }

                    @Override
                    public void onFailure(String error) {
                        runOnDialogThread(dialog, new Runnable() {
                            @Override
                            public void run() {
                                showToast(activity, "密码重置失败");
                            }
                        });
                    }
                });
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                showAccountLogin(activity, callback);
            }
        });
        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                showAccountLogin(activity, callback);
            }
        });
        showDialog(dialog, activity);
    }

    /**
     * Trims the account but sends the password as typed, so spaces inside or around the password
     * are kept.
     */
    private static void submitAccount(final Activity activity, EditText username, EditText password, final boolean rememberPassword, final SharedPreferences preferences,
            final LoginCallback callback, final Dialog dialog) {
        final String account = username.getText().toString().trim();
        String value = password.getText().toString();
        // An empty account or password shows a toast and sends nothing.
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(value)) {
            showToast(activity, "请输入账号和密码");
            return;
        }
        // Uses the overload that carries the remember flag, so a successful login either stores
        // the new encrypted password or clears the old one.
        SdkApi.login(account, value, 2, loginResponse(activity, "账号或密码错误", preferences, account, value, rememberPassword, callback, dialog));
    }

    /**
     * Logs in as a guest with the credentials saved from an earlier guest session, or asks the
     * server to create a guest account when none are saved. Both requests share one reply handler.
     */
    private static void submitGuest(final Activity activity, final LoginCallback callback, final Dialog dialog) {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE);
        final String account = preferences.getString("guest_account", "");
        final String password = preferences.getString("guest_password", "");
        ApiClient.ApiCallback guestCallback = new ApiClient.ApiCallback() {
            @Override
            public void onResponse(final String body) {
                // The reply body is parsed on the callback's thread before posting, and only the
                // resulting LoginInfo and body reach the UI runnable.
                final LoginInfo info = parseLogin(body);
                runOnDialogThread(dialog, new Runnable() {
                    @Override
                    public void run() {
                        if (info == null) {
                            showToast(activity, messageOf(body, "游客登录失败"));
                            return;
                        }
                        try {
                            JsonObject wrapper = new Gson().fromJson(body, JsonObject.class);
                            JsonObject data = wrapper.getAsJsonObject("data");
                            // Guest credentials are saved only when the reply's data has both
                            // account and password, so a reply without them keeps the pair already
                            // stored.
                            if (data.has("account") && data.has("password")) {
                                preferences.edit()
                                        .putString("guest_account", data.get("account").getAsString())
                                        .putString("guest_password", data.get("password").getAsString())
                                        .apply();
                            }
                        } catch (Exception ignored) {
                        }
                        dialog.dismiss();
                        callback.onSuccess(info);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnDialogThread(dialog, new Runnable() {
                    @Override
                    public void run() {
                        showToast(activity, "游客登录失败");
                    }
                });
            }
        };
        // Both stored values must be non-empty to log in; otherwise a new guest account is
        // requested, which replaces the saved pair once it answers.
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            SdkApi.guestLogin(account, password, guestCallback);
        } else {
            SdkApi.guestRegister(guestCallback);
        }
    }

    /**
     * Overload for flows without a remember choice. It passes false, which on success turns off
     * remembering and deletes any stored password.
     */
    private static ApiClient.ApiCallback loginResponse(final Activity activity, final String fallback, final SharedPreferences preferences, final String login,
            final String password, final LoginCallback callback, final Dialog dialog) {
        return loginResponse(activity, fallback, preferences, login, password, false, callback, dialog);
    }

    /**
     * Builds the shared reply handler for account login and registration. On success it saves the
     * account to history, stores or clears the remembered password, dismisses the dialog and then
     * calls onSuccess, so preferences are written before the caller hears of the login.
     */
    private static ApiClient.ApiCallback loginResponse(final Activity activity, final String fallback, final SharedPreferences preferences, final String login,
            final String password, final boolean rememberPassword, final LoginCallback callback, final Dialog dialog) {
        return new ApiClient.ApiCallback() {
            @Override
            public void onResponse(final String body) {
                final LoginInfo info = parseLogin(body);
                runOnDialogThread(dialog, new Runnable() {
                    @Override
                    public void run() {
                        // A null parse result means ret was not 0 or the id or token was missing;
                        // the toast prefers the server msg over the fallback text.
                        if (info == null) {
                            showToast(activity, messageOf(body, fallback));
                            return;
                        }
                        saveAccount(preferences, login);
                        saveRememberedPassword(preferences, login, password, rememberPassword);
                        dialog.dismiss();
                        callback.onSuccess(info);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnDialogThread(dialog, new Runnable() {
                    @Override
                    public void run() {
                        // A transport failure shows the error text, or the fallback when that text
                        // is empty, and keeps the dialog open for another try.
                        showToast(activity, TextUtils.isEmpty(error) ? fallback : error);
                    }
                });
            }
        };
    }

    /**
     * Like loginResponse, but on success it only records the phone number; account history and the
     * remembered password are left unchanged.
     */
    private static ApiClient.ApiCallback phoneLoginResponse(final Activity activity, final String fallback, final String phone,
            final LoginCallback callback, final Dialog dialog) {
        return new ApiClient.ApiCallback() {
            @Override
            public void onResponse(final String body) {
                final LoginInfo info = parseLogin(body);
                runOnDialogThread(dialog, new Runnable() {
                    @Override
                    public void run() {
                        if (info == null) {
                            showToast(activity, messageOf(body, fallback));
                            return;
                        }
                        activity.getSharedPreferences(PREFERENCES, Activity.MODE_PRIVATE).edit().putString("phone", phone).apply();
                        dialog.dismiss();
                        callback.onSuccess(info);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnDialogThread(dialog, new Runnable() {
                    @Override
                    public void run() {
                        showToast(activity, TextUtils.isEmpty(error) ? fallback : error);
                    }
                });
            }
        };
    }

    /**
     * Shows a popup of up to five saved accounts under the anchor. Picking one sets the username,
     * which fires the login window's TextWatcher and may restore the remembered password.
     */
    private static void showAccountHistory(Activity activity, final EditText username, final SharedPreferences preferences, View anchor) {
        List<String> accounts = history(preferences);
        // With no history, a toast is shown instead of an empty popup.
        if (accounts.isEmpty()) {
            showToast(activity, "暂无登录账号记录");
            return;
        }
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(activity, 8), dp(activity, 6), dp(activity, 8), dp(activity, 6));
        content.setBackgroundColor(Color.WHITE);
        // A focusable popup with a background drawable, so a tap outside or the back key dismisses
        // it.
        final PopupWindow popup = new PopupWindow(content, dp(activity, 210), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popup.setOutsideTouchable(true);
        for (final String item : accounts) {
            TextView row = text(activity, item, 14, Color.rgb(80, 80, 85));
            row.setGravity(Gravity.CENTER_VERTICAL);
            content.addView(row, matchWidth(dp(activity, 38)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    username.setText(item);
                    username.setSelection(username.length());
                    popup.dismiss();
                }
            });
        }
        TextView clear = text(activity, "清除账号记录", 12, SDK_BLUE);
        clear.setGravity(Gravity.CENTER);
        content.addView(clear, matchWidth(dp(activity, 32)));
        // Clearing removes only the history list; the last username and any remembered password
        // stay.
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preferences.edit().remove(KEY_ACCOUNTS).apply();
                popup.dismiss();
            }
        });
        popup.setElevation(dp(activity, 8));
        // The negative x offset moves the 210dp popup left. Its left edge lands 190dp before the
        // anchor's left edge and its right edge 20dp after it, so the list hangs under the account
        // field.
        popup.showAsDropDown(anchor, -dp(activity, 190), -dp(activity, 4));
    }

    /**
     * Fetches the protocol text for the given type and shows it in a scrolling alert. The reply is
     * handled on the anchor's thread, since the callback thread is not assumed to be the UI
     * thread.
     */
    private static void showProtocol(final Activity activity, final View anchor, String type, final String title) {
        String gameId = ChannelDispatcher.get().getChannelConfig() != null
                ? ChannelDispatcher.get().getChannelConfig().getGameId() : "";
        SdkApi.getProtocol(type, gameId, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(final String body) {
                runOnViewThread(anchor, new Runnable() {
                    @Override
                    public void run() {
                        // protocolContent returns an empty string unless ret is 0 and data.content
                        // exists, and that case shows a toast instead of a blank dialog.
                        String content = protocolContent(body);
                        if (TextUtils.isEmpty(content)) {
                            showToast(activity, messageOf(body, "协议加载失败"));
                            return;
                        }
                        TextView message = text(activity, content, 14, Color.DKGRAY);
                        message.setLineSpacing(dp(activity, 4), 1);
                        message.setPadding(dp(activity, 18), dp(activity, 12), dp(activity, 18), dp(activity, 12));
                        ScrollView scrollView = new ScrollView(activity);
                        scrollView.addView(message);
                        // The alert is separate from the login dialog and closes on its own button
                        // without affecting the login window.
                        new AlertDialog.Builder(activity)
                                .setTitle(title)
                                .setView(scrollView)
                                .setPositiveButton("关闭", null)
                                .show();
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnViewThread(anchor, new Runnable() {
                    @Override
                    public void run() {
                        showToast(activity, "协议加载失败，请检查网络");
                    }
                });
            }
        });
    }

    /**
     * Every screen starts here. With no title bar and outside taps turned off, the back key is the
     * only way to cancel, which triggers each screen's cancel listener.
     */
    private static Dialog baseDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Window settings are applied after show(), once the window exists. A transparent background
     * lets the card's rounded drawable show, the screen behind is dimmed to 0.48, and the width is
     * fixed at 285dp while the height wraps.
     */
    private static void showDialog(Dialog dialog, Activity activity) {
        dialog.show();
        Window window = dialog.getWindow();
        // If the dialog has no window, the dialog is shown with default window settings.
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setDimAmount(0.48f);
        window.setLayout(dp(activity, 285), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shared card for the secondary screens: a vertical layout with padding, a rounded white
     * background and a 30dp title row, to which callers append fields.
     */
    private static LinearLayout formCard(Activity activity, String title) {
        LinearLayout card = vertical(activity);
        card.setPadding(dp(activity, 20), dp(activity, 18), dp(activity, 20), dp(activity, 16));
        card.setBackgroundResource(R.drawable.mch_cricle_10dp_bg_white);
        TextView titleView = text(activity, title, 20, Color.rgb(51, 51, 51));
        card.addView(titleView, matchWidth(dp(activity, 30)));
        return card;
    }

    /**
     * Appends a styled field 8dp below the previous view; addMargin gives it a height of 38dp
     * because it is an EditText.
     */
    private static EditText addInput(Activity activity, LinearLayout parent, String hint, boolean password) {
        EditText input = new EditText(activity);
        styleInput(activity, input, hint, password);
        addMargin(parent, input, 8, 0);
        return input;
    }

    /**
     * Builds a login row as a FrameLayout: an 18dp icon 10dp from the start, and the field offset
     * 38dp past it. The field is returned through the row's tag, so callers must read it with
     * getTag before adding end buttons.
     */
    private static FrameLayout inputRow(Activity activity, int iconRes, String hint, boolean password) {
        FrameLayout wrap = new FrameLayout(activity);
        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        FrameLayout.LayoutParams iconParams = new FrameLayout.LayoutParams(dp(activity, 18), dp(activity, 18), Gravity.CENTER_VERTICAL | Gravity.START);
        iconParams.leftMargin = dp(activity, 10);
        wrap.addView(icon, iconParams);
        EditText input = new EditText(activity);
        styleInput(activity, input, hint, password);
        input.setBackgroundColor(Color.TRANSPARENT);
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        inputParams.leftMargin = dp(activity, 38);
        wrap.addView(input, inputParams);
        wrap.setTag(input);
        return wrap;
    }

    /**
     * Single-line, grey text on a transparent background. Password fields get both the password
     * input type and the password transformation method, and the eye toggle relies on the latter
     * to detect the hidden state.
     */
    private static void styleInput(Activity activity, EditText input, String hint, boolean password) {
        input.setSingleLine(true);
        input.setHint(hint);
        input.setTextSize(14);
        input.setTextColor(Color.rgb(140, 140, 142));
        input.setHintTextColor(Color.rgb(191, 191, 194));
        input.setPadding(dp(activity, 10), 0, dp(activity, 10), 0);
        input.setBackgroundColor(Color.TRANSPARENT);
        if (password) {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    /**
     * A clickable TextView rather than a Button, drawn with the gradient background; callers
     * attach its click handler.
     */
    private static TextView primaryButton(Activity activity, String text) {
        TextView button = text(activity, text, 14, Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setBackgroundResource(R.drawable.mch_btn_gradient);
        button.setClickable(true);
        return button;
    }

    /**
     * Outlined variant with an 18dp corner radius and a 1dp stroke in the same colour as its text.
     */
    private static TextView secondaryButton(Activity activity, String text) {
        TextView button = text(activity, text, 14, Color.rgb(33, 177, 235));
        button.setGravity(Gravity.CENTER);
        GradientDrawable background = rounded(activity, Color.rgb(245, 251, 255), 18);
        background.setStroke(dp(activity, 1), Color.rgb(33, 177, 235));
        button.setBackground(background);
        button.setClickable(true);
        return button;
    }

    /**
     * Used for the SMS send button. setAllCaps(false) keeps the label as written, and zero padding
     * lets the countdown text fit the fixed 92dp width.
     */
    private static Button smallActionButton(Activity activity, String text) {
        Button button = new Button(activity);
        button.setText(text);
        button.setTextSize(12);
        button.setTextColor(SDK_BLUE);
        button.setAllCaps(false);
        GradientDrawable background = rounded(activity, Color.rgb(245, 250, 255), 4);
        background.setStroke(dp(activity, 1), SDK_BLUE);
        button.setBackground(background);
        button.setPadding(0, 0, 0, 0);
        return button;
    }

    private static TextView link(Activity activity, String text, int gravity) {
        TextView link = text(activity, text, 13, SDK_BLUE);
        link.setGravity(gravity);
        link.setClickable(true);
        return link;
    }

    /**
     * Base for every label and text button here: size in sp, the given colour, vertically centred.
     */
    private static TextView text(Activity activity, String value, int sp, int color) {
        TextView textView = new TextView(activity);
        textView.setText(value);
        textView.setTextSize(sp);
        textView.setTextColor(color);
        textView.setGravity(Gravity.CENTER_VERTICAL);
        return textView;
    }

    /**
     * Transparent image button with 10dp padding on each side, so the icon is drawn smaller inside
     * the 38 by 36dp box that addEnd gives it.
     */
    private static ImageButton iconButton(Activity activity, int iconRes, String description) {
        ImageButton button = new ImageButton(activity);
        button.setImageResource(iconRes);
        button.setContentDescription(description);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setPadding(dp(activity, 10), dp(activity, 10), dp(activity, 10), dp(activity, 10));
        return button;
    }

    /**
     * Places a 38 by 36dp child at the end of the row, vertically centred, with rightMargin moving
     * it in from the edge. The margin is in pixels, so callers pass dp values.
     */
    private static void addEnd(FrameLayout parent, View child, int rightMargin, int topMargin) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(parent.getContext(), 38), dp(parent.getContext(), 36), Gravity.END | Gravity.CENTER_VERTICAL);
        params.rightMargin = rightMargin;
        parent.addView(child, params);
    }

    private static View divider(Activity activity) {
        View divider = new View(activity);
        divider.setBackgroundColor(Color.rgb(239, 240, 244));
        return divider;
    }

    private static LinearLayout vertical(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * EditText and Button are both TextView subclasses, so fields, links, hints and buttons all
     * get a 38dp height, while nested rows such as the code row wrap their content. Margins are in
     * dp; for example, topDp 8 becomes 22 pixels at density 2.75.
     */
    private static void addMargin(LinearLayout parent, View view, int topDp, int bottomDp) {
        LinearLayout.LayoutParams params = matchWidth(view instanceof EditText || view instanceof TextView ? dp(parent.getContext(), 38) : ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(parent.getContext(), topDp);
        params.bottomMargin = dp(parent.getContext(), bottomDp);
        parent.addView(view, params);
    }

    /**
     * Checks the length of the first field only, then requires exact equality. For example, 12345
     * fails the six-character rule, and 123456 against 123457 fails the match; each failure shows
     * its own toast.
     */
    private static boolean samePassword(Activity activity, EditText password, EditText confirm) {
        if (password.length() < 6) {
            showToast(activity, "密码至少6位");
            return false;
        }
        if (!password.getText().toString().equals(confirm.getText().toString())) {
            showToast(activity, "两次输入的密码不一致");
            return false;
        }
        return true;
    }

    /**
     * Shared by the three phone screens. A number that fails isValidPhone shows a toast and no
     * request is made.
     */
    private static void sendPhoneCode(final Activity activity, EditText phone, final Button sendCode) {
        final String mobile = phone.getText().toString().trim();
        if (!isValidPhone(mobile)) {
            showToast(activity, "请输入11位手机号码");
            return;
        }
        SdkApi.sendPhoneCode(mobile, new ApiClient.ApiCallback() {
            @Override
            public void onResponse(final String body) {
                runOnViewThread(sendCode, new Runnable() {
                    @Override
                    public void run() {
                        // The countdown starts only after a reply with ret 0, so a rejected or
                        // failed send leaves the button enabled for another try.
                        if (!isSuccess(body)) {
                            showToast(activity, messageOf(body, "验证码发送失败"));
                            return;
                        }
                        showToast(activity, messageOf(body, "验证码已发送"));
                        startSmsCountdown(sendCode);
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                runOnViewThread(sendCode, new Runnable() {
                    @Override
                    public void run() {
                        showToast(activity, TextUtils.isEmpty(error) ? "验证码发送失败" : error);
                    }
                });
            }
        });
    }

    /**
     * Disables the button for 60 seconds and updates its label every second. Adding 999 before
     * dividing rounds up, so 59,400 ms left shows 60s and 400 ms left shows 1s, never 0. onFinish
     * enables the button again and restores its label.
     */
    private static void startSmsCountdown(final Button sendCode) {
        sendCode.setEnabled(false);
        new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendCode.setText("重新发送(" + ((millisUntilFinished + 999) / 1000) + "s)");
            }

            @Override
            public void onFinish() {
                sendCode.setEnabled(true);
                sendCode.setText("发送验证码");
            }
        }.start();
    }

    /**
     * Targets the dialog's decor view. With no dialog or window the action is dropped.
     */
    private static void runOnDialogThread(Dialog dialog, Runnable action) {
        View root = dialog == null || dialog.getWindow() == null ? null : dialog.getWindow().getDecorView();
        runOnViewThread(root, action);
    }

    /**
     * Runs the action inline when already on the view's handler thread, otherwise posts it to the
     * view. A null view or action does nothing.
     */
    private static void runOnViewThread(View view, Runnable action) {
        if (view == null || action == null) {
            return;
        }
        Handler handler = view.getHandler();
        if (handler != null && Looper.myLooper() == handler.getLooper()) {
            action.run();
        } else {
            view.post(action);
        }
    }

    // Keeps the five most recent accounts, newest first.
    private static void saveAccount(SharedPreferences preferences, String account) {
        // LinkedHashSet keeps insertion order and drops duplicates. Adding the new account first
        // moves a reused one to the front; for example, history b, c, a after logging in as a
        // becomes a, b, c. Entries past the fifth are then dropped.
        LinkedHashSet<String> set = new LinkedHashSet<String>();
        set.add(account);
        set.addAll(history(preferences));
        List<String> list = new ArrayList<String>(set);
        if (list.size() > 5) {
            list = new ArrayList<String>(list.subList(0, 5));
        }
        // Writes the last username and the history list in one apply, so the login field and the
        // popup agree.
        preferences.edit().putString(KEY_USERNAME, account).putString(KEY_ACCOUNTS, new Gson().toJson(list)).apply();
    }

    /**
     * The remember flag is saved as given even if sealing fails. In that case, or when remembering
     * is off, the stored account and encrypted password are removed, so a restored password always
     * belongs to the account saved with it.
     */
    private static void saveRememberedPassword(SharedPreferences preferences, String account, String password, boolean rememberPassword) {
        SharedPreferences.Editor editor = preferences.edit().putBoolean(KEY_REMEMBER_PASSWORD, rememberPassword);
        String sealed = "";
        try {
            // Any sealing failure, such as a device below API 23 or a keystore error, is swallowed
            // and leaves sealed empty, which takes the remove branch.
            sealed = rememberPassword ? seal(password) : "";
        } catch (Exception ignored) {
        }
        if (!sealed.isEmpty()) {
            editor.putString(KEY_REMEMBERED_ACCOUNT, account).putString(KEY_REMEMBERED_PASSWORD, sealed);
        } else {
            editor.remove(KEY_REMEMBERED_ACCOUNT).remove(KEY_REMEMBERED_PASSWORD);
        }
        editor.apply();
    }

    // The remembered password is kept encrypted (AES-GCM, IV first, base64) under a key that the
    // Android keystore holds; without that keystore nothing is remembered.
    private static String seal(String password) throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new GeneralSecurityException("no keystore keys before API 23");
        }
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // The key is generated once under the alias and reused. It is restricted to GCM mode with
        // no padding, which matches the cipher transformation below.
        if (!store.containsAlias(PASSWORD_KEY_ALIAS)) {
            KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            generator.init(new KeyGenParameterSpec.Builder(PASSWORD_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build());
            generator.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher supplies a fresh one for each encryption; it is read back
        // from the cipher so it can be stored with the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, store.getKey(PASSWORD_KEY_ALIAS, null));
        byte[] iv = cipher.getIV();
        byte[] text = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        // Layout is the IV followed by the ciphertext with its tag. unseal reads the first 12
        // bytes as the IV, so this layout depends on the cipher issuing a 12-byte IV.
        byte[] sealed = new byte[iv.length + text.length];
        System.arraycopy(iv, 0, sealed, 0, iv.length);
        System.arraycopy(text, 0, sealed, iv.length, text.length);
        return Base64.encodeToString(sealed, Base64.NO_WRAP);
    }

    /**
     * Reverses seal: decodes the base64, takes the first 12 bytes as the IV with a 128-bit tag,
     * and decrypts the rest. Any exception, including a missing key, short input or a failed tag
     * check, yields an empty string.
     */
    private static String unseal(String sealed) {
        try {
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            Key key = store.getKey(PASSWORD_KEY_ALIAS, null);
            byte[] bytes = Base64.decode(sealed, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, bytes, 0, 12));
            return new String(cipher.doFinal(bytes, 12, bytes.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the history JSON array, defaulting to an empty array when the key is absent. A parse
     * error stops the loop and returns whatever entries were read before it.
     */
    private static List<String> history(SharedPreferences preferences) {
        List<String> list = new ArrayList<String>();
        try {
            JsonArray array = new Gson().fromJson(preferences.getString(KEY_ACCOUNTS, "[]"), JsonArray.class);
            if (array != null) {
                for (JsonElement item : array) {
                    list.add(item.getAsString());
                }
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Accepts exactly 11 digits starting with 1 and a second digit from 3 to 9. For example,
     * 13812345678 passes, while 12812345678 and a ten-digit number fail.
     */
    private static boolean isValidPhone(String phone) {
        return phone != null && phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * Success means a top-level ret that reads as the integer 0. A missing or non-numeric ret, or
     * a body that is not a JSON object, gives false.
     */
    private static boolean isSuccess(String body) {
        try {
            JsonObject wrapper = new Gson().fromJson(body, JsonObject.class);
            return wrapper != null && wrapper.has("ret") && wrapper.get("ret").getAsInt() == 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the server's msg when it is present and non-empty, otherwise the caller's fallback
     * text.
     */
    private static String messageOf(String body, String fallback) {
        try {
            JsonObject wrapper = new Gson().fromJson(body, JsonObject.class);
            if (wrapper != null && wrapper.has("msg") && !TextUtils.isEmpty(wrapper.get("msg").getAsString())) {
                return wrapper.get("msg").getAsString();
            }
        } catch (Exception ignored) {
        }
        return fallback;
    }

    /**
     * Returns data.content only for a successful reply, and an empty string in every other case,
     * including a parse failure.
     */
    private static String protocolContent(String body) {
        try {
            JsonObject wrapper = new Gson().fromJson(body, JsonObject.class);
            if (!isSuccess(body) || wrapper == null || !wrapper.has("data")) {
                return "";
            }
            JsonObject data = wrapper.getAsJsonObject("data");
            return data != null && data.has("content") ? data.get("content").getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns data.account only when ret is 0, and an empty string otherwise; the recovery screen
     * treats empty as a failed verification.
     */
    private static String accountOf(String body) {
        try {
            JsonObject wrapper = new Gson().fromJson(body, JsonObject.class);
            if (!isSuccess(body) || wrapper == null || !wrapper.has("data")) {
                return "";
            }
            JsonObject data = wrapper.getAsJsonObject("data");
            return data != null && data.has("account") ? data.get("account").getAsString() : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Returns a LoginInfo only when ret is 0 and both data.user_info.id and data.token are
     * non-empty. For example, a reply with a token but no user_info yields null. Username and age
     * group default to an empty string and 0 when missing, and the game id is copied from the
     * channel config when one exists.
     */
    private static LoginInfo parseLogin(String body) {
        try {
            JsonObject root = new Gson().fromJson(body, JsonObject.class);
            if (!isSuccess(body) || root == null || !root.has("data")) {
                return null;
            }
            JsonObject data = root.getAsJsonObject("data");
            JsonObject userInfo = data.has("user_info") ? data.getAsJsonObject("user_info") : null;
            LoginInfo info = new LoginInfo(
                    userInfo != null && userInfo.has("id") ? userInfo.get("id").getAsString() : "",
                    data.has("token") ? data.get("token").getAsString() : "");
            if (!TextUtils.isEmpty(info.getUserId()) && !TextUtils.isEmpty(info.getToken())) {
                info.setUsername(userInfo != null && userInfo.has("account") ? userInfo.get("account").getAsString() : "");
                info.setAgeGroup(userInfo != null && userInfo.has("age_group") ? userInfo.get("age_group").getAsInt() : 0);
                if (ChannelDispatcher.get().getChannelConfig() != null) {
                    info.setGameId(ChannelDispatcher.get().getChannelConfig().getGameId());
                }
                return info;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private static GradientDrawable rounded(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(context, radiusDp));
        return drawable;
    }

    private static LinearLayout.LayoutParams matchWidth(int height) {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
    }

    private static LinearLayout.LayoutParams wrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static LinearLayout.LayoutParams fixed(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }

    /**
     * Converts dp to pixels by rounding value times density. For example, 285dp at density 2.75 is
     * 783.75, which rounds to 784 pixels.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * All user messages go through SdkPrompt, so they share one presentation.
     */
    private static void showToast(Activity activity, String message) {
        SdkPrompt.show(activity, message);
    }

    /**
     * Immutable set of switches deciding which entry points the login screens offer; built once
     * per show call and shared through lastConfig.
     */
    private static final class LoginUiConfig {
        final boolean guestLogin;
        final boolean accountRegister;
        final boolean phoneRegister;
        final boolean emailRegister;

        private LoginUiConfig(boolean guestLogin, boolean accountRegister, boolean phoneRegister, boolean emailRegister) {
            this.guestLogin = guestLogin;
            this.accountRegister = accountRegister;
            this.phoneRegister = phoneRegister;
            this.emailRegister = emailRegister;
        }

        /**
         * Used when the config request fails or its body cannot be read: guest login, account
         * registration and phone registration are on, and email registration is off.
         */
        static LoginUiConfig defaults() {
            return new LoginUiConfig(true, true, true, false);
        }

        /**
         * Does not check ret; it reads whatever switch objects exist under data. A missing data
         * object or any parse exception returns the defaults.
         */
        static LoginUiConfig fromResponse(String body) {
            LoginUiConfig fallback = defaults();
            try {
                JsonObject wrapper = new Gson().fromJson(body, JsonObject.class);
                if (wrapper == null || !wrapper.has("data")) {
                    return fallback;
                }
                JsonObject data = wrapper.getAsJsonObject("data");
                JsonObject loginSwitch = data.has("login_switch") ? data.getAsJsonObject("login_switch") : null;
                JsonObject registerSwitch = data.has("register_switch") ? data.getAsJsonObject("register_switch") : null;
                JsonObject sdkSet = data.has("sdk_set") ? data.getAsJsonObject("sdk_set") : null;
                // Explicit switches win over the sdk_set flags, which in turn override the defaults.
                return new LoginUiConfig(
                        boolOf(loginSwitch, "guest", boolOf(sdkSet, "yk_login_status", fallback.guestLogin)),
                        boolOf(registerSwitch, "account", boolOf(sdkSet, "account_register_switch", fallback.accountRegister)),
                        boolOf(registerSwitch, "phone", boolOf(sdkSet, "phonenum_register_switch", fallback.phoneRegister)),
                        boolOf(registerSwitch, "email", boolOf(sdkSet, "email_register_switch", fallback.emailRegister)));
            } catch (Exception ignored) {
                return fallback;
            }
        }

        /**
         * True if any of the three registration switches is on; the login window uses it to decide
         * whether to show the register link.
         */
        boolean canRegister() {
            return accountRegister || phoneRegister || emailRegister;
        }

        /**
         * Reads a switch that may come as 0 or 1, as true or false in any case, or as a JSON
         * boolean. Other primitives, such as 2 or yes, go to Gson's getAsBoolean, which reads them
         * as false. A missing key, JSON null, an object or an array falls back to the given
         * default.
         */
        private static boolean boolOf(JsonObject object, String key, boolean fallback) {
            if (object == null || !object.has(key) || object.get(key).isJsonNull()) {
                return fallback;
            }
            try {
                JsonElement element = object.get(key);
                if (element.isJsonPrimitive()) {
                    String value = element.getAsString();
                    if ("0".equals(value)) {
                        return false;
                    }
                    if ("1".equals(value)) {
                        return true;
                    }
                    if ("false".equalsIgnoreCase(value)) {
                        return false;
                    }
                    if ("true".equalsIgnoreCase(value)) {
                        return true;
                    }
                }
                return element.getAsBoolean();
            } catch (Exception ignored) {
                return fallback;
            }
        }
    }
}
