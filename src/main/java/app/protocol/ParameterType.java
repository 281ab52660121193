package app.protocol;

import java.util.Arrays;

public enum ParameterType {
    UINT_8((byte) 0x00),
    INT_8((byte) 0x01),
    UINT_16((byte) 0x02),
    INT_16((byte) 0x03),
    UINT_32((byte) 0x04),
    INT_32((byte) 0x05),
    FLOAT((byte) 0x08),
    TEXT_SELECTION((byte) 0x09),
    STRING((byte) 0x0A),
    FOLDER((byte) 0x0B),
    INFO((byte) 0x0C),
    COMMAND((byte) 0x0D),
    OUT_OF_RANGE((byte) 0x7F);

    private boolean isHidden;
    private final byte val;
    private byte raw;

    ParameterType(byte val) {
        this.val = val;
    }
    public byte getRaw() {
        return raw;
    }

    public byte getVal() {
        return val;
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean hidden) {
        isHidden = hidden;
    }

    public void setRaw(byte raw) {
        this.raw = raw;
    }

    public static boolean matches(byte rawVal, ParameterType type) {
        return type.getVal() == rawVal;
    }
    /**
     * The high bit is stripped before matching, so a hidden byte like 0x82 matches UINT_16.
     */
    public static ParameterType valueOf(byte val) {
        int unsignedVal = val & 0xFF;
        // the high bit marks a hidden parameter
        boolean hidden = (unsignedVal >> 7)==1;
        // Enum constants are shared, so setHidden and setRaw below hold only the last decoded byte;
        // an entry keeps its own in BaseEntry.dataTypeRaw.
        ParameterType pt = (ParameterType) Arrays.stream(ParameterType.values())
                .filter(new EnumMatcher((byte) (val & 0x7F),1))
                .findAny()
                .orElse(ParameterType.OUT_OF_RANGE);
        pt.setHidden(hidden);
        // Keeps the full byte, including the hidden bit, for callers that need the value as
        // received.
        pt.setRaw(val);
        return pt;
    }
}
