package com.talberex.qgbftoy.dialog;

import java.util.ArrayList;

/**
 * The baud rates offered in SerialSelectDialog's drop-down; 420000 is the default rate.
 */
public final class BaudRateList extends ArrayList<String> {
    /**
     * The insertion order is the order of the drop-down, lowest rate first.
     */
    public BaudRateList(SerialSelectDialog dialog) {
        add("115200");
        add("400000");
        add("416666");
        add("420000");
        add("921600");
        add("1870000");
        add("3750000");
        add("5250000");
    }
}
