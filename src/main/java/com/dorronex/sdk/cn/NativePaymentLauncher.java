package com.dorronex.sdk.cn;

import org.json.JSONObject;

/**
 * Opens the wallet for a prepared checkout. NativePaymentProvider calls beforeRequest, then the
 * server, then finishChoice and launch, all on its payment worker.
 */
public interface NativePaymentLauncher {
    /** Checks the fields before the checkout request is sent; nothing to check by default. */
    default void beforeRequest(JSONObject fields) throws NativePaymentHttpClient.Failure {}

    JSONObject launch(JSONObject checkout, String orderId) throws NativePaymentHttpClient.Failure;

    JSONObject chooseWallet(JSONObject request) throws NativePaymentHttpClient.Failure;

    void finishChoice();

    void close();
}
