/*
 * An Observable subclass that adds only an integer constant of zero.
 */
package com.talberex.flightdisplay.util;

import java.util.Observable;

public class ObservableState extends Observable
{
    public static final int DEFAULT_VALUE = 0;

    public ObservableState() {
    }
}
