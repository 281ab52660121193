package com.talberex.qgbftoy;

/**
 * XML resource ids. device_filter and path are separate files from the backup and data-extraction
 * rules.
 */
public final class R$xml {
    public static int backup_rules = 2131886080;
    public static int data_extraction_rules = 2131886081;
    public static int device_filter = 2131886082;
    public static int path = 2131886083;

    private R$xml() {}
}
