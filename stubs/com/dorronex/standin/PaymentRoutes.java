/*
 * Sends payment calls under /api/payment/v1/applications/ to a checkout or a status reply, after
 * checking the path's application and the body's distribution_id against the caller's session, and
 * serves the order_history operation. Orders are kept by order id in the shared ORDERS map, and
 * every read or write locks that map. A checkout with a known id reuses the stored order, so a
 * repeated checkout returns the first product, amount and method whatever the new body says. A
 * status call for an unknown id is refused, and so is any call on another account's order. Alipay
 * launch data is signed as an ordered key=value string with the RSA key made at class load; WeChat
 * app data signs the app id, time, nonce and prepay id joined by newlines.
 */
package com.dorronex.standin;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A stand-in for the Happy fusion platform's payment service (billing), part of HappyServer:
 * POST /api/payment/v1/applications/{applicationId}/{merchant_checkout|merchant_status}, as
 * NativePaymentHttpClient sends it, and the account operation order_history. A checkout prepares
 * the order with the chosen wallet's launch data, signed with a key made at start; nothing here
 * ever marks an order paid (only a test may set Order.paid).
 */
public final class PaymentRoutes {
    /** The app's registrations with the wallets: its package and signing certificate, as installed. */
    static final String PACKAGE = "com.dallerio.yyj.game";
    static final byte[] CERTIFICATE = "stand-in signing certificate for com.dallerio.yyj.game".getBytes(StandardCharsets.US_ASCII);
    static final String WECHAT_APP_ID = "wx5374616e64696e00";
    static final String WECHAT_MERCHANT = "1900000109";
    static final String ALIPAY_APP_ID = "2021000000000001";
    static final String MERCHANT_SITE = "https://pay.standin.invalid";
    /** Orders by native order id. */
    public static final Map<String, Order> ORDERS = new LinkedHashMap<>();
    private static final KeyPair KEY = key();

    private PaymentRoutes() {
    }

    public static void install() {
        HappyServer.route("/api/payment/v1/applications/", PaymentRoutes::payment);
        HappyServer.operation("order_history", PaymentRoutes::history);
    }

    public static final class Order {
        public final String id;
        public final HappyServer.Session session;
        public final String market;
        public final String environment;
        public final String product;
        public final long amount;
        public final String method;
        public final String created = HappyServer.at(0);
        public final String expires = HappyServer.at(15 * 60_000L);
        public volatile boolean paid;

        Order(String id, HappyServer.Session session, String market, String environment, String product, long amount, String method) {
            this.id = id;
            this.session = session;
            this.market = market;
            this.environment = environment;
            this.product = product;
            this.amount = amount;
            this.method = method;
        }
    }

    private static Object payment(HappyServer.Call call) throws Exception {
        String[] parts = call.path.substring("/api/payment/v1/applications/".length()).split("/");
        HappyServer.Session session = call.session();
        JSONObject request = call.body;
        if (parts.length != 2 || !parts[0].equals(session.application)
                || !session.distribution.equals(request.optString("distribution_id"))) {
            throw new HappyServer.Refusal(403, "payment_scope_invalid");
        }
        if (!"merchant_checkout".equals(parts[1]) && !"merchant_status".equals(parts[1])) {
            throw new HappyServer.Refusal(404, "payment_operation_unsupported");
        }
        String id = request.optString("order_id");
        if (!id.matches("[0-7][0-9a-hjkmnp-tv-z]{25}")) throw new HappyServer.Refusal(422, "payment_order_invalid");
        Order order;
        synchronized (ORDERS) {
            order = ORDERS.get(id);
            if (order != null && order.session.account != session.account) throw new HappyServer.Refusal(409, "payment_order_conflict");
            if ("merchant_status".equals(parts[1])) {
                if (order == null) throw new HappyServer.Refusal(404, "payment_order_not_found");
                return status(order);
            }
            if (order == null) {
                order = new Order(id, session, request.optString("market"), request.optString("environment"),
                        product(request.getJSONObject("body")), amount(request.getJSONObject("body")), method(request.getJSONObject("body")));
                ORDERS.put(id, order);
            }
        }
        return checkout(order);
    }

    private static String product(JSONObject body) throws HappyServer.Refusal {
        String name = body.optString("product_name");
        if (name.isEmpty() || name.length() > 190) throw new HappyServer.Refusal(422, "payment_product_invalid");
        return name;
    }

    private static long amount(JSONObject body) throws HappyServer.Refusal {
        Object amount = body.opt("amount_minor");
        if (!(amount instanceof Integer || amount instanceof Long) || ((Number) amount).longValue() < 1
                || ((Number) amount).longValue() > 10_000_000_000L) throw new HappyServer.Refusal(422, "payment_amount_invalid");
        return ((Number) amount).longValue();
    }

    /** The chosen method, or the provider's app method when only the provider is named. */
    private static String method(JSONObject body) throws HappyServer.Refusal {
        String provider = body.optString("provider_key");
        String method = body.optString("method_key", "alipay".equals(provider) ? "alipay_app" : "wechat-pay".equals(provider) ? "wechat_app" : "");
        if (!(provider.equals("alipay") && method.matches("alipay_(app|wap)") || provider.equals("wechat-pay") && method.matches("wechat_(app|h5)"))) {
            throw new HappyServer.Refusal(422, "payment_method_invalid");
        }
        return method;
    }

    private static JSONObject checkout(Order order) throws Exception {
        String yuan = String.format("%d.%02d", order.amount / 100, order.amount % 100);
        JSONObject launch;
        if (order.method.startsWith("alipay_")) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("app_id", ALIPAY_APP_ID);
            fields.put("biz_content", new JSONObject().put("out_trade_no", order.id).put("total_amount", yuan)
                    .put("subject", order.product).put("time_expire", order.expires).toString());
            fields.put("charset", "utf-8");
            fields.put("method", "alipay_app".equals(order.method) ? "alipay.trade.app.pay" : "alipay.trade.wap.pay");
            if ("alipay_wap".equals(order.method)) fields.put("return_url", MERCHANT_SITE + "/unified-sdk/payment/return");
            fields.put("sign_type", "RSA2");
            fields.put("timestamp", order.created);
            fields.put("version", "1.0");
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                signed.append(signed.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
            }
            fields.put("sign", sign(signed.toString()));
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                query.append(query.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            launch = "alipay_app".equals(order.method)
                    ? new JSONObject().put("format", "alipay_app_order").put("payload", query.toString())
                    : new JSONObject().put("format", "alipay_wap_url").put("payload", "https://openapi.alipay.com/gateway.do?" + query);
        } else {
            // In this stub the prepay id is built from the order id, and nothing is sent to
            // WeChat; with WeChat Pay, prepay ids are issued by WeChat's own order API.
            String prepay = "wx" + order.id;
            if ("wechat_h5".equals(order.method)) {
                launch = new JSONObject().put("format", "wechat_h5_url").put("referer", MERCHANT_SITE + "/")
                        .put("payload", "https://wx.tenpay.com/cgi-bin/mmpayweb-bin/checkmweb?prepay_id=" + prepay + "&package=" + order.amount);
            } else {
                String nonce = HappyServer.token("").substring(0, 32);
                String time = String.valueOf(System.currentTimeMillis() / 1000);
                launch = new JSONObject().put("format", "wechat_app_payreq")
                        .put("payload", new JSONObject().put("appId", WECHAT_APP_ID).put("partnerId", WECHAT_MERCHANT)
                                .put("prepayId", prepay).put("nonceStr", nonce).put("timeStamp", time).put("packageValue", "Sign=WXPay")
                                .put("sign", sign(WECHAT_APP_ID + "\n" + time + "\n" + nonce + "\n" + prepay + "\n")))
                        .put("registration", new JSONObject().put("package_id", PACKAGE).put("signature_md5", md5(CERTIFICATE)));
            }
        }
        return new JSONObject().put("native_order_id", order.id).put("market", order.market)
                .put("environment", order.environment).put("currency", "CNY").put("amount_minor", order.amount)
                .put("method_key", order.method).put("merchant_checkout_prepared", true)
                .put("provider_order_confirmed", false).put("payment_completed", false)
                .put("fulfillment_authorized", false).put("expires_at", order.expires).put("launch", launch);
    }

    private static JSONObject status(Order order) throws Exception {
        return new JSONObject().put("schema", "native-payment-status-v1").put("scope", "payment:status")
                .put("market", order.market).put("environment", order.environment)
                .put("application_id", order.session.application).put("distribution_id", order.session.distribution)
                .put("native_order_id", order.id).put("currency", "CNY").put("native_session_id", order.session.id)
                .put("player_account_id", order.session.account.id).put("session_generation", order.session.generation)
                .put("fulfillment_authorized", false).put("paid_verified", order.paid).put("amount_minor", order.amount);
    }

    /** The player's orders, newest first: body {before: order id | null, limit}. */
    private static Object history(HappyServer.Call call) throws Exception {
        HappyServer.Session session = call.session();
        Object before = call.body.opt("before");
        int limit = Math.max(1, Math.min(50, call.body.optInt("limit", 20)));
        List<Order> mine = new ArrayList<>();
        synchronized (ORDERS) {
            for (Order order : ORDERS.values()) if (order.session.account == session.account) mine.add(0, order);
        }
        int start = 0;
        while (before instanceof String && start < mine.size() && !mine.get(start++).id.equals(before)) { }
        JSONArray orders = new JSONArray();
        for (int i = start; i < mine.size() && orders.length() < limit; i++) {
            Order order = mine.get(i);
            orders.put(new JSONObject().put("native_order_id", order.id).put("product_name", order.product)
                    .put("amount_minor", order.amount).put("currency", "CNY").put("status", order.paid ? "paid" : "unpaid")
                    .put("created_at", order.created));
        }
        boolean more = start + orders.length() < mine.size();
        return new JSONObject().put("orders", orders)
                .put("next_before", more ? orders.getJSONObject(orders.length() - 1).getString("native_order_id") : JSONObject.NULL);
    }

    private static String sign(String text) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KEY.getPrivate());
        signature.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static String md5(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("MD5").digest(bytes)) hex.append(String.format("%02x", value & 0xff));
        return hex.toString();
    }

    private static KeyPair key() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
