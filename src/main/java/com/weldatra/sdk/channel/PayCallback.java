/*
 * Receives a channel payment outcome: the CP order id, a failure message, or a cancellation.
 */
package com.weldatra.sdk.channel;

public interface PayCallback {
    void onSuccess(String cpOrderId);

    void onFailure(String message);

    void onCancel();
}
