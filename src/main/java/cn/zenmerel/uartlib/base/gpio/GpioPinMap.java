/*
 * Holds one chip's pin routes, indexed by GPIO number, for GpioController.
 */
package cn.zenmerel.uartlib.base.gpio;

public final class GpioPinMap {
    public final GpioController.PinRoute[] pins;

    public GpioPinMap(GpioController.PinRoute[] pins) {
        this.pins = pins;
    }
}
