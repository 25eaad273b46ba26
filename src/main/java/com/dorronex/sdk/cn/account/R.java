package com.dorronex.sdk.cn.account;

public final class R {

    private R() {

    }

    public final static class color {
        private color() {
        }

    
        public static final int mch_bai = 2131034181;

    
        public static final int mch_yanse = 2131034182;

    }

    public final static class drawable {
        private drawable() {
        }

    
        public static final int mch_bg_chongzhi1 = 2131165295;

    
        public static final int mch_common_icon_back = 2131165296;

    
        public static final int mch_cricle_5dp_bg_blue = 2131165297;

    
        public static final int mch_float_ico = 2131165298;

    
        public static final int mch_icon_alipay = 2131165299;

    
        public static final int mch_icon_back_pay = 2131165300;

    
        public static final int mch_icon_bindptb = 2131165301;

    
        public static final int mch_icon_platform = 2131165302;

    
        public static final int mch_icon_wechat = 2131165303;

    
        public static final int mch_nav_pic_touxiang = 2131165304;

    
        public static final int mch_pay_15dp_gray = 2131165305;

    
        public static final int mch_pay_recommend = 2131165306;

    
        public static final int mch_pay_record_check = 2131165307;

    
        public static final int mch_pay_timer = 2131165308;

    
        public static final int mch_remark_bg = 2131165309;

    
        public static final int mch_tab_bg_heng_n = 2131165310;

    
        public static final int mch_tab_bg_shu = 2131165311;

    
        public static final int mch_tab_icon_kefu_n = 2131165312;

    
        public static final int mch_tab_icon_libao_n = 2131165313;

    
        public static final int mch_tab_icon_wo_n = 2131165314;

    
        public static final int mch_tab_icon_zhuxiao_n = 2131165315;

    
        public static final int sdk_float_ic_gift = 2131165328;

    }

    public final static class id {
        private id() {
        }

    
        public static final int btn_al_pay = 2131230799;

    
        public static final int btn_bind_ptb_pay = 2131230800;

    
        public static final int btn_mch_back = 2131230804;

    
        public static final int btn_mch_pay = 2131230805;

    
        public static final int btn_mch_remark = 2131230806;

    
        public static final int btn_ptb_pay = 2131230807;

    
        public static final int btn_saoma_pay = 2131230808;

    
        public static final int btn_wx_pay = 2131230809;

    
        public static final int img_icon = 2131230852;

    
        public static final int img_mch_hread = 2131230853;

    
        public static final int lay_con = 2131230870;

    
        public static final int layout_al = 2131230871;

    
        public static final int layout_bind_ptb = 2131230872;

    
        public static final int layout_coupon = 2131230873;

    
        public static final int layout_fun = 2131230874;

    
        public static final int layout_ptb = 2131230876;

    
        public static final int layout_wx = 2131230877;

    
        public static final int mch_funtion_hread_img = 2131230886;

    
        public static final int mch_funtion_layout = 2131230887;

    
        public static final int mch_funtion_tv_name = 2131230888;

    
        public static final int mch_img_recommend_bind = 2131230889;

    
        public static final int mch_img_recommend_ptb = 2131230890;

    
        public static final int mch_img_recommend_wx = 2131230891;

    
        public static final int mch_img_recommend_zfb = 2131230892;

    
        public static final int recycler_view = 2131230916;

    
        public static final int scrollView1 = 2131230927;

    
        public static final int tv_choose_coupon = 2131231017;

    
        public static final int tv_coupon_price = 2131231018;

    
        public static final int tv_mch_pice = 2131231026;

    
        public static final int tv_name = 2131231027;

    
        public static final int tv_real_price = 2131231031;

    
        public static final int tv_wupin_name = 2131231038;

    
        public static final int txt_alipy_pay = 2131231039;

    
        public static final int txt_bind_ptb_pay = 2131231040;

    
        public static final int txt_mch_bb_balance = 2131231041;

    
        public static final int txt_mch_ptb_balance = 2131231042;

    
        public static final int txt_pay_timer = 2131231043;

    
        public static final int txt_ptb_pay = 2131231044;

    
        public static final int txt_wx_pay = 2131231045;

    
        public static final int view_mch_function_null = 2131231052;

    }

    public final static class layout {
        private layout() {
        }

    
        public static final int mch_act_pay = 2131427376;

    
        public static final int mch_activity_function = 2131427377;

    
        public static final int mch_item_mch_fun = 2131427378;

    }

    public final static class style {
        private style() {
        }

    
        public static final int mch_MCHtextStyle = 2131689853;

    }
}
