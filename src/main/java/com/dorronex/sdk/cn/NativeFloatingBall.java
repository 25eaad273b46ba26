/*
 * Runs the in-game floating account ball for the cn market. It holds the current login session and
 * sends the ball host a runtime manifest built from the server's float configuration. Tapping the
 * ball opens a panel of account features. session(...) closes every helper on the UI thread, then
 * stores the new session and refetches customer, gift and wallet data; resume(), pause() and
 * destroy() follow the host activity's lifecycle. Network work runs on daemon threads and posts
 * back with runOnUiThread. Each callback first checks that the session, the open dialog and the
 * resumed flag still match what it captured, and drops late results otherwise.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dorronex.sdk.bridge.NativeFloatingBallHost;
import com.dorronex.sdk.cn.account.R;
import com.dorronex.sdk.global.NativeGlobalKkClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mutable state here (session, menu, wallet flags) is changed from session's UI-thread block and
 * from the lifecycle methods; background threads in this class use values captured before they
 * start.
 */
final class NativeFloatingBall {
    /**
     * Receives the session being left when the user confirms sign-out from the menu.
     */
    interface SwitchAccount { void run(JSONObject session); }
    /**
     * Receives the newer session snapshot produced after a phone binding completes.
     */
    interface Reauthenticate { void run(JSONObject session); }
    private final Activity host;
    private final NativeAccountUnityProfile profile;
    private final SwitchAccount switchAccount;
    private final NativePlayerCenter playerCenter;
    private final NativeCustomerRefresh customer;
    private final NativeCnGiftRefresh gifts;
    private final NativeCnGiftUi giftUi;
    private final NativePlayerOrderHistory orders;
    private final NativeKCoinWallet wallet;
    private final NativeGlobalKkClient globalClient;
    private final NativeFloatingPortal portal;
    private final NativeFloatingBallHost ballHost;
    private final Reauthenticate reauthenticate;
    /**
     * Current login payload, or null when signed out. Callbacks compare their captured copy to
     * this field by identity to detect that the session was replaced.
     */
    private JSONObject session;
    /**
     * True between resume() and pause(); the access-token suppliers and most UI callbacks give
     * nothing while it is false.
     */
    private boolean resumed;
    /**
     * Set only from a capability reply for the current session; gates the K-coin menu row and
     * wallet.open().
     */
    private boolean walletEnabled;
    /**
     * Blocks a second capability request while one is in flight; the reply or any reset clears it.
     */
    private boolean walletReading;
    /**
     * Bumped on every session change and pause. A capability reply whose captured revision differs
     * is discarded, e.g. a read started at revision 3 and finishing after a pause moved it to 4 is
     * ignored.
     */
    private long walletRevision;
    /**
     * The one dialog on screen (menu panel, binding menu or customer panel). Each dismiss listener
     * clears it only if it still points at its own dialog, so a newer dialog is not forgotten.
     */
    private Dialog menu;
    /**
     * Replaced whole by configurationChanged and reset to defaults on each session change;
     * applyBallConfig projects it into the manifest.
     */
    private NativeFloatBallConfig ballConfig = new NativeFloatBallConfig();

    NativeFloatingBall(Activity host, NativeAccountUnityProfile profile,
                       SwitchAccount switchAccount) {
        // The sign-out callback doubles as the reauthentication handler, so a fresh binding
        // session goes through the same path.
        this(host, profile, switchAccount, switchAccount::run);
    }

    /**
     * Gives each helper its own daemon-thread executor, named per feature, plus callbacks into
     * this class. ballHost must exist before applyBallConfig pushes the first manifest.
     * playerCenter is created last, so code reachable earlier checks it for null.
     */
    NativeFloatingBall(Activity host, NativeAccountUnityProfile profile,
                       SwitchAccount switchAccount, Reauthenticate reauthenticate) {
        this.host = host;
        this.profile = profile;
        this.switchAccount = switchAccount;
        this.reauthenticate = reauthenticate;
        globalClient = new NativeGlobalKkClient(profile.account);
        // The token supplier hands out the access token only while resumed with a session, so the
        // wallet, order and portal helpers get null after pause or sign-out.
        wallet = new NativeKCoinWallet(host, profile.account, task -> {
            Thread thread = new Thread(task, "unified-cn-kcoin");
            thread.setDaemon(true);
            thread.start();
        }, () -> resumed && session != null ? session.optString("access_token", null) : null,
                globalClient);
        orders = new NativePlayerOrderHistory(host, profile.account, task -> {
            Thread thread = new Thread(task, "unified-cn-order-history");
            thread.setDaemon(true);
            thread.start();
        }, () -> resumed && session != null ? session.optString("access_token", null) : null);
        // When portal availability changes, refreshMenu updates the rows of an open menu.
        portal = new NativeFloatingPortal(host, profile.account, task -> {
            Thread thread = new Thread(task, "unified-cn-floating-portal");
            thread.setDaemon(true);
            thread.start();
        }, () -> resumed && session != null ? session.optString("access_token", null) : null,
                this::refreshMenu);
        // Contact data is fetched with the session's token on a background thread, and changes
        // arrive on the UI thread in configurationChanged.
        customer = new NativeCustomerRefresh(profile.account, generation -> contactData((JSONObject) generation),
                new NativeCustomerRefresh.Dispatch() {
                    @Override public void background(Runnable task) {
                        Thread thread = new Thread(task, "unified-cn-float-config");
                        thread.setDaemon(true);
                        thread.start();
                    }
                    @Override public void ui(Runnable task) { host.runOnUiThread(task); }
                }, this::configurationChanged);
        // The gift UI reads the live session field through its supplier rather than receiving a
        // token.
        giftUi = new NativeCnGiftUi(host, profile.account, task -> {
            Thread thread = new Thread(task, "unified-cn-gift-ui");
            thread.setDaemon(true);
            thread.start();
        }, () -> session);
        // Gift context is loaded by giftData in the background; giftChanged only refreshes an open
        // menu.
        gifts = new NativeCnGiftRefresh(this::giftData, new NativeCnGiftRefresh.Dispatch() {
            @Override public void background(Runnable task) {
                Thread thread = new Thread(task, "unified-cn-gift-capability");
                thread.setDaemon(true);
                thread.start();
            }
            @Override public void ui(Runnable task) { host.runOnUiThread(task); }
        }, this::giftChanged);
        // Only the account target is routed, to openMenu; any other bridge method call is answered
        // with a failure code by the lambda below.
        Map<String, NativeFloatingBallHost.Target> targets = new HashMap<>();
        targets.put("sdk://account",
                activity -> openMenu());
        ballHost = new NativeFloatingBallHost(host, (method, message, id, callback) ->
                callback.failure("floating_ball_method_unsupported"), profile.account.providerKey,
                "cn", profile.account.applicationId, profile.account.distributionId,
                profile.sandbox ? "sandbox" : "production",
                targets, profile.account.label("账号"),
                profile.account.label("打开账号中心"));
        ballHost.setIconLoader((url, loaded) -> NativeFloatIconLoader.load(url,
                bitmap -> loaded.loaded(bitmap)));
        ballHost.setDragHideLabel(profile.account.label("拖到此处隐藏"));
        ballHost.setMenuPresenter(this::openMenu);
        // Pushes the first manifest; with no session yet the overlay is disabled.
        applyBallConfig();
        // Unlike the other helpers, this token supplier does not check resumed, only that a
        // session exists.
        playerCenter = new NativePlayerCenter(host, profile.account, task -> {
            Thread thread = new Thread(task, "unified-player-center");
            thread.setDaemon(true);
            thread.start();
        }, () -> session == null ? null : session.optString("access_token", null),
                this::refreshPlayerCenter, this::openBindings);
        playerCenter.setLegalLinks(profile.terms.termsUrl, profile.privacyUrl);
    }

    /**
     * Swaps the session on the UI thread. All open surfaces and helpers are closed and the wallet
     * state is reset before the new value is stored. The ball config returns to defaults until
     * configurationChanged supplies server values. With null the ball is paused; otherwise it is
     * shown if resumed, and the customer, gift and wallet data are refetched.
     */
    void session(JSONObject value) {
        host.runOnUiThread(() -> {
            playerCenter.reset();
            dismissMenu();
            portal.close();
            orders.close();
            wallet.close();
            globalClient.clear();
            // The revision bump makes any capability reply still in flight for the old session be
            // discarded.
            walletEnabled = false; walletReading = false; walletRevision++;
            // Runs before session is overwritten, so the gift UI sees both the previous and the
            // new value.
            giftUi.session(session, value);
            session = value;
            customer.session(value);
            gifts.session(value);
            playerCenter.refresh();
            ballConfig = new NativeFloatBallConfig();
            applyBallConfig();
            if (value == null) {
                dismissMenu();
                ballHost.pause();
            } else {
                // Reads the new session, so show() passes its session check here.
                if (resumed) show();
                customer.refresh(null);
                gifts.refresh(null);
                refreshWalletCapability();
            }
        });
    }

    /**
     * The wallet check runs now, but showing the ball is posted to the decor view's message queue
     * rather than run inline.
     */
    void resume() {
        resumed = true;
        customer.resume();
        gifts.resume();
        refreshWalletCapability();
        host.getWindow().getDecorView().post(this::show);
    }

    /**
     * Tears down transient UI and invalidates pending wallet reads. The session is kept, so a
     * later resume can show the ball again.
     */
    void pause() {
        resumed = false;
        portal.close();
        orders.close();
        wallet.close(); walletRevision++; walletReading = false; walletEnabled = false;
        customer.pause();
        gifts.pause();
        giftUi.pause();
        dismissMenu();
        ballHost.pause();
    }

    /**
     * Clears the session first, then reuses pause for the shared teardown before closing the
     * remaining helpers.
     */
    void destroy() {
        playerCenter.close();
        session = null; pause(); globalClient.clear(); customer.destroy();
        gifts.destroy();
        giftUi.close();
        ballHost.close();
    }

    private boolean playerCenterUnread() {
        return playerCenter != null && playerCenter.hasUnread();
    }

    /**
     * Player-center callback. The feedback entry gets a null action when the player center is
     * unavailable, plus the current unread flag.
     */
    private void refreshPlayerCenter() {
        refreshMenu();
        if (playerCenter == null) return;
        ballHost.setFeedbackEntry(profile.account.label("反馈问题"),
                playerCenter.available() ? playerCenter::openFeedback : null,
                playerCenterUnread());
    }

    /**
     * Shows the binding menu for the session captured now. The supplier lets the menu check that
     * the binding still matches the live session. On completion the newest session snapshot, if
     * any, goes to reauthenticate. The dialog takes over the menu field like the others.
     */
    private void openBindings() {
        JSONObject current = session;
        if (current == null) return;
        Dialog opened = NativeTapBindingMenu.show(host, profile.account, current,
                "", () -> NativeTapBindingSession.same(current, session), () -> {
            JSONObject fresh = NativePhoneBindingSession.latest(current, session);
            if (fresh != null) reauthenticate.run(fresh);
        });
        menu = opened;
        opened.setOnDismissListener(dialog -> {
            if (menu == opened) menu = null;
        });
    }

    /**
     * Asks the server whether K-coin reading is enabled. Returns at once when paused, signed out
     * or already reading. The session and revision are captured, and the reply is applied only if
     * neither changed and the host is still resumed. A discarded reply leaves walletReading alone,
     * because every path that makes it stale (session change or pause) already clears the flag.
     */
    private void refreshWalletCapability() {
        if (!resumed || session == null || walletReading) return; walletReading = true; long rev=walletRevision; JSONObject request=session;
        Thread thread = new Thread(() -> {
            boolean enabled = false;
            try {
                JSONObject response = new NativeAccountHttpClient(profile.account).request(
                        new JSONObject().put("operation", "kcoin_capabilities")
                                .put("accessToken", request.getString("access_token"))
                                .put("body", new JSONObject().put("wallet_version", 1)));
                // The answer must sit at body.data.read_enabled; a missing key throws and leaves
                // the wallet disabled.
                enabled = response.getJSONObject("body").getJSONObject("data")
                        .getBoolean("read_enabled");
            } catch (Exception ignored) {
                // Any failure leaves the wallet unavailable.
            }
            final boolean result = enabled;
            host.runOnUiThread(() -> {
                // A false answer also closes any open wallet; the menu rows refresh either way so
                // the K-coin row appears or disappears.
                if (rev!=walletRevision||request!=session||!resumed) return; walletReading=false; walletEnabled=result; if(!result) wallet.close(); refreshMenu();
            });
        }, "unified-cn-kcoin-capability");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Resumes the ball only with a session and a live activity; pause and sign-out hide it with
     * ballHost.pause.
     */
    private void show() {
        if (resumed && session != null && !host.isFinishing() && !host.isDestroyed())
            ballHost.resume();
    }

    private void applyBallConfig() {
        try {
            JSONArray manifestEntries = new JSONArray().put(new JSONObject()
                    .put("key", "account").put("target", "sdk://account")
                    .put("label", profile.account.label("个人信息")).put("order", 0)
                    .put("enabled", true));
            JSONObject experience = new JSONObject()
                    .put("enabled", session != null && ballConfig.isShowStatus())
                    .put("position", "right")
                    .put("icon_url", ballConfig.getIconUrl())
                    .put("entries", manifestEntries);
            ballHost.applyRuntimeManifest(new JSONObject().put("schema_version", 1)
                    .put("market", "cn")
                    .put("application_id", profile.account.applicationId)
                    .put("distribution_id", profile.account.distributionId)
                    .put("environment", profile.sandbox ? "sandbox" : "production")
                    .put("providers", new JSONArray().put(new JSONObject()
                            .put("key", profile.account.providerKey).put("enabled", true)
                            .put("capabilities", new JSONArray().put("floating_ball"))))
                    .put("experience", new JSONObject().put("overlay",
                            new JSONObject().put("floating_ball", experience))));
        } catch (JSONException impossible) {
            // Keys are constants and no value is a non-finite number, so put is not expected to
            // throw; any failure is raised as an unchecked exception.
            throw new IllegalStateException("floating_ball_projection_invalid", impossible);
        }
    }

    /**
     * Clearing the field after dismiss means a later dismiss listener finds nothing to clear.
     */
    private void dismissMenu() {
        if (menu == null) return;
        menu.dismiss();
        menu = null;
    }

    /**
     * Dialogs of other kinds held in menu are left untouched.
     */
    private void refreshMenu() {
        if (menu instanceof NativeFloatingBallHost.MaturePanel) {
            // Only the existing panel's rows are refreshed; the dialog itself
            // is not rebuilt here.
            ((NativeFloatingBallHost.MaturePanel) menu).refreshActions();
        }
    }

    /**
     * Runs on the customer refresher's thread. It returns body.data, and any missing field throws
     * back to the refresher.
     */
    private JSONObject contactData(JSONObject generation) throws Exception {
        return new NativeAccountHttpClient(profile.account).request(
                new JSONObject().put("operation", "floating_ball_config_customer")
                        .put("body", new JSONObject().put("customer_service_version", 2))
                        .put("accessToken", generation.getString("access_token")))
                .getJSONObject("body").getJSONObject("data");
    }

    /**
     * Requests the first page of gift context with the session's token and returns body.data;
     * missing fields throw to the refresher.
     */
    private JSONObject giftData(JSONObject generation) throws Exception {
        return new NativeAccountHttpClient(profile.account).request(
                new JSONObject().put("operation", "gift_context")
                        .put("body", new JSONObject().put("page", 1))
                        .put("accessToken", generation.getString("access_token")))
                .getJSONObject("body").getJSONObject("data");
    }

    /**
     * Ignores its arguments; it only refreshes an open menu while the activity is live and
     * resumed.
     */
    private void giftChanged(JSONObject generation, boolean ready) {
        if (!resumed || host.isFinishing() || host.isDestroyed()) return;
        refreshMenu();
    }

    /**
     * UI-thread callback from the customer refresher. A non-null shell replaces the config with
     * its icon, visibility and customer-service flag. If the shell disables the ball, every open
     * surface closes and the ball pauses. Otherwise the open panel refreshes, and an open customer
     * panel is redrawn with contacts or a status line.
     */
    private void configurationChanged(JSONObject shell,
                                      NativeCustomerContact contacts,
                                      boolean loading) {
        if (!resumed || host.isFinishing() || host.isDestroyed()) return;
        if (shell != null) {
            NativeFloatBallConfig next = new NativeFloatBallConfig();
            next.setIconUrl(shell.optString("icon_url", ""));
            // A shell without enabled counts as disabled, so the branch below hides everything.
            next.setShowStatus(shell.optBoolean("enabled", false));
            next.setShowCustomerService(contacts != null && contacts.visible());
            ballConfig = next;
            applyBallConfig();
            if (!next.isShowStatus()) {
                dismissMenu();
                portal.close();
                orders.close();
                wallet.close();
                giftUi.close();
                ballHost.pause();
                return;
            }
            show();
        }
        refreshMenu();
        if (menu instanceof NativeCustomerServicePanel) {
            NativeCustomerServicePanel panel =
                    (NativeCustomerServicePanel) menu;
            JSONObject generation = session;
            if (contacts != null) {
                panel.render(contacts, contact -> openContact(
                        generation, contacts, contact));
            } else {
                // With no contacts, the loading flag picks the message, and a retry action is
                // offered only when the read failed rather than still loading.
                panel.renderStatus(profile.account.label(loading
                                ? "正在读取客服配置…" : "客服配置读取失败，请重试"),
                        loading ? null : () -> customer.refresh(null));
            }
        }
    }

    /**
     * Forces a fresh contact read, then opens the customer panel only if the session is unchanged,
     * the activity is live, no other dialog is open and the ball is still enabled. Unusable
     * contacts give a toast instead, with one message for a failed read (null) and another for a
     * hidden service.
     */
    private void openCustomer(JSONObject generation) {
        customer.refresh(contacts -> {
            if (generation != session || !resumed || host.isFinishing()
                    || host.isDestroyed()) return;
            // If another dialog opened while the refresh ran, it wins and no panel is added.
            if (menu != null) return;
            if (contacts == null || !contacts.visible()) {
                Toast.makeText(host, profile.account.label(contacts == null
                        ? "客服配置读取失败，请稍后重试"
                        : "客服暂不可用"), Toast.LENGTH_SHORT).show();
                return;
            }
            if (!ballConfig.isShowStatus()) return;
            NativeCustomerServicePanel panel = new NativeCustomerServicePanel(
                    host, contacts,
                    contact -> openContact(generation, contacts, contact));
            menu = panel;
            panel.setOnDismissListener(dialog -> {
                if (menu == panel) menu = null;
            });
            panel.show();
        });
    }

    private void openGifts(JSONObject generation) {
        // An unchanged snapshot of a still-current binding counts as the same
        // session.
        gifts.refresh(context -> {
            if ((generation != session
                    && !NativeTapBindingSession.same(generation, session))
                    || !resumed || host.isFinishing() || host.isDestroyed()) return;
            if (menu != null) return;
            // A null context means the gift read failed, so a toast replaces the gift UI.
            if (context == null) {
                Toast.makeText(host, profile.account.label("礼包服务暂不可用，请稍后重试"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            giftUi.open(context);
        });
    }

    /**
     * Captures the dialog on screen at tap time and drops the result if that dialog was replaced,
     * closed or is not a customer panel. permits decides whether the chosen entry still holds in
     * the new snapshot.
     */
    private void openContact(JSONObject generation,
                             NativeCustomerContact previous,
                             NativeCustomerContact.Entry selected) {
        // Every tap is re-checked against the newest contact snapshot; a
        // changed snapshot only re-renders the open panel.
        Dialog panelOwner = menu;
        customer.refresh(contacts -> {
            if (menu != panelOwner || !(panelOwner instanceof NativeCustomerServicePanel)
                    || !panelOwner.isShowing()) return;
            if (contacts == null) {
                Toast.makeText(host,
                        profile.account.label("客服配置读取失败，请重试"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            if (!contacts.permits(previous, selected)) {
                NativeCustomerServicePanel replacement =
                        (NativeCustomerServicePanel) panelOwner;
                replacement.render(contacts, contact ->
                        openContact(generation, contacts, contact));
                Toast.makeText(host,
                        profile.account.label("客服配置已更新，请重新选择"),
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Reached only when the entry is still allowed, so the action uses the entry the user
            // tapped.
            performContact(selected);
        });
    }

    /**
     * Types 1 and 2 copy the account to the clipboard, 3 dials it, 4 opens actionUrl. Any other
     * type, a null URL, a missing clipboard or a failed launch ends in the same toast through the
     * catch. For example, type 3 with account 12345 opens the dialer on tel:12345.
     */
    private void performContact(NativeCustomerContact.Entry contact) {
        try {
            if (contact.type == 1 || contact.type == 2) {
                ClipboardManager clipboard =
                        (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
                // Thrown only to reach the shared failure toast.
                if (clipboard == null) throw new Exception();
                clipboard.setPrimaryClip(ClipData.newPlainText(contact.name, contact.account));
                Toast.makeText(host, profile.account.label("已复制") + contact.name,
                        Toast.LENGTH_SHORT).show();
            } else if (contact.type == 3) {
                host.startActivity(new Intent(Intent.ACTION_DIAL,
                        Uri.fromParts("tel", contact.account, null)));
            } else if (contact.type == 4 && contact.actionUrl != null) {
                host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contact.actionUrl)));
            } else throw new Exception();
        } catch (Exception ignored) {
            Toast.makeText(host, profile.account.label("暂时无法打开，请稍后重试"),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a neutral heading, then fetches the display profile on a daemon thread. The reply is
     * used only if its player_account_id equals the one in the captured session, and applied only
     * if the same panel is still open, the host resumed and the binding unchanged. A null username
     * with nickname "abc" shows "abc"; both empty shows the generic player label.
     */
    private void accountHeader(NativeFloatingBallHost.MaturePanel panel, JSONObject generation) {
        panel.heading(profile.account.label("账号"));
        Thread thread = new Thread(() -> {
            try {
                JSONObject response = new NativeAccountHttpClient(profile.account).request(
                        new JSONObject().put("operation", "cn_profile_display")
                                .put("body", new JSONObject().put("presentation_version", 1))
                                .put("accessToken", generation.getString("access_token")));
                JSONObject data = response.getJSONObject("body").getJSONObject("data");
                JSONObject auth = generation.optJSONObject("session");
                if (auth == null || !auth.optString("player_account_id").equals(
                        data.opt("player_account_id"))) return;
                String username = data.isNull("username") ? "" : data.getString("username");
                // A missing nickname throws and the fetch is abandoned.
                String nickname = data.getString("nickname");
                String visible = !username.isEmpty() ? username :
                        (!nickname.isEmpty() ? nickname : profile.account.label("玩家"));
                host.runOnUiThread(() -> {
                    if (menu == panel && panel.isShowing() && resumed
                            && NativeTapBindingSession.same(generation, session)) {
                        panel.heading(visible);
                    }
                });
            } catch (Exception ignored) {
                // On failure the neutral title remains.
            }
        }, "unified-cn-account-header");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Opens only when resumed, signed in, ball enabled, activity alive and no other dialog open.
     * It starts customer, gift, portal and wallet refreshes so their rows can appear when replies
     * arrive, then builds the panel for the session captured now.
     */
    private void openMenu() {
        if (!resumed || session == null || !ballConfig.isShowStatus()
                || host.isFinishing() || host.isDestroyed() || menu != null) return;
        JSONObject generation = session;
        customer.refresh(null);
        gifts.refresh(null);
        portal.refresh();
        refreshWalletCapability();
        NativeFloatingBallHost.MaturePanel panel =
                NativeFloatingBallHost.MaturePanel.menu(host,
                profile.account.label("账号"), profile.account.label("关闭"));
        // Set before accountHeader runs, so the header's menu == panel check can succeed.
        menu = panel;
        accountHeader(panel, generation);
        // Rows come from a supplier rather than a fixed list. Personal info and orders always come
        // first and sign-out last; the rows between depend on wallet, gift, customer,
        // player-center and portal availability at build time.
        panel.grid(profile.account.label("功能"), () -> {
            List<NativeFloatingBallHost.MaturePanel.Action> actions = new ArrayList<>();
            actions.add(menuAction(panel, generation,
                    profile.account.label("个人信息"), R.drawable.mch_tab_icon_wo_n, "account"));
            actions.add(menuAction(panel, generation, profile.account.label("订单"),
                    R.drawable.mch_pay_record_check, "orders"));
            if (walletEnabled) actions.add(menuAction(panel, generation,
                    profile.account.label("K币"), R.drawable.mch_pay_record_check, "wallet"));
            if (gifts.available()) actions.add(menuAction(panel, generation, profile.account.label("礼包码"),
                    R.drawable.mch_tab_icon_libao_n, "gifts"));
            if (customer.visible()) actions.add(menuAction(panel, generation, profile.account.label("客服联系方式"),
                    R.drawable.mch_tab_icon_kefu_n, "customer"));
            if (playerCenter.available()) actions.add(new NativeFloatingBallHost.MaturePanel.Action(
                    profile.account.label("反馈问题"), playerCenter.hasUnread(),
                    android.R.drawable.ic_menu_send, () -> {
                        // Ignore taps from a panel opened for an older session.
                        if (generation != session) return;
                        panel.dismiss();
                        playerCenter.openFeedback();
                    }));
            if (portal.available("community")) actions.add(menuAction(panel,
                    generation, profile.account.label("玩家群"), android.R.drawable.ic_menu_share,
                    "community"));
            if (portal.available("recommendations")) actions.add(menuAction(panel,
                    generation, profile.account.label("更多游戏"),
                    android.R.drawable.ic_menu_gallery, "recommendations"));
            actions.add(menuAction(panel, generation, profile.account.label("退出登录"),
                    R.drawable.mch_tab_icon_zhuxiao_n, "switch"));
            return actions;
        });
        panel.setOnDismissListener(dialog -> {
            if (menu == panel) menu = null;
        });
        panel.show();
    }

    private NativeFloatingBallHost.MaturePanel.Action menuAction(
            NativeFloatingBallHost.MaturePanel panel, JSONObject generation,
            String label, int icon, String kind) {
        Runnable click = () -> {
            if (menu != panel || !panel.isShowing() || !resumed) return;
            panel.dismiss();
            if ("gifts".equals(kind)) {
                if (generation == session
                        || NativeTapBindingSession.same(generation, session)) {
                    openGifts(session);
                }
                return;
            }
            // Other actions only run for the session the panel was opened with.
            if (generation != session) return;
            if ("account".equals(kind)) playerCenter.openProfile();
            else if ("switch".equals(kind)) new AlertDialog.Builder(host)
                    .setTitle(profile.account.label("退出登录"))
                    .setMessage(profile.account.label("退出当前账号并返回登录页？"))
                    .setNegativeButton(profile.account.label("取消"), null)
                    .setPositiveButton(profile.account.label("退出登录"),
                            (confirmation, choice) -> {
                                // Rechecked at confirmation because the session can change while
                                // the dialog is shown.
                                if (generation == session) switchAccount.run(generation);
                            }).show();
            else if ("customer".equals(kind)) openCustomer(generation);
            else if ("community".equals(kind)
                    || "recommendations".equals(kind)) {
                portal.open(kind);
            }
            else if ("orders".equals(kind)) orders.open();
            else if ("wallet".equals(kind)) { if (walletEnabled) wallet.open(); }
            else {
                // Remaining kinds open a legal page: terms uses the terms URL and any other kind
                // the privacy URL. A failed launch shows a toast.
                String url = "terms".equals(kind) ? profile.terms.termsUrl : profile.privacyUrl;
                try { host.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception ignored) { Toast.makeText(host,
                        profile.account.label("暂时无法打开，请稍后重试"), Toast.LENGTH_SHORT).show(); }
            }
        };
        String restored = NativeFloatingBallHost.menuIcon("sdk://" + ("switch".equals(kind)
                ? "switch_account" : "customer".equals(kind) ? "support" : kind));
        return restored == null
                ? new NativeFloatingBallHost.MaturePanel.Action(label, false, icon, click)
                : NativeFloatingBallHost.MaturePanel.Action.packaged(
                host, label, restored, click);
    }
}
