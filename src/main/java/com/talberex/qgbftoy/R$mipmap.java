package com.talberex.qgbftoy;

/**
 * Mipmap resource ids. icon_thumb also exists in R$drawable with a different value.
 */
public final class R$mipmap {
    public static int bg1 = 2131558400;
    public static int ic_action_arrow_bottom = 2131558401;
    public static int ic_action_arrow_left = 2131558402;
    public static int ic_action_arrow_right = 2131558403;
    public static int ic_action_arrow_top = 2131558404;
    public static int ic_action_warning = 2131558405;
    public static int ic_joystick_bezel = 2131558406;
    public static int ic_joystick_bezel_light = 2131558407;
    public static int ic_joystick_bezel_squar = 2131558408;
    public static int ic_launcher = 2131558409;
    public static int ic_launcher_background = 2131558410;
    public static int ic_launcher_round = 2131558411;
    public static int ic_plane = 2131558412;
    public static int icon_command = 2131558413;
    public static int icon_folder = 2131558414;
    public static int icon_info = 2131558415;
    public static int icon_pattern_grid = 2131558416;
    public static int icon_satellite = 2131558417;
    public static int icon_selection = 2131558418;
    public static int icon_str = 2131558419;
    public static int icon_thumb = 2131558420;

    private R$mipmap() {}
}
