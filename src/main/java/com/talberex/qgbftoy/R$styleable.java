package com.talberex.qgbftoy;

/**
 * Each int[] lists attr ids in the order a TypedArray returns them. The matching index constants
 * are positions in that array.
 */
public final class R$styleable {
    /**
     * Order must match R$attr: bv_borderColor first, then through to bv_percent at index 4.
     */
    public static int[] BatteryView = {2130903196, 2130903197, 2130903198, 2130903199, 2130903200};
    public static int BatteryView_bv_borderColor = 0;
    public static int BatteryView_bv_charging = 1;
    public static int BatteryView_bv_infillColor = 2;
    public static int BatteryView_bv_internalSpacing = 3;
    public static int BatteryView_bv_percent = 4;
    /**
     * Nine entries, so the valid JoystickView_ indexes are 0 through 8.
     */
    public static int[] JoystickView = {2130903660, 2130903661, 2130903662, 2130903663, 2130903664, 2130903665, 2130903666, 2130903667, 2130903668};
    public static int JoystickView_jv_bg_bottom_img = 0;
    public static int JoystickView_jv_bg_img = 1;
    public static int JoystickView_jv_bg_left_img = 2;
    public static int JoystickView_jv_bg_right_img = 3;
    public static int JoystickView_jv_bg_top_img = 4;
    public static int JoystickView_jv_iconColor = 5;
    public static int JoystickView_jv_iconMarginOut = 6;
    public static int JoystickView_jv_iconRatio = 7;
    public static int JoystickView_jv_point_img = 8;
    /**
     * Single-entry array, so MyScrollView_maxHeight is always index 0.
     */
    public static int[] MyScrollView = {2130903843};
    public static int MyScrollView_maxHeight = 0;

    private R$styleable() {}
}
