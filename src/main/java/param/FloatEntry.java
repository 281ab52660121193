/*
 * Number parameter entry. It copies the shared fields from a BaseEntry, and the caller fills the
 * rest.
 */
package param;

public final class FloatEntry extends BaseEntry {
    public String name;
    /**
     * Value, limits and default stay raw ints. toString prints them unscaled, beside decimalPoint
     * and stepSize.
     */
    public int value;
    public int min;
    public int max;
    public int defaults;
    public int decimalPoint;
    public int stepSize;
    public String unit;

    public FloatEntry(BaseEntry baseEntry) {
        super(baseEntry);
    }

    @Override
    public final String toString() {
        return "FloatEntry{name='" + this.name + "', value=" + this.value + ", min=" + this.min + ", max=" + this.max + ", defaults=" + this.defaults + ", decimalPoint=" + this.decimalPoint + ", stepSize=" + this.stepSize + ", unit='" + this.unit + "', parrentFolder=" + this.parentFolder + ", dataType=" + this.dataType + ", bytes=" + app.util.ByteUtils.toHex(this.bytes) + '}';
    }
}
