package com.weldatra.sdk.net;

import com.weldatra.sdk.cp.Payinfo;
import com.weldatra.sdk.cp.RoleInfo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One call per platform-server endpoint. Each posts its fields through ApiClient, which adds the
 * game key and token, and hands the response body to the callback.
 */
public class SdkApi {

    private static Map<String, String> params(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void post(String path, Map<String, String> params, ApiClient.ApiCallback callback) {
        ApiClient.get().post(path, params, callback);
    }

    public static void getConfig(String gameId, ApiClient.ApiCallback callback) {
        post("sdk/config", params("game_id", gameId), callback);
    }

    public static void getProtocol(String type, String gameId, ApiClient.ApiCallback callback) {
        post("sdk/protocol", params("type", type, "game_id", gameId), callback);
    }

    public static void login(String account, String password, int type, ApiClient.ApiCallback callback) {
        post("user/login", params("account", account, "password", password, "type", String.valueOf(type)), callback);
    }

    public static void register(String account, String password, String email, int type, ApiClient.ApiCallback callback) {
        post("user/register", params("account", account, "password", password, "email", email,
                "type", String.valueOf(type)), callback);
    }

    public static void sendPhoneCode(String mobile, ApiClient.ApiCallback callback) {
        post("user/send_code", params("mobile", mobile), callback);
    }

    public static void phoneRegister(String mobile, String code, String password, ApiClient.ApiCallback callback) {
        post("user/phone_register", params("mobile", mobile, "code", code, "password", password), callback);
    }

    public static void phoneLogin(String mobile, String code, ApiClient.ApiCallback callback) {
        post("user/phone_login", params("mobile", mobile, "code", code), callback);
    }

    public static void lookupForgotAccount(String mobile, String code, ApiClient.ApiCallback callback) {
        post("user/forgot_account", params("mobile", mobile, "code", code), callback);
    }

    public static void resetForgotPassword(String mobile, String code, String password, ApiClient.ApiCallback callback) {
        post("user/reset_password", params("mobile", mobile, "code", code, "password", password), callback);
    }

    public static void guestRegister(ApiClient.ApiCallback callback) {
        post("user/guest_register", params(), callback);
    }

    public static void guestLogin(String account, String password, ApiClient.ApiCallback callback) {
        post("user/guest_login", params("account", account, "password", password), callback);
    }

    public static void oneClickLogin(String phoneToken, String gameId, ApiClient.ApiCallback callback) {
        post("user/one_click_login", params("phone_token", phoneToken, "game_id", gameId), callback);
    }

    public static void equipmentLogin(String userId, String gameId, String deviceId, ApiClient.ApiCallback callback) {
        post("user/equipment_login", params("user_id", userId, "game_id", gameId, "device_id", deviceId), callback);
    }

    public static void deleteAccount(ApiClient.ApiCallback callback) {
        post("user/delete", params(), callback);
    }

    public static void checkAntiAddiction(String gameId, ApiClient.ApiCallback callback) {
        post("user/anti_addiction", params("game_id", gameId), callback);
    }

    public static void submitRealName(String name, String idCard, ApiClient.ApiCallback callback) {
        post("user/real_name", params("name", name, "id_card", idCard), callback);
    }

    public static void getBanStatus(String userId, String gameId, ApiClient.ApiCallback callback) {
        post("user/ban_status", params("user_id", userId, "game_id", gameId), callback);
    }

    public static void getUserDiscount(String userId, String gameId, ApiClient.ApiCallback callback) {
        post("user/discount", params("user_id", userId, "game_id", gameId), callback);
    }

    /** type 1 reports a created role, 2 a role entering the game. */
    public static void reportRole(RoleInfo role, int type, ApiClient.ApiCallback callback) {
        post("role/report", params("type", String.valueOf(type), "server_id", role.getServerId(),
                "server_name", role.getServerName(), "role_id", role.getRoleId(), "role_name", role.getRoleName(),
                "role_level", String.valueOf(role.getRoleLevel()), "power", String.valueOf(role.getPower())), callback);
    }

    public static void forceUpdate(String gameId, int versionCode, String platform, ApiClient.ApiCallback callback) {
        post("sdk/force_update", params("game_id", gameId, "version_code", String.valueOf(versionCode),
                "platform", platform), callback);
    }

    /** The event's parameters go as one JSON object in "params". */
    public static void trackEvent(String eventName, Map<String, String> eventParams, ApiClient.ApiCallback callback) {
        post("sdk/event", params("event", eventName, "params",
                new com.google.gson.Gson().toJson(eventParams == null ? new LinkedHashMap<>() : eventParams)), callback);
    }

    /** goodsType "game" for the game's purchase, "ptb" for a platform-coin recharge. */
    public static void createOrder(String requestId, String goodsType, Payinfo payinfo, ApiClient.ApiCallback callback) {
        post("pay/create_order", params("request_id", requestId, "goods_type", goodsType,
                "cp_order_id", payinfo.getCpOrderId(), "product_id", payinfo.getProductId(),
                "product_name", payinfo.getProductName(), "amount", String.valueOf(payinfo.getAmount()),
                "server_id", payinfo.getServerId(), "server_name", payinfo.getServerName(),
                "role_id", payinfo.getRoleId(), "role_name", payinfo.getRoleName(),
                "role_level", String.valueOf(payinfo.getRoleLevel()), "extend", payinfo.getExtend()), callback);
    }

    public static void payOrder(String orderId, String payType, ApiClient.ApiCallback callback) {
        post("pay/pay_order", params("order_id", orderId, "pay_type", payType), callback);
    }

    public static void paymentStatus(String orderId, ApiClient.ApiCallback callback) {
        post("pay/status", params("order_id", orderId), callback);
    }

    public static void centerShare(String userId, String gameId, ApiClient.ApiCallback callback) {
        post("center/share", params("user_id", userId, "game_id", gameId), callback);
    }

    public static void centerGiftReceive(String userId, String gameId, String giftId, ApiClient.ApiCallback callback) {
        post("center/gift_receive", params("user_id", userId, "game_id", gameId, "gift_id", giftId), callback);
    }

    /** A player-center page: my, gift, customer, bill, coupon or activity. */
    public static void centerPage(String feature, String userId, String gameId, ApiClient.ApiCallback callback) {
        post("center/page", params("feature", feature, "user_id", userId, "game_id", gameId), callback);
    }
}
