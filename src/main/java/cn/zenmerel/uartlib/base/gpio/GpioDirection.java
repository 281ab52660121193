/*
 * Pin direction for GPIO calls; enableGpio sets the direction bit only for OUT.
 */
package cn.zenmerel.uartlib.base.gpio;

public enum GpioDirection {
    IN((byte) 0x00),
    OUT((byte) 0x01);
    byte value;

    GpioDirection(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
