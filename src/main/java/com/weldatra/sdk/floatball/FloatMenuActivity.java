package com.weldatra.sdk.floatball;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The float ball's menu: one entry per item the float config shows, each handing on to the
 * action handler the manager holds.
 */
public class FloatMenuActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FloatBallConfig config = FloatBallManager.get().getConfig();
        final FloatBallAction action = FloatBallManager.get().getActionListener();

        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        TextView close = item(list, "关闭");
        close.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        close.setOnClickListener(v -> finish());
        if (action != null) {
            if (config.isShowMy()) add(list, "我的", action::onMyClick);
            if (config.isShowGiftBag()) add(list, "礼包", action::onGiftBagClick);
            if (config.isShowCoupon()) add(list, "优惠券", action::onCouponClick);
            if (config.isShowActivity()) add(list, "活动", action::onActivityClick);
            if (config.isShowPayRecord()) add(list, "充值记录", action::onPayRecordClick);
            if (config.isShowPtbRecharge()) add(list, "平台币充值", action::onPtbRechargeClick);
            if (config.isShowCustomerService()) add(list, "客服", action::onCustomerServiceClick);
            if (config.isShowShare()) add(list, "分享", action::onShareClick);
            if (config.isShowLogout()) add(list, "切换账号", action::onLogoutClick);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    private void add(LinearLayout list, String label, Runnable onClick) {
        item(list, label).setOnClickListener(v -> {
            finish();
            onClick.run();
        });
    }

    private TextView item(LinearLayout list, String label) {
        TextView view = new TextView(this);
        view.setText(label);
        view.setTextSize(16);
        view.setTextColor(Color.rgb(51, 51, 51));
        view.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding / 2, padding, padding / 2);
        list.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                Math.round(48 * getResources().getDisplayMetrics().density)));
        return view;
    }
}
