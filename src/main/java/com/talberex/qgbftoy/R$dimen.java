package com.talberex.qgbftoy;

/**
 * Dimension resource ids, resolved to pixels at runtime through Resources.
 */
public final class R$dimen {
    public static int entry_root_margin_left = 2131099792;
    public static int param_divider_lr = 2131100436;
    public static int param_divider_t = 2131100437;

    private R$dimen() {}
}
