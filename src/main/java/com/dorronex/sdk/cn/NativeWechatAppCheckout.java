/*
 * Turns a checkout HTTP result into a WeChat app payment request only when every field passes
 * strict checks; otherwise it throws payment_checkout_invalid. parse checks status, flags, order
 * id, amount and key counts, then matches each launch field against a pattern, and it requires
 * expires_at to parse to a time after the given current time. The private constructor then copies
 * the checked strings.
 */
package com.dorronex.sdk.cn;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Strictly validated WeChat APP launch descriptor. */
final class NativeWechatAppCheckout {
    final String order;
    final String appId;
    final String partnerId;
    final String prepayId;
    final String nonceStr;
    final String timeStamp;
    final String sign;
    final String packageId;
    final String signatureMd5;
    /**
     * Epoch milliseconds parsed from expires_at, always later than the currentMilliseconds passed
     * to parse.
     */
    final long expiresAt;

    private NativeWechatAppCheckout(
        JSONObject data, JSONObject payload, JSONObject registration, long expiresAt
    ) throws Exception {
        this.order = data.getString("native_order_id");
        this.appId = payload.getString("appId");
        this.partnerId = payload.getString("partnerId");
        this.prepayId = payload.getString("prepayId");
        this.nonceStr = payload.getString("nonceStr");
        this.timeStamp = payload.getString("timeStamp");
        this.sign = payload.getString("sign");
        this.packageId = registration.getString("package_id");
        this.signatureMd5 = registration.getString("signature_md5");
        this.expiresAt = expiresAt;
    }

    static NativeWechatAppCheckout parse(JSONObject checkout, String order, long currentMilliseconds)
        throws NativePaymentHttpClient.Failure {
        try {
            Object status = checkout.opt("status");
            JSONObject body = checkout.getJSONObject("body");
            JSONObject data = body.getJSONObject("data");
            JSONObject launch = data.getJSONObject("launch");
            JSONObject payload = launch.getJSONObject("payload");
            JSONObject registration = launch.getJSONObject("registration");
            Object minor = data.opt("amount_minor");
            // Status must be a boxed Integer from 200 to 299, and amount_minor an integral JSON
            // number from 1 to 10,000,000,000. The flags require a prepared merchant checkout that
            // is not yet confirmed, paid or fulfilled.
            if (!(status instanceof Integer) || ((Integer) status) < 200 || ((Integer) status) >= 300
                    || !Boolean.TRUE.equals(body.opt("ok"))
                    || !order.equals(data.opt("native_order_id"))
                    || !"cn".equals(data.opt("market"))
                    || !"production".equals(data.opt("environment"))
                    || !"CNY".equals(data.opt("currency"))
                    || !(minor instanceof Integer || minor instanceof Long) || ((Number) minor).longValue() <= 0
                    || ((Number) minor).longValue() > 10_000_000_000L
                    || !Boolean.TRUE.equals(data.opt("merchant_checkout_prepared"))
                    || !Boolean.FALSE.equals(data.opt("provider_order_confirmed"))
                    || !Boolean.FALSE.equals(data.opt("payment_completed"))
                    || !Boolean.FALSE.equals(data.opt("fulfillment_authorized"))
                    || launch.length() != 3
                    || !"wechat_app_payreq".equals(launch.opt("format"))
                    || payload.length() != 7
                    || registration.length() != 2) {
                throw new Exception();
            }
            text(payload, "appId", "wx[A-Za-z0-9]{16}");
            text(payload, "partnerId", "[0-9]{6,20}");
            text(payload, "prepayId", "[A-Za-z0-9_=-]{1,128}");
            text(payload, "nonceStr", "[A-Za-z0-9_-]{1,64}");
            text(payload, "timeStamp", "[1-9][0-9]{0,11}");
            // packageValue must be exactly this value; it is checked but not stored.
            text(payload, "packageValue", "Sign=WXPay");
            text(payload, "sign", "[A-Za-z0-9+/]{342}==|[A-Za-z0-9+/]{683}=");
            text(registration, "package_id",
                "[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+");
            text(registration, "signature_md5", "[a-f0-9]{32}");
            String expiresAt = data.getString("expires_at");
            if (!expiresAt.matches(
                "[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}"
                    + "(\\.[0-9]{1,6})?(Z|[+-][0-9]{2}:[0-9]{2})")) {
                throw new Exception();
            }
            // SimpleDateFormat's Z pattern takes +HHMM, so the fraction is dropped, Z becomes
            // +0000 and a colon offset loses its colon; for example "...T03:04:05.123+08:00"
            // becomes "...T03:04:05+0800".
            String normalized = expiresAt
                .replaceFirst("\\.[0-9]{1,6}", "")
                .replaceFirst("Z$", "+0000")
                .replaceFirst("([+-][0-9]{2}):([0-9]{2})$", "$1$2");
            SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
            // Non-lenient parsing rejects out-of-range fields such as month 13, and the position
            // check rejects trailing text.
            formatter.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = formatter.parse(normalized, position);
            if (parsed == null || position.getIndex() != normalized.length()
                || parsed.getTime() <= currentMilliseconds) {
                throw new Exception();
            }
            return new NativeWechatAppCheckout(data, payload, registration, parsed.getTime());
        } catch (Exception exception) {
            throw new NativePaymentHttpClient.Failure("payment_checkout_invalid");
        }
    }

    /**
     * Requires an actual String that matches the whole pattern; non-string values fail even if
     * their string form would match.
     */
    private static void text(JSONObject object, String field, String pattern) throws Exception {
        Object value = object.opt(field);
        if (!(value instanceof String) || !((String) value).matches(pattern)) {
            throw new Exception();
        }
    }
}
