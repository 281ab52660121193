package com.talberex.qgbftoy;

/**
 * String resource ids. Text is looked up per locale at runtime, so these ints never change with
 * language.
 */
public final class R$string {
    public static int app_name = 2131689500;
    public static int cancel = 2131689508;
    public static int ch347_usb = 2131689509;
    public static int common_usb = 2131689514;
    public static int confim = 2131689515;
    public static int confirm_exit = 2131689516;
    public static int devType = 2131689517;
    public static int disArm = 2131689518;
    public static int disArmed = 2131689519;
    public static int disarm = 2131689520;
    public static int flyMode = 2131689526;
    public static int msg_notice = 2131689568;
    public static int msg_sync = 2131689569;
    public static int press_back_again_exit = 2131689637;
    public static int slide_disarm = 2131689644;
    public static int tvAbout = 2131689646;

    private R$string() {}
}
