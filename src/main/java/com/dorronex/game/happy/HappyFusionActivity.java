package com.dorronex.game.happy;

import android.os.Bundle;

import com.dorronex.sdk.cn.NativeAccountPaymentUnityActivity;

/**
 * Native account and payment host that verifies the package and seeds the
 * backend URL preference before the shared activity starts.
 */
public final class HappyFusionActivity extends NativeAccountPaymentUnityActivity {
    private static final String EXPECTED_PACKAGE = "com.dallerio.yyj.game";
    private static final String PLAYER_PREFS_FILE = EXPECTED_PACKAGE + ".v2.playerprefs";
    private static final String BACKSTAGE_PREF = "happybabytd.network.formal.backstage";
    private static final String BACKSTAGE_URL = "https://game.backend.example/happy-gm";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Checked before super.onCreate, so a build under any other application id stops before
        // the shared activity starts.
        if (!EXPECTED_PACKAGE.equals(getPackageName())) {
            throw new IllegalStateException("happy_package_invalid");
        }
        // Write the HTTPS backend URL into the Unity player preferences.
        if (!getSharedPreferences(PLAYER_PREFS_FILE, MODE_PRIVATE)
            .edit()
            .putString(BACKSTAGE_PREF, BACKSTAGE_URL)
            .commit()) {
            // commit() is synchronous and reports failure, unlike apply(), so the value is stored
            // before super.onCreate runs.
            throw new IllegalStateException("happy_https_configuration_unavailable");
        }
        super.onCreate(savedInstanceState);
    }
}
