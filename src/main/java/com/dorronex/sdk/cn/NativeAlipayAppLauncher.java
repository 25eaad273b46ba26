/*
 * Launches a China-market payment from a worker thread and returns a redacted provider result.
 * launch checks the activity and the Alipay environment, then hands WeChat formats to their own
 * launchers. For Alipay it checks the checkout fields strictly and runs either PayTask for an
 * order string or NativeAlipayWapActivity for a WAP URL. It then logs a short status summary.
 * Known failures keep their NativePaymentHttpClient.Failure code, and any other throwable becomes
 * payment_provider_outcome_unknown. close sets a closed flag that is shared with the WeChat
 * launcher and dismisses the wallet-choice UI.
 */
package com.dorronex.sdk.cn;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class NativeAlipayAppLauncher implements NativePaymentLauncher {
    private final Activity activity; private final AtomicBoolean closed = new AtomicBoolean();
    private final NativeAccountHttpClient.Config uiConfig;

    public NativeAlipayAppLauncher(Activity activity, String environment,
                                   NativeAccountHttpClient.Config uiConfig) {
        // Only the "production" environment is accepted.
        if (activity == null || !"production".equals(environment))
            throw new IllegalArgumentException("payment_launcher_config_invalid");
        this.activity = activity; this.uiConfig = uiConfig;
    }

    public NativeAlipayAppLauncher(Activity activity, String environment) {
        this(activity, environment, null);
    }

    @Override
    public JSONObject launch(JSONObject action, String nativeOrderId) throws NativePaymentHttpClient.Failure {
        Map<String, String> result;
        try {
            if (closed.get() || activity.isFinishing() || activity.isDestroyed())
                throw new NativePaymentHttpClient.Failure("payment_activity_unavailable");
            // launch waits for the payment outcome, so it must not run on the main looper.
            if (Looper.myLooper() == Looper.getMainLooper())
                throw new NativePaymentHttpClient.Failure("payment_worker_required");
            // Sandbox mode is refused in addition to the production-only environment.
            if (EnvUtils.isSandBox())
                throw new NativePaymentHttpClient.Failure("payment_provider_environment_invalid");
            // WeChat formats are handed off before the Alipay checkout checks below run.
            if ("wechat_app_payreq".equals(action.getJSONObject("body").getJSONObject("data").getJSONObject("launch").opt("format")))
                return NativeWechatAppLauncher.launch(activity, action, nativeOrderId, closed);
            if ("wechat_h5_url".equals(action.getJSONObject("body").getJSONObject("data").getJSONObject("launch").opt("format")))
                return NativeWechatH5Activity.launch(activity, action, nativeOrderId);
            JSONObject checkout = action.getJSONObject("body").getJSONObject("data");
            JSONObject launch = checkout.getJSONObject("launch");
            Object amount = checkout.opt("amount_minor"); String payload = launch.getString("payload");
            // The amount must be an Integer or Long from 1 to 10,000,000,000 minor units, so 0 or
            // a Double is rejected; the flags must show a prepared checkout that is not yet
            // confirmed, paid or fulfilled; expires_at must be in the future; and the payload must
            // be 1 to 16,384 characters with no control characters.
            if (!nativeOrderId.equals(checkout.opt("native_order_id")) || !"cn".equals(checkout.opt("market"))
                    || !"production".equals(checkout.opt("environment")) || !"CNY".equals(checkout.opt("currency"))
                    || !(amount instanceof Integer || amount instanceof Long) || ((Number) amount).longValue() <= 0 || ((Number) amount).longValue() > 10_000_000_000L
                    || !Boolean.TRUE.equals(checkout.opt("merchant_checkout_prepared")) || !Boolean.FALSE.equals(checkout.opt("provider_order_confirmed"))
                    || !Boolean.FALSE.equals(checkout.opt("payment_completed")) || !Boolean.FALSE.equals(checkout.opt("fulfillment_authorized"))
                    || !future(checkout.getString("expires_at")) || (!"alipay_app_order".equals(launch.opt("format")) && !"alipay_wap_url".equals(launch.opt("format")))
                    || payload.length() < 1 || payload.length() > 16_384 || payload.matches("(?s).*\\p{Cntrl}.*"))
                throw new NativePaymentHttpClient.Failure("payment_checkout_invalid");
            // The WAP path returns only a status, which is wrapped under resultStatus so both
            // paths produce the same map shape.
            result = "alipay_wap_url".equals(launch.opt("format")) ? new HashMap<String, String>() {{ put("resultStatus", NativeAlipayWapActivity.launch(activity, payload)); }}
                    : new PayTask(activity).payV2(payload, true);
        } catch (NativePaymentHttpClient.Failure failure) { throw failure;
        } catch (Throwable ignored) { throw new NativePaymentHttpClient.Failure("payment_provider_outcome_unknown"); }
        try {
            String status = result == null ? "unknown" : result.get("resultStatus");
            // Only a four-digit status is logged as is; anything else becomes "unknown".
            status = status != null && status.matches("[0-9]{4}") ? status : "unknown";
            String diagnostics = result == null ? "" : String.valueOf(result.get("result")) + result.get("memo");
            // The log gets only an error-code-shaped match and two booleans, never the raw result
            // or memo text.
            Matcher detail = Pattern.compile("\\b(?:ALI[0-9]{5}|(?:ACQ|isv|ISP)\\.[A-Za-z0-9_.-]{2,80})\\b").matcher(diagnostics);
            Log.i("FusionSDK.Payment", "provider_code=" + status + " detail=" + (detail.find() ? detail.group() : "unavailable")
                    + " expiry_parameter=" + diagnostics.contains("time_expire") + " signature_parameter=" + diagnostics.contains("sign"));
            // The activity is checked again because it may have closed while the provider was
            // running.
            if (closed.get() || activity.isFinishing() || activity.isDestroyed())
                throw new NativePaymentHttpClient.Failure("payment_activity_unavailable");
            return NativeAlipayClientResult.redact(nativeOrderId, result);
        } catch (NativePaymentHttpClient.Failure failure) { throw failure;
        } catch (Throwable ignored) { throw new NativePaymentHttpClient.Failure("payment_provider_outcome_unknown"); }
    }

    /**
     * For example, a value ending ".123+08:00" loses its fraction and becomes "+0800", and "Z"
     * becomes "+0000"; a strict parse must then consume the whole string and land after the
     * current time.
     */
    private static boolean future(String value) {
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}(\\.[0-9]{1,6})?(Z|[+-][0-9]{2}:[0-9]{2})"))
            return false;
        String iso = value.replaceFirst("\\.[0-9]{1,6}", "").replaceFirst("Z$", "+0000").replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
        SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT); parser.setLenient(false);
        ParsePosition cursor = new ParsePosition(0); Date parsed = parser.parse(iso, cursor);
        return parsed != null && cursor.getIndex() == iso.length() && parsed.getTime() > System.currentTimeMillis();
    }

    @Override public JSONObject chooseWallet(JSONObject request) throws NativePaymentHttpClient.Failure {
        return NativeWalletChoice.choose(activity, request, uiConfig);
    }

    @Override public void finishChoice() {
        NativeWalletChoice.dismiss(activity); }

    /**
     * Sets closed first so a launch still in progress fails its activity checks, then closes
     * WeChat and wallet-choice UI.
     */
    @Override public void close() { closed.set(true); NativeWechatAppLauncher.close(activity); finishChoice(); }
}
