package com.talberex.qgbftoy;

/**
 * Layout resource ids for inflation. The activity_ and dialog_ entries are screens and dialogs;
 * the item_ and view_entry_ entries are list rows.
 */
public final class R$layout {
    public static int activity_main = 2131427356;
    public static int activity_txrxsetting = 2131427357;
    public static int dialog_device_select = 2131427374;
    public static int dialog_setting = 2131427375;
    public static int item_channel = 2131427376;
    public static int item_choice = 2131427377;
    public static int item_dropdown = 2131427378;
    public static int item_expand_child = 2131427379;
    public static int item_expand_group = 2131427380;
    public static int view_entry_command = 2131427442;
    public static int view_entry_folder = 2131427443;
    public static int view_entry_info = 2131427444;
    public static int view_entry_selection = 2131427445;
    public static int view_entry_string = 2131427446;

    private R$layout() {}
}
