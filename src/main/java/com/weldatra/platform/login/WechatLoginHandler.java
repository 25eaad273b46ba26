/*
 * Placeholder WeChat login handler: isInstalled always returns false and the login, logout and
 * result methods do nothing.
 */
package com.weldatra.platform.login;

import android.app.Activity;
import android.content.Intent;

public class WechatLoginHandler {
    public boolean isInstalled(Activity activity) {
        return false;
    }

    public void login(Activity activity) {}

    public void logout() {}

    public void handleResult(int requestCode, int resultCode, Intent data) {}
}
