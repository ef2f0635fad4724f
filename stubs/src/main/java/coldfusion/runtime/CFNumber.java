package coldfusion.runtime;

/**
 * Part of the stand-ins for the host server's typed script numbers: the Java number that each
 * holds, with its text.
 */
abstract class CFNumber extends Number {

    private static final long serialVersionUID = 1L;

    private final Number value;
    private final String text;

    CFNumber(Number value, String text) {
        this.value = value;
        this.text = text;
    }

    public int intValue() {
        return value.intValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public float floatValue() {
        return value.floatValue();
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    @Override
    public String toString() {
        return text;
    }
}
