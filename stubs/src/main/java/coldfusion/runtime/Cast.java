package coldfusion.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Stand-in for the host server's Cast: converts script values to the Java types that callers ask
 * for.
 */
public class Cast {

    public static <T> T _cast(Object value, Class<T> type) {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        if (type == Boolean.class) {
            return type.cast(toBoolean(value));
        }
        if (type == Double.class && value instanceof Number) {
            return type.cast(((Number) value).doubleValue());
        }
        BigDecimal number = new BigDecimal(_String(value).trim());
        if (type == Integer.class) {
            return type.cast(number.intValue());
        } else if (type == Long.class) {
            return type.cast(number.longValue());
        } else if (type == Double.class) {
            return type.cast(number.doubleValue());
        } else if (type == BigInteger.class) {
            return type.cast(number.toBigInteger());
        } else if (type == BigDecimal.class) {
            return type.cast(number);
        }
        throw new ClassCastException("Cannot cast " + value.getClass().getName() + " to " + type.getName());
    }

    private static Boolean toBoolean(Object value) {
        if (value instanceof CFBoolean) {
            return ((CFBoolean) value).booleanValue();
        }
        String text = _String(value).trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes")) {
            return true;
        }
        if (text.equalsIgnoreCase("false") || text.equalsIgnoreCase("no")) {
            return false;
        }
        return new BigDecimal(text).signum() != 0;
    }

    public static String _String(Object value) {
        return String.valueOf(value);
    }
}
