/*
 * Holds the floating-ball settings: feature on/off flags plus icon and logo image strings, each
 * starting from a default. fromJson is the only path that fills the logo fields, since they have
 * getters but no setters. The flags and the icon URL can also be changed later through their
 * setters. Parsing applies only the keys present in the JSON and leaves the other fields at their
 * defaults. If anything in the input fails to parse, fromJson returns a wholly default object
 * rather than a partly filled one.
 */
package com.dorronex.sdk.cn;

import org.json.JSONObject;

/**
 * 浮球配置类
 */
public class NativeFloatBallConfig {
    // 基础配置
    private boolean showStatus = true;
    /**
     * Empty by default; fromJson reads it with getString, so a present key must hold a value
     * JSONObject can return as a string, or the whole parse falls back to defaults.
     */
    private String iconUrl = "";
    /**
     * Network speed display defaults to off, as does the VIP level flag below; every other feature
     * flag defaults to on.
     */
    private boolean showNetworkSpeed = false;
    
    // 功能设置
    private boolean showShare = true;
    private boolean showVipLevel = false;
    private boolean showMy = true;
    private boolean showGiftBag = true;
    private boolean showCoupon = true;
    private boolean showActivity = true;
    private boolean showMoreGame = true;
    private boolean showPayRecord = true;
    private boolean showCustomerService = true;
    private boolean showLogout = true;
    private boolean showPtbRecharge = true;
    
    // Logo设置
    private String myLogo = "";
    /**
     * The logo strings default to empty and are only ever assigned inside fromJson, through
     * stringOf.
     */
    private String giftBagLogo = "";
    private String couponLogo = "";
    private String activityLogo = "";
    private String moreGameLogo = "";
    /**
     * The only string setting with a non-empty default. It is kept when the key is absent but
     * becomes "" when the key is present with a JSON null.
     */
    private String floatAdvPosition = "sdk_float_more_game";
    private String gameBillLogo = "";
    private String customerServiceLogo = "";
    private String logoutLogo = "";
    private String myBgLogo = "";
    
    
    // Getters and Setters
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

    public boolean isShowMoreGame() {
        return showMoreGame;
    }

    public void setShowMoreGame(boolean showMoreGame) {
        this.showMoreGame = showMoreGame;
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

    public String getMoreGameLogo() {
        return moreGameLogo;
    }

    public String getFloatAdvPosition() {
        return floatAdvPosition;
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

    
    /**
     * 从JSON字符串解析配置
     * @param json JSON字符串
     * @return 浮球配置对象
     */
    public static NativeFloatBallConfig fromJson(String json) {
        // Defaults are already set by the field initialisers, so returning this object unchanged
        // means "all defaults".
        NativeFloatBallConfig config = new NativeFloatBallConfig();
        
        // Null or empty input skips parsing entirely and returns the defaults.
        if (json == null || json.isEmpty()) {
            return config;
        }
        
        // One try covers every key, so a single bad value discards flags that were already
        // applied. For example, {"show_share":false,"show_my":"yes"} fails on show_my and returns
        // showShare true.
        try {
            JSONObject obj = new JSONObject(json);
            
            // 基础配置
            if (obj.has("show_status")) {
                // getBoolean accepts a JSON boolean or the strings "true"/"false" (any case). Any
                // other value throws and sends the whole parse to the catch.
                config.setShowStatus(obj.getBoolean("show_status"));
            }
            if (obj.has("icon_url")) {
                config.setIconUrl(obj.getString("icon_url"));
            }
            if (obj.has("show_network_speed")) {
                config.setShowNetworkSpeed(obj.getBoolean("show_network_speed"));
            }
            
            // 功能设置
            if (obj.has("show_share")) {
                config.setShowShare(obj.getBoolean("show_share"));
            }
            if (obj.has("show_vip_level")) {
                config.setShowVipLevel(obj.getBoolean("show_vip_level"));
            }
            if (obj.has("show_my")) {
                config.setShowMy(obj.getBoolean("show_my"));
            }
            if (obj.has("show_gift_bag")) {
                config.setShowGiftBag(obj.getBoolean("show_gift_bag"));
            }
            if (obj.has("show_coupon")) {
                config.setShowCoupon(obj.getBoolean("show_coupon"));
            }
            if (obj.has("show_activity")) {
                config.setShowActivity(obj.getBoolean("show_activity"));
            }
            if (obj.has("show_more_game")) {
                config.setShowMoreGame(obj.getBoolean("show_more_game"));
            }
            if (obj.has("show_pay_record")) {
                config.setShowPayRecord(obj.getBoolean("show_pay_record"));
            }
            if (obj.has("show_customer_service")) {
                config.setShowCustomerService(obj.getBoolean("show_customer_service"));
            }
            if (obj.has("show_logout")) {
                config.setShowLogout(obj.getBoolean("show_logout"));
            }
            if (obj.has("show_ptb_recharge")) {
                config.setShowPtbRecharge(obj.getBoolean("show_ptb_recharge"));
            }
            
            // Logo设置
            if (obj.has("my_logo")) {
                // Logo keys go through stringOf, so a null or unreadable value becomes "" instead
                // of aborting the parse. For example, {"my_logo":null,"show_share":false} gives
                // myLogo "" and keeps showShare false.
                config.myLogo = stringOf(obj, "my_logo");
            }
            if (obj.has("gift_bag_logo")) {
                config.giftBagLogo = stringOf(obj, "gift_bag_logo");
            }
            if (obj.has("coupon_logo")) {
                config.couponLogo = stringOf(obj, "coupon_logo");
            }
            if (obj.has("activity_logo")) {
                config.activityLogo = stringOf(obj, "activity_logo");
            }
            if (obj.has("more_game_logo")) {
                config.moreGameLogo = stringOf(obj, "more_game_logo");
            }
            if (obj.has("float_adv_position")) {
                // float_adv_position is read like a logo: null becomes "" and replaces the
                // default.
                config.floatAdvPosition = stringOf(obj, "float_adv_position");
            }
            if (obj.has("game_bill_logo")) {
                config.gameBillLogo = stringOf(obj, "game_bill_logo");
            }
            if (obj.has("customer_service_logo")) {
                config.customerServiceLogo = stringOf(obj, "customer_service_logo");
            }
            if (obj.has("loginout_logo")) {
                // The JSON key is "loginout_logo", not "logout_logo"; input using the latter
                // spelling is ignored and logoutLogo stays "".
                config.logoutLogo = stringOf(obj, "loginout_logo");
            }
            if (obj.has("my_bg_logo")) {
                config.myBgLogo = stringOf(obj, "my_bg_logo");
            }
            
        } catch (Exception e) {
            // 解析失败，使用默认配置
            return new NativeFloatBallConfig();
        }
        
        return config;
    }

    /**
     * Returns "" for a missing key, a JSON null or any read error; otherwise the value as
     * getString returns it. Unlike the flag reads, it never throws to the caller.
     */
    private static String stringOf(JSONObject obj, String key) {
        try {
            return obj.has(key) && !obj.isNull(key) ? obj.getString(key) : "";
        } catch (Exception ignored) {
            return "";
        }
    }
}
