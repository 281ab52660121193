package com.talberex.qgbftoy;

/**
 * Drawable resource ids. ic_back here is a different value from R$id.ic_back, so the two are not
 * interchangeable.
 */
public final class R$drawable {
    public static int bg_arm_tab_item = 2131165305;
    public static int bg_arm_tablayout = 2131165306;
    public static int bg_chan_progress = 2131165307;
    public static int bg_img_btn = 2131165308;
    public static int bg_info_layout = 2131165309;
    public static int bg_param_list = 2131165310;
    public static int bg_status_armed = 2131165311;
    public static int bg_status_disarmed = 2131165312;
    public static int bg_status_error = 2131165313;
    public static int bg_switch_channel = 2131165314;
    public static int bg_tab_item = 2131165315;
    public static int bg_tablayout = 2131165316;
    public static int chevron_down = 2131165325;
    public static int chevron_left = 2131165326;
    public static int chevron_right = 2131165327;
    public static int chevron_up = 2131165328;
    public static int clockwise_arrow = 2131165329;
    public static int counter_clockwise_arrow = 2131165330;
    public static int ic_back = 2131165337;
    public static int ic_battery = 2131165338;
    public static int ic_charging = 2131165339;
    public static int ic_close = 2131165342;
    public static int ic_dropdown_arrow_down = 2131165343;
    public static int ic_dropdown_arrow_left = 2131165344;
    public static int ic_launcher_foreground = 2131165346;
    public static int icon_thumb = 2131165355;
    public static int icon_touch = 2131165356;
    public static int switch_common_track_selected = 2131165429;
    public static int switch_common_track_unselected = 2131165430;
    public static int switch_thumb = 2131165431;
    public static int switch_track_style = 2131165432;

    private R$drawable() {}
}
