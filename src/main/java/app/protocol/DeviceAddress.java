/*
 * Names device address bytes and checks whether a raw byte is an accepted address, meaning one of
 * the listed constants or any value from 0x20 to 0x7F.
 */
package app.protocol;

import java.util.Arrays;

public enum  DeviceAddress {
    Broadcast_address(0x00),
    Cloud(0x0E),
    USB_Device(0x10),
    Bluetooth_Module_WiFi(0x12),
    Wi_Fi_receiver(0x13),
    Video_Receiver(0x14),
    // 0x20 - 0x7F are also accepted by isValidDevAddr
    OSD_TBS_CORE_PNP_PRO(0x80),
    ESC_1(0x90),
    ESC_2(0x91),
    ESC_3(0x92),
    ESC_4(0x93),
    ESC_5(0x94),
    ESC_6(0x95),
    ESC_7(0x96),
    ESC_8(0x97),
    Reserved(0x8A),
    Crossfire_reservedB0(0xB0),
    Crossfire_reservedB2(0xB2),
    Voltage_Current_Sensor_PNP_PRO_digital_current_sensor(0xC0),
    GPS_PNP_PRO_GPS(0xC2),
    TBS_Blackbox(0xC4),
    Flight_controller(0xC8),
    ReservedCA(0xCA),
    Race_tag(0xCC),
    VTX(0xCE),
    Remote_Control(0xEA),
    RC_Receiver_Crossfire_Rx(0xEC),
    RC_Transmitter_Module_Crossfire_Tx(0xEE),
    reservedF0(0xF0),
    reservedF2(0xF2);
    private final byte val;
    DeviceAddress(int val) {
        // Addresses from 0x80 up become negative bytes, for example 0xC8 becomes -56, and raw
        // bytes are matched as signed bytes too.
        this.val = (byte) val;
    }
    public static boolean isValidDevAddr(byte id) {
        // The masked copy serves only the range check, so 0xC8 fails that check but still matches
        // Flight_controller.
        int unsignedId = id & 0xFF;
        return Arrays.stream(DeviceAddress.values())
                .anyMatch(new EnumMatcher(id,2)) ||
                (unsignedId >= 0x20 && unsignedId <= 0x7F);
    }
    public byte val() {
        return val;
    }
}
