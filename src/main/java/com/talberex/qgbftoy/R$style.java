package com.talberex.qgbftoy;

/**
 * Style and theme ids. The HighContrast and MediumContrast overlays pair with the md_theme color
 * sets.
 */
public final class R$style {
    public static int AppTheme = 2131755019;
    public static int ThemeOverlay_AppTheme_HighContrast = 2131755644;
    public static int ThemeOverlay_AppTheme_MediumContrast = 2131755645;
    public static int Theme_Transparent = 2131755634;
    public static int chanSeekBarStyle = 2131756127;
    public static int spanInfoStyle = 2131756128;
    public static int style_arm_tab_text = 2131756129;
    public static int style_tab_text = 2131756130;

    private R$style() {}
}
