/*
 * Creates and immediately destroys a throwaway WebView on the activity's UI queue, at most once
 * unless an attempt is skipped or fails, and records how long it took.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.webkit.WebView;

import java.util.concurrent.atomic.AtomicBoolean;

/** Warms the local WebView component while the cashier is on screen. */
final class NativeWalletWarmup {
    /**
     * Set before posting so that repeated calls post only once; reset when the activity is gone or
     * construction throws, which allows a later retry.
     */
    private static final AtomicBoolean prepared = new AtomicBoolean();

    static void prepare(Activity activity) {
        if (!prepared.compareAndSet(false, true)) return;
        activity.getWindow().getDecorView().post(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                prepared.set(false);
                return;
            }
            long started = System.nanoTime() / 1_000_000L;
            WebView warmup = null;
            try {
                warmup = new WebView(activity);
                warmup.getSettings().setJavaScriptEnabled(false);
            } catch (Throwable ignored) {
                prepared.set(false);
            } finally {
                if (warmup != null) warmup.destroy();
                NativePaymentTiming.mark("local_webview_warmup", started);
            }
        });
    }
}
