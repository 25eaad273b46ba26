/*
 * Runs payment operations for one provider name on a single background worker and reports each
 * outcome through the bridge callback. invoke checks the provider, operation and input on the
 * caller's thread, then queues a task that either asks the launcher to choose a wallet or sends
 * the request through the HTTP client. For checkout-and-launch, the task then hands the result to
 * the launcher. A shared closed flag is checked around every slow step.
 */
package com.dorronex.sdk.cn;

import com.dorronex.sdk.bridge.UnifiedSdkBridge;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class NativePaymentProvider implements UnifiedSdkBridge.Provider, AutoCloseable {
  private final NativePaymentHttpClient client;
  private final NativePaymentLauncher launcher;
  private final AtomicBoolean closed = new AtomicBoolean();
  private final AtomicBoolean launching = new AtomicBoolean();
  /**
   * One worker plus a four-slot queue: with one task running and four waiting, a sixth submission
   * is rejected and reported as busy. The idle thread may end after 30 seconds.
   */
  private final ThreadPoolExecutor requests = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(4), runnable -> {
    Thread thread = new Thread(runnable, "unified-cn-payment");
    thread.setDaemon(true);
    return thread;
  });

  public NativePaymentProvider(NativeAccountHttpClient.Config config, String environment) {
    this(new NativePaymentHttpClient(config, environment));
  }

  public NativePaymentProvider(NativePaymentHttpClient client) {
    this(client, null);
  }

  public NativePaymentProvider(NativePaymentHttpClient client, NativePaymentLauncher launcher) {
    if (client == null) {
      throw new IllegalArgumentException("payment_config_invalid");
    }
    this.client = client;
    this.launcher = launcher;
    requests.allowCoreThreadTimeOut(true);
  }

  @Override
  public void invoke(String provider, String operation, JSONObject input, UnifiedSdkBridge.Callback callback) {
    if (!"native_payment_cn".equals(provider)) {
      callback.failure("payment_provider_invalid");
      return;
    }
    boolean choose = "payment.choose_wallet".equals(operation);
    boolean launch = "payment.checkout_and_launch".equals(operation);
    if (!"payment.request".equals(operation) && !launch && !choose) {
      callback.failure("payment_operation_unsupported");
      return;
    }
    if (closed.get()) {
      callback.failure("payment_provider_closed");
      return;
    }
    final JSONObject fields;
    try {
      // Copying through the string form gives the queued task its own snapshot and caps input at
      // 32768 characters. A null or unparsable input becomes payment_fields_invalid.
      if (input == null || input.toString().length() > 32768) throw new Exception();
      fields = new JSONObject(input.toString());
    } catch (Exception exception) {
      callback.failure("payment_fields_invalid");
      return;
    }
    // Checkout-and-launch needs merchant_checkout as the input's operation, and both launcher
    // operations need a launcher. Both cases share one error code.
    if ((launch && !"merchant_checkout".equals(fields.opt("operation"))) || ((launch || choose) && launcher == null)) {
      callback.failure("payment_launcher_unavailable");
      return;
    }
    // At most one checkout-and-launch runs at a time. The flag is cleared in the task's finally
    // block, or on rejection below.
    if (launch && !launching.compareAndSet(false, true)) {
      callback.failure("payment_launch_busy");
      return;
    }
    long queueStartedAt = System.nanoTime() / 1_000_000L;
    try {
      requests.execute(() -> {
        NativePaymentTiming.mark("queue", queueStartedAt);
        long requestStartedAt = System.nanoTime() / 1_000_000L;
        String selectedMethod = null;
        try {
          // close() does not interrupt queued or running work, so each stage rechecks the flag and
          // drops its result once the provider is closed.
          if (closed.get()) {
            callback.failure("payment_provider_closed");
            return;
          }
          if (launch) selectedMethod = NativePaymentMethod.extract(fields);
          if (launch) launcher.beforeRequest(fields);
          JSONObject result = choose ? launcher.chooseWallet(fields) : client.request(fields);
          if (!choose) NativePaymentTiming.mark(fields.optString("operation"), requestStartedAt);
          if (closed.get()) {
            callback.failure("payment_provider_closed");
            return;
          }
          if (launch) launcher.finishChoice();
          if (launch) {
            String checkoutMethod = NativePaymentMethod.checkoutMethod(result);
            NativePaymentMethod.require(selectedMethod, checkoutMethod);
            // The server result is replaced by its status plus a body of ok true and the
            // launcher's data, tagged with the checkout method.
            result = new JSONObject()
              .put("status", result.getInt("status"))
              .put("body", new JSONObject().put("ok", true).put(
                "data",
                launcher.launch(result, fields.optString("orderId")).put("method_key", checkoutMethod)
              ));
          }
          if (closed.get()) {
            callback.failure("payment_provider_closed");
            return;
          }
          callback.success(result);
        } catch (NativePaymentHttpClient.Failure exception) {
          // Any failure calls finishChoice whenever a launcher exists, even for plain requests.
          if (launcher != null) launcher.finishChoice();
          callback.failure(exception.code);
        } catch (Throwable unexpected) {
          if (launcher != null) launcher.finishChoice();
          callback.failure("payment_provider_outcome_unknown");
        } finally {
          if (launch) launching.set(false);
        }
      });
    } catch (RejectedExecutionException exception) {
      if (launch) launching.set(false);
      // A rejection after shutdown reports closed; otherwise the queue was full.
      callback.failure(closed.get() ? "payment_provider_closed" : "payment_request_busy");
    }
  }

  @Override
  public void close() {
    // Setting the flag first makes new invokes and running tasks fail as closed before the
    // launcher and worker shut down.
    closed.set(true);
    if (launcher != null) launcher.close();
    requests.shutdown();
  }
}
