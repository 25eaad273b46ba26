/*
 * Holds the floating ball's display settings: one flag for the ball itself, flags for each menu
 * entry, a ball icon URL and per-entry logo strings. fromJson turns a backend JSON object into an
 * instance by starting from the field defaults and overwriting only the keys present, so a partial
 * object changes only what it names. Any exception while reading discards the partly filled object
 * and yields a fresh default one. Flags and the icon URL have setters, while the logo strings can
 * be filled only through fromJson.
 */
package com.weldatra.sdk.floatball;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * 悬浮球配置信息。
 * {@code show_*} 均为 bool，除网络速度与 VIP 等级外默认开启；logo 全部默认空字符串。
 */
public class FloatBallConfig {

    /** 悬浮球是否启用 */
    private boolean showStatus = true;

    /** 悬浮球自定义图标 URL，为空时使用本地默认图标 */
    private String iconUrl = "";

    /** 是否在球上显示网络速度 */
    private boolean showNetworkSpeed = false;

    /** 是否在菜单显示分享入口 */
    private boolean showShare = true;

    /** 是否在菜单显示 VIP 等级 */
    private boolean showVipLevel = false;

    /**
     * Read from the key show_my; the flags below follow the same snake_case key pattern, as listed
     * in fromJson.
     */
    private boolean showMy = true;

    private boolean showGiftBag = true;

    private boolean showCoupon = true;

    private boolean showActivity = true;

    /** 与后台字段 show_pay_record 对应 */
    private boolean showPayRecord = true;

    private boolean showCustomerService = true;

    private boolean showLogout = true;

    private boolean showPtbRecharge = true;

    /**
     * The logo fields have no setters; fromJson fills them through stringOf, so a JSON null leaves
     * an empty string instead of failing.
     */
    private String myLogo = "";

    private String giftBagLogo = "";

    private String couponLogo = "";

    private String activityLogo = "";

    private String gameBillLogo = "";

    private String customerServiceLogo = "";

    /**
     * Filled from the JSON key loginout_logo, which is spelled differently from the field.
     */
    private String logoutLogo = "";

    private String myBgLogo = "";

    public boolean isShowStatus() {
        return showStatus;
    }

    public void setShowStatus(boolean showStatus) {
        this.showStatus = showStatus;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isShowNetworkSpeed() {
        return showNetworkSpeed;
    }

    public void setShowNetworkSpeed(boolean showNetworkSpeed) {
        this.showNetworkSpeed = showNetworkSpeed;
    }

    public boolean isShowShare() {
        return showShare;
    }

    public void setShowShare(boolean showShare) {
        this.showShare = showShare;
    }

    public boolean isShowVipLevel() {
        return showVipLevel;
    }

    public void setShowVipLevel(boolean showVipLevel) {
        this.showVipLevel = showVipLevel;
    }

    public boolean isShowMy() {
        return showMy;
    }

    public void setShowMy(boolean showMy) {
        this.showMy = showMy;
    }

    public boolean isShowGiftBag() {
        return showGiftBag;
    }

    public void setShowGiftBag(boolean showGiftBag) {
        this.showGiftBag = showGiftBag;
    }

    public boolean isShowCoupon() {
        return showCoupon;
    }

    public void setShowCoupon(boolean showCoupon) {
        this.showCoupon = showCoupon;
    }

    public boolean isShowActivity() {
        return showActivity;
    }

    public void setShowActivity(boolean showActivity) {
        this.showActivity = showActivity;
    }

    public boolean isShowPayRecord() {
        return showPayRecord;
    }

    public void setShowPayRecord(boolean showPayRecord) {
        this.showPayRecord = showPayRecord;
    }

    public boolean isShowCustomerService() {
        return showCustomerService;
    }

    public void setShowCustomerService(boolean showCustomerService) {
        this.showCustomerService = showCustomerService;
    }

    public boolean isShowLogout() {
        return showLogout;
    }

    public void setShowLogout(boolean showLogout) {
        this.showLogout = showLogout;
    }

    public boolean isShowPtbRecharge() {
        return showPtbRecharge;
    }

    public void setShowPtbRecharge(boolean showPtbRecharge) {
        this.showPtbRecharge = showPtbRecharge;
    }

    public String getMyLogo() {
        return myLogo;
    }

    public String getGiftBagLogo() {
        return giftBagLogo;
    }

    public String getCouponLogo() {
        return couponLogo;
    }

    public String getActivityLogo() {
        return activityLogo;
    }

    public String getGameBillLogo() {
        return gameBillLogo;
    }

    public String getCustomerServiceLogo() {
        return customerServiceLogo;
    }

    public String getLogoutLogo() {
        return logoutLogo;
    }

    public String getMyBgLogo() {
        return myBgLogo;
    }

    /** 解析配置 JSON；解析失败或缺字段时回退到默认值（全菜单显示）。 */
    public static FloatBallConfig fromJson(String configStr) {
        // Starting from defaults is what lets absent keys keep their values.
        FloatBallConfig config = new FloatBallConfig();
        // Null or empty input skips Gson entirely and returns the defaults.
        if (configStr == null || configStr.isEmpty()) {
            return config;
        }
        try {
            // Malformed text, or a top-level value that is not an object, throws here and falls to
            // the catch.
            JsonObject json = new Gson().fromJson(configStr, JsonObject.class);
            // Flags use getAsBoolean directly: a string value is parsed, so "true" gives true and
            // any other text or a number such as 1 gives false, while a JSON null, array or object
            // throws and resets the whole config.
            if (json.has("show_status")) config.showStatus = json.get("show_status").getAsBoolean();
            // Unlike the logos, icon_url is read without stringOf, so a null value here also
            // throws and resets every field.
            if (json.has("icon_url")) config.iconUrl = json.get("icon_url").getAsString();
            if (json.has("show_network_speed")) config.showNetworkSpeed = json.get("show_network_speed").getAsBoolean();
            if (json.has("show_share")) config.showShare = json.get("show_share").getAsBoolean();
            if (json.has("show_vip_level")) config.showVipLevel = json.get("show_vip_level").getAsBoolean();
            if (json.has("show_my")) config.showMy = json.get("show_my").getAsBoolean();
            if (json.has("show_gift_bag")) config.showGiftBag = json.get("show_gift_bag").getAsBoolean();
            if (json.has("show_coupon")) config.showCoupon = json.get("show_coupon").getAsBoolean();
            if (json.has("show_activity")) config.showActivity = json.get("show_activity").getAsBoolean();
            if (json.has("show_pay_record")) config.showPayRecord = json.get("show_pay_record").getAsBoolean();
            if (json.has("show_customer_service")) config.showCustomerService = json.get("show_customer_service").getAsBoolean();
            if (json.has("show_logout")) config.showLogout = json.get("show_logout").getAsBoolean();
            if (json.has("show_ptb_recharge")) config.showPtbRecharge = json.get("show_ptb_recharge").getAsBoolean();
            // The has check repeats the one inside stringOf; a null or object value yields an
            // empty string rather than an exception.
            if (json.has("my_logo")) config.myLogo = stringOf(json, "my_logo");
            if (json.has("gift_bag_logo")) config.giftBagLogo = stringOf(json, "gift_bag_logo");
            if (json.has("coupon_logo")) config.couponLogo = stringOf(json, "coupon_logo");
            if (json.has("activity_logo")) config.activityLogo = stringOf(json, "activity_logo");
            if (json.has("game_bill_logo")) config.gameBillLogo = stringOf(json, "game_bill_logo");
            if (json.has("customer_service_logo")) config.customerServiceLogo = stringOf(json, "customer_service_logo");
            if (json.has("loginout_logo")) config.logoutLogo = stringOf(json, "loginout_logo");
            if (json.has("my_bg_logo")) config.myBgLogo = stringOf(json, "my_bg_logo");
        } catch(Exception ex) {
            // Returning a new instance drops fields already set:
            // {"show_share":false,"show_my":null} fails on show_my and yields showShare true.
            return new FloatBallConfig();
        }
        return config;
    }

    /**
     * Returns the value's text, or an empty string when the key is absent, the value is JSON null,
     * or getAsString throws, as it does for an object.
     */
    private static String stringOf(JsonObject json, String key) {
        try {
            if (json.has(key) && !json.get(key).isJsonNull()) {
                return json.get(key).getAsString();
            }
        } catch(Exception ignored) {
        }
        return "";
    }
}
