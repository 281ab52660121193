package com.talberex.qgbftoy;

/**
 * Attribute resource ids. BatteryView, JoystickView and MyScrollView in R$styleable hold these
 * same values.
 */
public final class R$attr {
    public static int bv_borderColor = 2130903196;
    public static int bv_charging = 2130903197;
    public static int bv_infillColor = 2130903198;
    public static int bv_internalSpacing = 2130903199;
    public static int bv_percent = 2130903200;
    public static int jv_bg_bottom_img = 2130903660;
    public static int jv_bg_img = 2130903661;
    public static int jv_bg_left_img = 2130903662;
    public static int jv_bg_right_img = 2130903663;
    public static int jv_bg_top_img = 2130903664;
    public static int jv_iconColor = 2130903665;
    public static int jv_iconMarginOut = 2130903666;
    public static int jv_iconRatio = 2130903667;
    public static int jv_point_img = 2130903668;
    public static int maxHeight = 2130903843;

    private R$attr() {}
}
