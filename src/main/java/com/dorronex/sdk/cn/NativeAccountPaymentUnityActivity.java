package com.dorronex.sdk.cn;

import android.os.Bundle;

import com.dorronex.sdk.bridge.UnifiedSdkUnityBridge;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Unity host of the cn account and payment stack: builds the profile from the asset it ships,
 * creates the composite provider on the main thread and registers it with the Unity bridge, then
 * attaches the TapTap lifecycle (after the provider, which installs the TapTap host). Unity calls
 * unifiedSdkInvoke; answers come back as PiFengSDKBridge.OnUnifiedSdkResult.
 */
public class NativeAccountPaymentUnityActivity extends UnityPlayerActivity {
    private static final String PROFILE_ASSET = "unified-native-account.json";
    private static final String UNITY_OBJECT = "PiFengSDKBridge";
    private NativeAccountPaymentUnityProvider provider;
    private NativeTapUnityLifecycle tapLifecycle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        provider = new NativeAccountPaymentUnityProvider(this, new NativeAccountUnityProfile(profile()));
        UnifiedSdkUnityBridge.register(UNITY_OBJECT, provider);
        tapLifecycle = new NativeTapUnityLifecycle(this);
    }

    private JSONObject profile() {
        try (InputStream input = getAssets().open(PROFILE_ASSET)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalArgumentException("account_profile_invalid");
        }
    }

    public void unifiedSdkInvoke(String request) {
        UnifiedSdkUnityBridge.onUnityInvoke(request);
    }

    public boolean isNativeFusionAccountMode() {
        return provider != null;
    }

    /** The latest TapTap lifecycle snapshot, for polling. */
    public String nativeTapLifecycle() {
        return tapLifecycle == null ? "{}" : tapLifecycle.current();
    }

    public String nativeTapLifecycleBegin() {
        return tapLifecycle == null ? "{}" : tapLifecycle.currentBegin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (provider != null) provider.onResume();
        if (tapLifecycle != null) tapLifecycle.onResume();
    }

    @Override
    protected void onPause() {
        if (tapLifecycle != null) tapLifecycle.onPause();
        if (provider != null) provider.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (tapLifecycle != null) tapLifecycle.close();
        if (provider != null) provider.destroy();
        tapLifecycle = null;
        provider = null;
        super.onDestroy();
    }
}
