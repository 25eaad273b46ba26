package com.dorronex.sdk.cn;

import org.json.JSONObject;

/**
 * Payment method keys: alipay_app, alipay_wap, wechat_app and wechat_h5, each named after the
 * checkout launch format it takes (alipay_app_order, alipay_wap_url, wechat_app_payreq,
 * wechat_h5_url).
 */
final class NativePaymentMethod {
    private NativePaymentMethod() {}

    static boolean valid(String providerKey, String methodKey) {
        return "alipay".equals(providerKey) ? "alipay_app".equals(methodKey) || "alipay_wap".equals(methodKey)
                : "wechat-pay".equals(providerKey) && ("wechat_app".equals(methodKey) || "wechat_h5".equals(methodKey));
    }

    /**
     * The wallet chosen for the checkout, from body.method_key or else body.provider_key; null
     * when the fields name neither.
     */
    static String extract(JSONObject fields) throws NativePaymentHttpClient.Failure {
        JSONObject body = fields.optJSONObject("body");
        Object provider = body == null ? null : body.opt("provider_key");
        Object method = body == null ? null : body.opt("method_key");
        if (method != null) {
            String key = method.toString();
            if (!(valid("alipay", key) || valid("wechat-pay", key)) || (provider != null && !valid(provider.toString(), key)))
                throw new NativePaymentHttpClient.Failure("payment_method_invalid");
            return key;
        }
        if (provider != null && !"alipay".equals(provider) && !"wechat-pay".equals(provider))
            throw new NativePaymentHttpClient.Failure("payment_method_invalid");
        return (String) provider;
    }

    static String checkoutMethod(JSONObject result) throws NativePaymentHttpClient.Failure {
        JSONObject data = result.optJSONObject("body") == null ? null : result.optJSONObject("body").optJSONObject("data");
        JSONObject launch = data == null ? null : data.optJSONObject("launch");
        String format = launch == null ? "" : launch.optString("format");
        switch (format) {
            case "alipay_app_order": return "alipay_app";
            case "alipay_wap_url": return "alipay_wap";
            case "wechat_app_payreq": return "wechat_app";
            case "wechat_h5_url": return "wechat_h5";
            default: throw new NativePaymentHttpClient.Failure("payment_checkout_invalid");
        }
    }

    /**
     * The checkout's method must be the chosen method, or one of the chosen provider's methods.
     */
    static String require(String selected, String checkout) throws NativePaymentHttpClient.Failure {
        if (selected != null && !selected.equals(checkout) && !valid(selected, checkout))
            throw new NativePaymentHttpClient.Failure("payment_method_mismatch");
        return checkout;
    }
}
