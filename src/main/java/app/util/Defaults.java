/*
 * Holds a shared default constant whose value is zero.
 */
package app.util;

public class Defaults {

    public static final int DEFAULT = 0;
}
