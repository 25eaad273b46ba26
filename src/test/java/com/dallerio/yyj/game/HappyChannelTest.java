/*
 * Drives the channel host activity through Stage scripts that call its Unity-facing methods, then
 * checks the printed lines for return values, Unity messages and errors. Provider and app settings
 * come from manifest metadata, which Stage.meta overrides before the next Stage.open. The tests
 * expect a blank app id, an empty app key or an unknown provider to stop the host from starting,
 * and a finished host to answer later invocations as unavailable.
 */
package com.dallerio.yyj.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorronex.game.happy.HappyChannelActivity;
import com.dorronex.sdk.bridge.UnifiedSdkUnityBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel host, run as Unity drives it, with the provider the manifest names (huawei). */
@RunWith(RobolectricTestRunner.class)
public class HappyChannelTest {
    /**
     * Script line that calls unifiedSdkInvoke with one JSON argument: the first %s is the provider
     * key and the second is the method. The Java escapes leave backslash-escaped quotes inside the
     * script's quoted string, and requestId is fixed at r1, which the assertions match.
     */
    private static final String INVOKE =
        "call unifiedSdkInvoke \"{\\\"requestId\\\":\\\"r1\\\",\\\"providerKey\\\":\\\"%s\\\",\\\"method\\\":\\\"%s\\\",\\\"payload\\\":{}}\"";

    @Test
    public void installsTheManifestProviderAndAnswersThroughIt() {
        Stage stage = Stage.open(HappyChannelActivity.class);
        String out = stage.run("call isUnifiedSdkAvailable\ncall unifiedSdkProviderKey\n"
            + String.format(INVOKE, "huawei", "account.login"));
        assertTrue(out, out.contains("returned: true\n"));
        assertTrue(out, out.contains("returned: huawei\n"));
        // The result goes to the HuaweiSDKBridge object and echoes the request id and provider
        // key, which shows the call was routed to the huawei provider the manifest names.
        assertTrue(out, out.contains("unity: HuaweiSDKBridge.OnUnifiedSdkResult("
            + "{\"requestId\":\"r1\",\"providerKey\":\"huawei\",\"ok\":false,\"error\":\"huawei_sdk_unavailable\"})"));
    }

    @Test
    public void anInvocationWithoutMethodIsInvalid() {
        String out = Stage.open(HappyChannelActivity.class).run(String.format(INVOKE, "huawei", ""));
        assertTrue(out, out.contains("\"error\":\"invalid_invocation\""));
    }

    @Test
    public void huaweiProductsReachTheIapOnlyWithTheHuaweiProvider() {
        String out = Stage.open(HappyChannelActivity.class).run("call huaweiQueryProducts");
        assertTrue(out, out.contains("unity: HuaweiSDKBridge.OnHuaweiProducts("));
        // With oppo as the provider, the Huawei product query is refused, and unified results go
        // to the PiFengSDKBridge object instead.
        Stage.meta("unified.channel.provider", "oppo");
        out = Stage.open(HappyChannelActivity.class).run("call huaweiQueryProducts\n"
            + String.format(INVOKE, "oppo", "pay"));
        assertTrue(out, out.contains("error: java.lang.IllegalStateException: huawei_provider_required"));
        assertTrue(out, out.contains("unity: PiFengSDKBridge.OnUnifiedSdkResult({\"requestId\":\"r1\",\"providerKey\":\"oppo\",\"ok\":false,\"error\":\"oppo_sdk_unavailable\"})"));
    }

    @Test
    public void metadataDecidesWhetherTheHostStarts() {
        // Each start check needs the earlier ones to pass, so each step sets the key the previous
        // step broke before breaking the next one; a blank app id counts as missing, as does the
        // empty app key below.
        Stage.meta("unified.channel.app_id", " ");
        assertStartFails("channel_app_id_missing");
        Stage.meta("unified.channel.app_id", "app-1");
        Stage.meta("unified.channel.provider", "unknown");
        assertStartFails("channel_provider_unsupported");
        Stage.meta("unified.channel.provider", "xiaomi");
        Stage.meta("unified.channel.app_key", "");
        assertStartFails("channel_app_key_missing");
    }

    @Test
    public void finishingDestroysTheBootstrapAndItsProvider() {
        Stage stage = Stage.open(HappyChannelActivity.class);
        stage.run("finish");
        // Sent straight to the bridge after finish, this call is answered for r2 with
        // provider_unavailable, while the scripted call that follows fails with
        // channel_provider_unavailable.
        UnifiedSdkUnityBridge.onUnityInvoke("{\"requestId\":\"r2\",\"providerKey\":\"huawei\",\"method\":\"pay\"}");
        String out = stage.run(String.format(INVOKE, "huawei", "pay"));
        assertTrue(out, out.contains("\"requestId\":\"r2\",\"providerKey\":\"huawei\",\"ok\":false,\"error\":\"provider_unavailable\""));
        assertTrue(out, out.contains("error: java.lang.IllegalStateException: channel_provider_unavailable"));
    }

    /**
     * A failed start must show both as the thrown error code and as isUnifiedSdkAvailable
     * returning false.
     */
    private static void assertStartFails(String code) {
        String out = Stage.open(HappyChannelActivity.class).run("call isUnifiedSdkAvailable");
        assertTrue(out, out.contains("error: java.lang.IllegalStateException: " + code));
        assertTrue(out, out.contains("returned: false"));
    }
}
