/*
 * Callbacks for the float ball menu, one per entry, from feature pages to share, logout and
 * platform coin recharge.
 */
package com.weldatra.sdk.floatball;

public interface FloatBallAction {
    void onMyClick();
    void onGiftBagClick();
    void onCustomerServiceClick();
    void onPayRecordClick();
    void onShareClick();
    void onLogoutClick();
    void onCouponClick();
    void onActivityClick();
    void onPtbRechargeClick();
}
