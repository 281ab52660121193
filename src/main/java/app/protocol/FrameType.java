/*
 * Lists frame type codes and tells whether a raw type byte names one of them by streaming all
 * constants through EnumMatcher, whose fallback branch handles FrameType for mode 3.
 */
package app.protocol;

import java.util.Arrays;

public enum FrameType {
    GPS(0x02),
    GPS_Time(0x03),
    GPS_Extended(0x06),
    Variometer_Sensor(0x07),
    Battery_Sensor(0x08),
    Barometric_Altitude_Vertical_Speed(0x09),
    Airspeed(0x0A),
    Heartbeat(0x0B),
    RPM(0x0C),
    TEMP(0x0D),
    Voltages(0x0E),
    Discontinued(0x0F),
    VTX_Telemetry(0x10),
    Link_Statistics(0x14),
    RC_Channels_Packed_Payload(0x16),
    Subset_RC_Channels_Packed(0x17),
    RC_Channels_Packed_11_bits(0x18),
    Reserved_Crossfire1(0x19),
    Reserved_Crossfire2(0x1A),
    Reserved_Crossfire3(0x1B),
    Link_Statistics_RX(0x1C),
    Link_Statistics_TX(0x1D),
    Attitude(0x1E),
    MAVLink_FC(0x1F),
    Flight_Mode(0x21),
    ESP_NOW_Messages(0x22),
    Reserved(0x27),
    // Parameter settings frames
    Parameter_Ping_Devices(0x28),
    Parameter_Device_Information(0x29),
    Parameter_Settings_Entry(0x2B),
    Parameter_Settings_Read(0x2C),
    Parameter_Value_Write(0x2D),
    Direct_Commands(0x32),
    Logging(0x34),
    Reserved36(0x36),
    Reserved38(0x38),
    Remote_Related_Frames(0x3A),
    Game(0x3C),
    Reserved3E(0x3E),
    Reserved40(0x40),

    KISSFC_Reserved1(0x78),
    KISSFC_Reserved2(0x79),
    MSP_Request(0x7A),
    ArduPilot_Legacy_Reserved(0x7F),
    ArduPilot_Reserved_Passthrough_Frame(0x80),
    mLRS_Reserved81(0x81),
    mLRS_Reserved82(0x82),
    CRSF_MAVLink_Envelope(0xAA),
    CRSF_MAVLink_System_Status_Sensor(0xAC);
    private final byte val;
    FrameType(int val) {
        // Codes from 0x80 up are stored as negative bytes, for example 0xAA as -86, so a raw
        // signed byte from a frame matches them directly.
        this.val = (byte) val;
    }
    /**
     * Linear scan over every constant; a byte that no constant uses, such as 0x01 or 0x2A, returns
     * false.
     */
    public static boolean isValidTypes(byte type) {
        return Arrays.stream(FrameType.values())
                .anyMatch(new EnumMatcher(type,3));
    }
    /**
     * Returns the signed byte, so mask it with 0xFF to get codes of 0x80 and above as positive
     * ints.
     */
    public byte val() {
        return val;
    }
}
