package coldfusion.cloud.util;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.runtime.Cast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host server's FieldTypecastUtil: reads a config or data value as the type a
 * caller expects, refusing any other type with a ValidationException that names the expected one.
 */
public enum FieldTypecastUtil {
    INSTANCE;

    public String getStringProperty(Object value) {
        if (value == null || value instanceof Map || value instanceof List) {
            throw new ValidationException("Expected a string value but found " + describe(value) + ".");
        }
        return Cast._String(value);
    }

    public Map<String, Object> getStringObjectMapProperty(Object value) {
        if (!(value instanceof Map)) {
            throw new ValidationException("Expected a struct value but found " + describe(value) + ".");
        }
        Map<String, Object> result = new LinkedHashMap<>();
        ((Map<?, ?>) value).forEach((key, entry) -> result.put(String.valueOf(key), entry));
        return result;
    }

    public Map<String, String> getStringStringMapProperty(Object value) {
        Map<String, String> result = new LinkedHashMap<>();
        getStringObjectMapProperty(value).forEach((key, entry) -> result.put(key, getStringProperty(entry)));
        return result;
    }

    private static String describe(Object value) {
        return value == null ? "null" : value.getClass().getSimpleName();
    }
}
