/*
 * Wraps another payment launcher and adds checks and a deferred paid report for accounts whose
 * session's authentication_provider is "taptap"; all other accounts pass straight to the wrapped
 * wallet. beforeRequest copies the current account into a thread-local, and launch on the same
 * thread uses that copy to validate the order and call checkPaymentForSession through reflection.
 * launch then stores a PENDING marker through NativeTapReportOnce in SharedPreferences and
 * delegates to the wallet. A single daemon worker runs reconcile, which queries merchant status
 * for pending markers and submits verified paid amounts, retrying every 30 seconds within a
 * bounded budget. session, onPause, onResume and close steer that scheduling through shared
 * volatile fields.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dorronex.sdk.bridge.UnifiedSdkBridge;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class NativeTapPaymentGuard implements NativePaymentLauncher {
    /**
     * One daemon thread means reconcile runs never overlap and never keep the process alive.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "unified-tap-paid-report"); t.setDaemon(true); return t;
    });
    /**
     * True while a reconcile run is queued or running; schedule claims it by compare-and-set and
     * reconcile releases it, so at most one run is pending.
     */
    private final AtomicBoolean scheduled = new AtomicBoolean();
    /**
     * The account captured by beforeRequest is read by launch on the same thread; launch removes
     * it in every outcome.
     */
    private final ThreadLocal<JSONObject> requestAccount = new ThreadLocal<>();
    private final Activity owner;
    private final NativeAccountHttpClient.Config config;
    private final NativePaymentLauncher wallet;
    private final NativePaymentHttpClient client;
    private final SharedPreferences prefs;
    private final NativeTapReportOnce reports;
    /**
     * A private copy of the latest account; null means no session and stops any further
     * scheduling.
     */
    private volatile JSONObject current;
    private volatile boolean closed;
    private volatile boolean foreground = true;
    /**
     * Counts reconcile retries; session, onResume and every Tap launch reset it, and reconcile
     * stops rescheduling once it reaches 10.
     */
    private final AtomicInteger polls = new AtomicInteger();

    public NativeTapPaymentGuard(Activity owner, NativeAccountHttpClient.Config config, NativePaymentLauncher wallet) {
        this.owner = owner; this.config = config; this.wallet = wallet;
        this.client = new NativePaymentHttpClient(config, "production");
        // Each key is "p_" + player account id + "_" + order id, and each value is a
        // NativeTapReportOnce state.
        this.prefs = owner.getSharedPreferences(config.storageNamespace() + "_tap_paid_v1", Activity.MODE_PRIVATE);
        this.reports = new NativeTapReportOnce(new NativeTapReportOnce.Store() {
            @Override public int read(String key) { return prefs.getInt(key, NativeTapReportOnce.ABSENT); }
            // commit() writes synchronously and reports success, so a failed disk write makes
            // remember, begin and complete return false.
            @Override public boolean write(String key, int state) { return prefs.edit().putInt(key, state).commit(); }
        });
    }

    public void session(JSONObject account) {
        // The round trip through a string decouples the copy from the caller's object; input that
        // cannot be parsed clears the session.
        try { current = account == null ? null : new JSONObject(account.toString()); }
        catch (Exception e) { current = null; }
        polls.set(0); schedule(0);
    }

    public void onPause() { foreground = false; }

    /**
     * Coming back to the foreground restarts the retry budget and reconciles after one second.
     */
    public void onResume() { foreground = true; polls.set(0); schedule(1); }

    private static boolean isTap(JSONObject account) {
        JSONObject session = account == null ? null : account.optJSONObject("session");
        return session != null && "taptap".equals(session.optString("authentication_provider"));
    }

    /**
     * Throws when the session or the player id is missing; every caller turns that into a failure.
     */
    private static String ownerKey(JSONObject account) throws Exception {
        return "p_" + account.getJSONObject("session").getString("player_account_id") + "_";
    }

    /**
     * Detects a session switch during a blocking step: it needs the object to be open and the
     * access token, session id and generation to all match current, and any missing field yields
     * false.
     */
    private boolean unchanged(JSONObject account) {
        try {
            return !closed && current != null && account.getString("access_token").equals(current.getString("access_token")) && account.getJSONObject("session").getString("id").equals(current.getJSONObject("session").getString("id")) && account.getJSONObject("session").getLong("generation") == current.getJSONObject("session").getLong("generation");
        } catch (Exception e) { return false; }
    }

    /**
     * A body whose accessToken differs from the current session's token, for example "a" against
     * "b", is rejected as payment_session_changed.
     */
    @Override public void beforeRequest(JSONObject body) throws NativePaymentHttpClient.Failure {
        JSONObject account = current;
        try {
            if (account == null || !account.getString("access_token").equals(body.getString("accessToken"))) throw new Exception();
            requestAccount.set(new JSONObject(account.toString()));
        } catch (Exception e) { requestAccount.remove(); throw new NativePaymentHttpClient.Failure("payment_session_changed"); }
    }

    @Override public JSONObject launch(JSONObject order, String orderId) throws NativePaymentHttpClient.Failure {
        JSONObject account = requestAccount.get();
        // Failure codes propagate unchanged, and any other exception, including a timeout or a
        // reflection error, becomes taptap_payment_restricted.
        try {
            if (account == null || !unchanged(account)) throw new NativePaymentHttpClient.Failure("payment_session_changed");
            if (!isTap(account)) return wallet.launch(order, orderId);
            // Refused on the main looper because callOfficial blocks for up to 35 seconds.
            if (Looper.myLooper() == Looper.getMainLooper()) throw new Exception();
            // A new payment is blocked while any earlier order for the same player is SENDING or
            // UNKNOWN.
            for (String key : prefs.getAll().keySet()) if (key.startsWith(ownerKey(account)) && reports.unresolved(key)) throw new NativePaymentHttpClient.Failure("taptap_payment_report_pending");
            JSONObject data = order.getJSONObject("body").getJSONObject("data");
            Object amount = data.opt("amount_minor");
            // The order id must have 26 characters: the first is 0–7, and the rest are digits or
            // lowercase letters other than i, l, o and u. amount_minor must be a JSON integer from
            // 1 to Integer.MAX_VALUE, so intValue is exact; 600 passes, but 0 or 600.0 fail.
            if (!orderId.matches("[0-7][0-9a-hjkmnp-tv-z]{25}") || !orderId.equals(data.optString("native_order_id")) || !"cn".equals(data.optString("market")) || !"production".equals(data.optString("environment")) || !"CNY".equals(data.optString("currency")) || !Boolean.TRUE.equals(data.opt("merchant_checkout_prepared")) || !Boolean.FALSE.equals(data.opt("payment_completed")) || !Boolean.FALSE.equals(data.opt("fulfillment_authorized")) || !((amount instanceof Integer) || (amount instanceof Long)) || ((Number) amount).longValue() <= 0 || ((Number) amount).longValue() > Integer.MAX_VALUE || !unchanged(account)) throw new Exception();
            callOfficial("checkPaymentForSession", account, ((Number) amount).intValue());
            // The marker is written before the wallet launches, so reconcile can find the order
            // even if the launch fails; an existing marker counts as success.
            if (!unchanged(account) || !reports.remember(ownerKey(account) + orderId)) throw new Exception();
            // Whether the wallet returns or throws, the retry budget is reset and a reconcile run
            // is scheduled one second later.
            try { return wallet.launch(order, orderId); } finally { polls.set(0); schedule(1); }
        } catch (NativePaymentHttpClient.Failure e) { throw e; }
        catch (Exception e) { throw new NativePaymentHttpClient.Failure("taptap_payment_restricted"); }
        finally { requestAccount.remove(); }
    }

    /**
     * Blocks until the reflective call's callback fires or 35 seconds pass; once keeps only the
     * first callback, and after a timeout it is set so that late callbacks are ignored.
     */
    private void callOfficial(String method, JSONObject account, int amount) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean once = new AtomicBoolean();
        String[] failure = {"taptap_payment_check_failed"};
        UnifiedSdkBridge.Callback callback = new UnifiedSdkBridge.Callback() {
            @Override public void success(JSONObject value) { if (once.compareAndSet(false, true)) { failure[0] = null; done.countDown(); } }
            @Override public void failure(String code) { if (once.compareAndSet(false, true)) { failure[0] = code; done.countDown(); } }
        };
        Class.forName("com.dorronex.sdk.cn.taptap.NativeTapTapUnityBootstrap").getMethod(method, Activity.class, String.class, long.class, int.class, UnifiedSdkBridge.Callback.class).invoke(null, owner, account.getJSONObject("session").getString("id"), account.getJSONObject("session").getLong("generation"), amount, callback);
        // A timeout throws a plain Exception, which launch maps to taptap_payment_restricted and
        // reconcile counts as a failed run.
        if (!done.await(35, TimeUnit.SECONDS)) { once.set(true); throw new Exception(); }
        if (failure[0] != null) throw new NativePaymentHttpClient.Failure(failure[0]);
    }

    /**
     * Accepts only a status object with exactly 14 keys that match this order, market,
     * application, distribution and session. It returns amount_minor when paid_verified is true
     * and 0 when false, so 600 with false gives 0; any mismatch throws.
     */
    public static int verifiedPaidAmount(JSONObject data, JSONObject account, NativeAccountHttpClient.Config config, String orderId) throws Exception {
        JSONObject session = account.getJSONObject("session");
        Object amount = data.opt("amount_minor"); Object generation = data.opt("session_generation");
        if (data.length() != 14 || !"native-payment-status-v1".equals(data.optString("schema")) || !"payment:status".equals(data.optString("scope")) || !"cn".equals(data.optString("market")) || !"production".equals(data.optString("environment")) || !config.applicationId.equals(data.optString("application_id")) || !config.distributionId.equals(data.optString("distribution_id")) || !orderId.equals(data.optString("native_order_id")) || !"CNY".equals(data.optString("currency")) || !session.getString("id").equals(data.optString("native_session_id")) || !session.getString("player_account_id").equals(data.optString("player_account_id")) || !(generation instanceof Integer || generation instanceof Long) || ((Number) generation).longValue() != session.getLong("generation") || !Boolean.FALSE.equals(data.opt("fulfillment_authorized")) || !(data.opt("paid_verified") instanceof Boolean) || !(amount instanceof Integer || amount instanceof Long) || ((Number) amount).longValue() <= 0 || ((Number) amount).longValue() > Integer.MAX_VALUE) throw new Exception();
        return data.getBoolean("paid_verified") ? ((Number) amount).intValue() : 0;
    }

    private void schedule(int delay) {
        // Does nothing when the guard is closed, in the background, not a Tap account, or already
        // has a run claimed.
        if (!closed && foreground && isTap(current) && scheduled.compareAndSet(false, true)) {
            // After close has shut the executor down, the claim is released so the flag is not
            // left set.
            try { worker.schedule(this::reconcile, delay, TimeUnit.SECONDS); } catch (RejectedExecutionException ignored) { scheduled.set(false); }
        }
    }

    private void reconcile() {
        // Works on a snapshot of current and releases the claim when conditions no longer hold.
        JSONObject account = current; if (closed || !foreground || !isTap(account)) { scheduled.set(false); return; }
        boolean pending = false; boolean failed = false;
        try {
            String namespace = ownerKey(account); int bounded = 0;
            for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                // Only PENDING markers of this player are queried; SENDING, UNKNOWN and REPORTED
                // are left alone.
                String key = entry.getKey(); if (!key.startsWith(namespace) || reports.state(key) != NativeTapReportOnce.PENDING) continue;
                // Malformed order suffixes are skipped, and at most 4 orders are queried per run;
                // the rest wait for the retry.
                String orderId = key.substring(namespace.length()); if (!orderId.matches("[0-7][0-9a-hjkmnp-tv-z]{25}")) continue;
                // The fifth and later valid orders set pending, which forces a retry.
                if (++bounded > 4) { pending = true; continue; }
                // If the session changed during the request, the loop stops without reporting.
                // Amount 0 means the order is not yet paid, so its marker stays PENDING and a
                // retry is requested.
                JSONObject status = client.request(new JSONObject().put("operation", "merchant_status").put("orderId", orderId).put("accessToken", account.getString("access_token")).put("body", new JSONObject())); int amount = verifiedPaidAmount(status.getJSONObject("body").getJSONObject("data"), account, config, orderId); if (!unchanged(account)) break; if (amount == 0) { pending = true; continue; }
                // Only the caller that moves the marker from PENDING to SENDING submits; complete
                // then records REPORTED, or UNKNOWN when the submit throws, and the exception
                // still marks the run as failed.
                if (reports.begin(key)) { boolean ok = false; try { callOfficial("submitPaidForSession", account, amount); ok = true; } finally { reports.complete(key, ok); } }
            }
        } catch (Exception e) { failed = true; } finally {
            // Clear the flag first so the retry below can claim it again.
            scheduled.set(false);
            // Starting from a reset counter, increments 1 through 9 reschedule, so at most nine
            // retries run 30 seconds apart.
            if ((failed || pending) && polls.incrementAndGet() < 10) schedule(30);
        }
    }

    @Override public JSONObject chooseWallet(JSONObject body) throws NativePaymentHttpClient.Failure { return wallet.chooseWallet(body); }
    @Override public void finishChoice() { wallet.finishChoice(); }
    /**
     * closed is set first so a queued run exits early; the worker is interrupted and the wallet is
     * closed too.
     */
    @Override public void close() { closed = true; worker.shutdownNow(); wallet.close(); current = null; }
}
