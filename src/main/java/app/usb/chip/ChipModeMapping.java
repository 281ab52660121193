/*
 * Declares an abstract class with no members, so it holds no state.
 */
package app.usb.chip;

public abstract class ChipModeMapping {
}
