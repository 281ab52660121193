/*
 * Lists the two connection kinds, CH347CHIP and SERIAL.
 */
package app.link;

public enum ConnectionType {
    CH347CHIP,
    SERIAL
}
