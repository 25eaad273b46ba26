/*
 * Receives a channel login outcome: LoginInfo on success, a message on failure, or a cancellation.
 */
package com.weldatra.sdk.channel;

import com.weldatra.sdk.cp.LoginInfo;

public interface LoginCallback {
    void onSuccess(LoginInfo loginInfo);

    void onFailure(String message);

    void onCancel();
}
