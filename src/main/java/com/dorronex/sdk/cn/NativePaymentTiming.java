/*
 * Logs how many milliseconds a payment stage took under a fixed log tag, and never throws.
 */
package com.dorronex.sdk.cn;

import android.util.Log;

final class NativePaymentTiming {
  static void mark(String stage, long startedAt) {
    try {
      // A negative difference is clamped to zero.
      long elapsed = Math.max(0L, System.nanoTime() / 1_000_000L - startedAt);
      Log.i("FusionSDK.PaymentTime", "stage=" + stage + " elapsed_ms=" + elapsed);
    } catch (Throwable ignored) {
      // Timing must never affect payment control flow.
    }
  }
}
