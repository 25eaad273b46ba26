/*
 * Placeholder one-tap login handler: isSupport always returns false and the init, login and result
 * methods do nothing.
 */
package com.weldatra.platform.login;

import android.app.Activity;
import android.content.Intent;

public class ShanYanLoginHandler {
    public void init(Activity activity) {}

    public boolean isSupport(Activity activity) {
        return false;
    }

    public void login(Activity activity) {}

    public void handleResult(int requestCode, int resultCode, Intent data) {}
}
