/*
 * Resolves dotted, backtick-quoted field paths into a document's fields and builds partial copies
 * of field maps for select masks. It ranks values first by type group and then within the type.
 * Integers and doubles share one group and are compared exactly through BigDecimal unless NaN or
 * an infinity is involved, with NaN below every other number. Queries uses this single ordering
 * for sorting, cursors, equality, range and membership filters.
 */
package localfirestore;

import com.google.firestore.v1.Document;
import com.google.firestore.v1.MapValue;
import com.google.firestore.v1.Value;
import com.google.protobuf.ByteString;
import com.google.protobuf.util.Timestamps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Part of the Firestore server stand-in: field paths inside a document's fields, and Firestore's
 * ordering of values (null, booleans, numbers, timestamps, strings, bytes, references, geo points,
 * arrays, maps), where integers and doubles are compared by value.
 */
final class Values {

    static final String NAME_FIELD = "__name__";

    private Values() {
    }

    /** Splits a field path such as {@code a.b} or {@code `x.y`.z} into its segments. */
    static List<String> segments(String path) {
        List<String> segments = new ArrayList<>();
        StringBuilder segment = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            if (quoted && c == '\\') {
                segment.append(path.charAt(++i));
            } else if (c == '`') {
                quoted = !quoted;
            } else if (c == '.' && !quoted) {
                segments.add(segment.toString());
                segment.setLength(0);
            } else {
                segment.append(c);
            }
        }
        segments.add(segment.toString());
        return segments;
    }

    /** The value at a field path of a document, its name for __name__, or null when absent. */
    static Value field(Document document, String path) {
        if (NAME_FIELD.equals(path)) {
            return Value.newBuilder().setReferenceValue(document.getName()).build();
        }
        return get(document.getFieldsMap(), segments(path));
    }

    static Value get(Map<String, Value> fields, List<String> path) {
        Value value = null;
        for (String segment : path) {
            if (fields == null) {
                return null;
            }
            value = fields.get(segment);
            fields = value != null && value.hasMapValue() ? value.getMapValue().getFieldsMap() : null;
        }
        return value;
    }

    /** A copy of the fields with the value at the path replaced, or removed when value is null. */
    static Map<String, Value> put(Map<String, Value> fields, List<String> path, Value value) {
        Map<String, Value> copy = new LinkedHashMap<>(fields);
        String key = path.get(0);
        if (path.size() == 1) {
            if (value == null) {
                copy.remove(key);
            } else {
                copy.put(key, value);
            }
            return copy;
        }
        Value child = copy.get(key);
        boolean childIsMap = child != null && child.hasMapValue();
        if (value == null && !childIsMap) {
            return copy;
        }
        Map<String, Value> inner = childIsMap ? child.getMapValue().getFieldsMap() : Map.of();
        copy.put(key, Value.newBuilder().setMapValue(MapValue.newBuilder()
                .putAllFields(put(inner, path.subList(1, path.size()), value))).build());
        return copy;
    }

    /** The document with only the given field paths kept. */
    static Document mask(Document document, List<String> paths) {
        Map<String, Value> kept = new LinkedHashMap<>();
        for (String path : paths) {
            List<String> segments = segments(path);
            Value value = get(document.getFieldsMap(), segments);
            if (value != null) {
                kept = put(kept, segments, value);
            }
        }
        return document.toBuilder().clearFields().putAllFields(kept).build();
    }

    static int typeOrder(Value value) {
        switch (value.getValueTypeCase()) {
            case NULL_VALUE:
                return 0;
            case BOOLEAN_VALUE:
                return 1;
            case INTEGER_VALUE:
            case DOUBLE_VALUE:
                return 2;
            case TIMESTAMP_VALUE:
                return 3;
            case STRING_VALUE:
                return 4;
            case BYTES_VALUE:
                return 5;
            case REFERENCE_VALUE:
                return 6;
            case GEO_POINT_VALUE:
                return 7;
            case ARRAY_VALUE:
                return 8;
            default:
                // Every other type, maps included, ranks last here; Firestore also has vector
                // values, which are maps marked as vectors and sort between arrays and ordinary
                // maps, while this stub ranks them as plain maps.
                return 9;
        }
    }

    static boolean isNaN(Value value) {
        return value.getValueTypeCase() == Value.ValueTypeCase.DOUBLE_VALUE && Double.isNaN(value.getDoubleValue());
    }

    static int compare(Value a, Value b) {
        int result = Integer.compare(typeOrder(a), typeOrder(b));
        if (result != 0) {
            return result;
        }
        switch (a.getValueTypeCase()) {
            case NULL_VALUE:
                return 0;
            case BOOLEAN_VALUE:
                return Boolean.compare(a.getBooleanValue(), b.getBooleanValue());
            case INTEGER_VALUE:
            case DOUBLE_VALUE:
                return compareNumbers(a, b);
            case TIMESTAMP_VALUE:
                return Timestamps.compare(a.getTimestampValue(), b.getTimestampValue());
            case STRING_VALUE:
                return compareBytes(a.getStringValueBytes(), b.getStringValueBytes());
            case BYTES_VALUE:
                return compareBytes(a.getBytesValue(), b.getBytesValue());
            case REFERENCE_VALUE:
                return compareReferences(a.getReferenceValue(), b.getReferenceValue());
            case GEO_POINT_VALUE:
                result = Double.compare(a.getGeoPointValue().getLatitude(), b.getGeoPointValue().getLatitude());
                return result != 0 ? result
                        : Double.compare(a.getGeoPointValue().getLongitude(), b.getGeoPointValue().getLongitude());
            case ARRAY_VALUE:
                return compareLists(a.getArrayValue().getValuesList(), b.getArrayValue().getValuesList());
            default:
                return compareMaps(a.getMapValue().getFieldsMap(), b.getMapValue().getFieldsMap());
        }
    }

    private static int compareNumbers(Value a, Value b) {
        if (a.getValueTypeCase() == Value.ValueTypeCase.INTEGER_VALUE
                && b.getValueTypeCase() == Value.ValueTypeCase.INTEGER_VALUE) {
            return Long.compare(a.getIntegerValue(), b.getIntegerValue());
        }
        double x = toDouble(a);
        double y = toDouble(b);
        if (Double.isNaN(x) || Double.isNaN(y)) {
            // NaN sorts before every other number.
            return Boolean.compare(!Double.isNaN(x), !Double.isNaN(y));
        }
        if (Double.isInfinite(x) || Double.isInfinite(y)) {
            return Double.compare(x, y);
        }
        return toDecimal(a).compareTo(toDecimal(b));
    }

    private static double toDouble(Value number) {
        return number.getValueTypeCase() == Value.ValueTypeCase.INTEGER_VALUE ? number.getIntegerValue()
                : number.getDoubleValue();
    }

    private static BigDecimal toDecimal(Value number) {
        return number.getValueTypeCase() == Value.ValueTypeCase.INTEGER_VALUE
                ? BigDecimal.valueOf(number.getIntegerValue()) : new BigDecimal(number.getDoubleValue());
    }

    private static int compareBytes(ByteString a, ByteString b) {
        return ByteString.unsignedLexicographicalComparator().compare(a, b);
    }

    private static int compareReferences(String a, String b) {
        String[] left = a.split("/");
        String[] right = b.split("/");
        for (int i = 0; i < left.length && i < right.length; i++) {
            int result = compareBytes(ByteString.copyFromUtf8(left[i]), ByteString.copyFromUtf8(right[i]));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(left.length, right.length);
    }

    private static int compareLists(List<Value> a, List<Value> b) {
        for (int i = 0; i < a.size() && i < b.size(); i++) {
            int result = compare(a.get(i), b.get(i));
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    private static int compareMaps(Map<String, Value> a, Map<String, Value> b) {
        Iterator<Map.Entry<String, Value>> left = new TreeMap<>(a).entrySet().iterator();
        Iterator<Map.Entry<String, Value>> right = new TreeMap<>(b).entrySet().iterator();
        while (left.hasNext() && right.hasNext()) {
            Map.Entry<String, Value> x = left.next();
            Map.Entry<String, Value> y = right.next();
            int result = x.getKey().compareTo(y.getKey());
            if (result == 0) {
                result = compare(x.getValue(), y.getValue());
            }
            if (result != 0) {
                return result;
            }
        }
        return Boolean.compare(left.hasNext(), right.hasNext());
    }
}
