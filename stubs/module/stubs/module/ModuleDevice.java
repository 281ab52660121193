// A stand-in device for the tests and the launcher: the USB-serial adapter that the stand-in
// transmitter module sits behind, made with the framework's hidden builders (test scope only).
package stubs.module;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.Shadows;

/**
 * A USB device with one vendor-specific interface holding a bulk IN and a bulk OUT endpoint.
 */
public final class ModuleDevice {
    public static final int VENDOR_ID = 0x1A86;
    public static final int PRODUCT_ID = 0x7523;

    private ModuleDevice() {
    }

    public static UsbDevice build() {
        return build(PRODUCT_ID, 0);
    }

    /** The same device under another product id, its interface under another number. */
    public static UsbDevice build(int productId, int interfaceId) {
        UsbInterface iface = new UsbInterface(interfaceId, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        // Only the bulk pair is listed. An adapter with this vendor and product id also has an
        // interrupt IN endpoint, which some open paths require.
        iface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 32, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{iface});
        return new UsbDevice.Builder("/dev/bus/usb/001/00" + (interfaceId + 2), VENDOR_ID, productId, 0xFF, 0, 0,
                "Stand-in", "USB serial", "1.0", new UsbConfiguration[]{configuration}, "0001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    /**
     * Builds the device and lists it with the UsbManager, with or without permission.
     */
    public static UsbDevice attach(Context context, boolean hasPermission) {
        UsbDevice device = build();
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(manager).addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }
}
