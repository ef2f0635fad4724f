/*
 * Keeps the documents that sit in a selected collection under parent, pass the where filter and
 * hold every ordered field. It sorts them by the explicit orders, then the implicit
 * inequality-field and document-name orders, and trims them by the start and end cursors, offset
 * and limit before applying the field mask. A cursor is matched by position against the same order
 * list used for sorting, so its i-th value meets the i-th order. Values supplies field lookup and
 * the single value ordering that sorting, cursors and comparison filters share.
 */
package localfirestore;

import com.google.firestore.v1.Cursor;
import com.google.firestore.v1.Document;
import com.google.firestore.v1.StructuredQuery;
import com.google.firestore.v1.StructuredQuery.CollectionSelector;
import com.google.firestore.v1.StructuredQuery.Direction;
import com.google.firestore.v1.StructuredQuery.FieldFilter;
import com.google.firestore.v1.StructuredQuery.FieldReference;
import com.google.firestore.v1.StructuredQuery.Filter;
import com.google.firestore.v1.StructuredQuery.Order;
import com.google.firestore.v1.Value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Part of the Firestore server stand-in: runs a structured query over the stored documents (the
 * collection or collection group, where (composite filters are AND), order_by with the implicit orders, cursors, offset,
 * limit and select).
 */
final class Queries {

    private Queries() {
    }

    static List<Document> run(Collection<Document> documents, String parent, StructuredQuery query) {
        List<Order> orders = orders(query);
        Comparator<Document> comparator = (a, b) -> compare(a, orders, b, orders.size());
        Stream<Document> matches = documents.stream()
                .filter(document -> query.getFromList().stream().anyMatch(from -> inCollection(document.getName(), parent, from)))
                .filter(document -> !query.hasWhere() || matches(document, query.getWhere()))
                .filter(document -> orders.stream().allMatch(order -> Values.field(document, order.getField().getFieldPath()) != null))
                .sorted(comparator)
                .filter(document -> !query.hasStartAt() || afterStart(document, orders, query.getStartAt()))
                .filter(document -> !query.hasEndAt() || beforeEnd(document, orders, query.getEndAt()))
                .skip(query.getOffset());
        if (query.hasLimit()) {
            matches = matches.limit(query.getLimit().getValue());
        }
        if (query.hasSelect()) {
            List<String> paths = query.getSelect().getFieldsList().stream().map(FieldReference::getFieldPath)
                    .filter(path -> !Values.NAME_FIELD.equals(path)).collect(Collectors.toList());
            matches = matches.map(document -> Values.mask(document, paths));
        }
        return matches.collect(Collectors.toList());
    }

    /** True when a document's name lies in the selected collection under parent. */
    static boolean inCollection(String name, String parent, CollectionSelector from) {
        if (!name.startsWith(parent + "/")) {
            return false;
        }
        String[] segments = name.substring(parent.length() + 1).split("/");
        return segments[segments.length - 2].equals(from.getCollectionId())
                && (from.getAllDescendants() || segments.length == 2);
    }

    /**
     * The explicit orders, then each inequality filter's field that is not ordered yet, then the
     * document name in the direction of the last order.
     */
    private static List<Order> orders(StructuredQuery query) {
        List<Order> orders = new ArrayList<>(query.getOrderByList());
        Set<String> ordered = orders.stream().map(order -> order.getField().getFieldPath()).collect(Collectors.toSet());
        Set<String> inequalities = new LinkedHashSet<>();
        if (query.hasWhere()) {
            collectInequalities(query.getWhere(), inequalities);
        }
        inequalities.stream().filter(path -> !ordered.contains(path)).sorted().forEach(path -> orders.add(order(path, Direction.ASCENDING)));
        if (!ordered.contains(Values.NAME_FIELD)) {
            orders.add(order(Values.NAME_FIELD, orders.isEmpty() ? Direction.ASCENDING : orders.get(orders.size() - 1).getDirection()));
        }
        return orders;
    }

    private static Order order(String path, Direction direction) {
        return Order.newBuilder().setField(FieldReference.newBuilder().setFieldPath(path)).setDirection(direction).build();
    }

    private static void collectInequalities(Filter filter, Set<String> paths) {
        if (filter.hasCompositeFilter()) {
            filter.getCompositeFilter().getFiltersList().forEach(inner -> collectInequalities(inner, paths));
        } else if (filter.hasFieldFilter()) {
            switch (filter.getFieldFilter().getOp()) {
                case LESS_THAN:
                case LESS_THAN_OR_EQUAL:
                case GREATER_THAN:
                case GREATER_THAN_OR_EQUAL:
                case NOT_EQUAL:
                case NOT_IN:
                    paths.add(filter.getFieldFilter().getField().getFieldPath());
                    break;
                default:
                    break;
            }
        } else if (filter.hasUnaryFilter()) {
            switch (filter.getUnaryFilter().getOp()) {
                case IS_NOT_NULL:
                case IS_NOT_NAN:
                    paths.add(filter.getUnaryFilter().getField().getFieldPath());
                    break;
                default:
                    break;
            }
        }
    }

    /** Compares a document with the first count order values of another document or of a cursor. */
    private static int compare(Document document, List<Order> orders, Object other, int count) {
        for (int i = 0; i < count && i < orders.size(); i++) {
            String path = orders.get(i).getField().getFieldPath();
            Value otherValue = other instanceof Cursor ? ((Cursor) other).getValues(i) : Values.field((Document) other, path);
            int result = Values.compare(Values.field(document, path), otherValue);
            if (result != 0) {
                return orders.get(i).getDirection() == Direction.DESCENDING ? -result : result;
            }
        }
        return 0;
    }

    private static boolean afterStart(Document document, List<Order> orders, Cursor cursor) {
        int result = compare(document, orders, cursor, cursor.getValuesCount());
        return result > 0 || (result == 0 && cursor.getBefore());
    }

    private static boolean beforeEnd(Document document, List<Order> orders, Cursor cursor) {
        int result = compare(document, orders, cursor, cursor.getValuesCount());
        return result < 0 || (result == 0 && !cursor.getBefore());
    }

    static boolean matches(Document document, Filter filter) {
        if (filter.hasCompositeFilter()) {
            // Every composite filter is treated as AND here, whatever its operator; Firestore also
            // accepts OR composites, which match when any inner filter matches.
            return filter.getCompositeFilter().getFiltersList().stream().allMatch(inner -> matches(document, inner));
        }
        if (filter.hasUnaryFilter()) {
            Value value = Values.field(document, filter.getUnaryFilter().getField().getFieldPath());
            switch (filter.getUnaryFilter().getOp()) {
                case IS_NULL:
                    return value != null && value.hasNullValue();
                case IS_NAN:
                    return value != null && Values.isNaN(value);
                case IS_NOT_NULL:
                    return value != null && !value.hasNullValue();
                case IS_NOT_NAN:
                    return value != null && !value.hasNullValue() && !Values.isNaN(value);
                default:
                    return false;
            }
        }
        FieldFilter fieldFilter = filter.getFieldFilter();
        Value value = Values.field(document, fieldFilter.getField().getFieldPath());
        Value operand = fieldFilter.getValue();
        if (value == null) {
            return false;
        }
        switch (fieldFilter.getOp()) {
            case EQUAL:
                return Values.compare(value, operand) == 0;
            case NOT_EQUAL:
                return !value.hasNullValue() && Values.compare(value, operand) != 0;
            case LESS_THAN:
                return sameType(value, operand) && Values.compare(value, operand) < 0;
            case LESS_THAN_OR_EQUAL:
                return sameType(value, operand) && Values.compare(value, operand) <= 0;
            case GREATER_THAN:
                return sameType(value, operand) && Values.compare(value, operand) > 0;
            case GREATER_THAN_OR_EQUAL:
                return sameType(value, operand) && Values.compare(value, operand) >= 0;
            case ARRAY_CONTAINS:
                return value.hasArrayValue() && contains(value.getArrayValue().getValuesList(), operand);
            case ARRAY_CONTAINS_ANY:
                return value.hasArrayValue() && operand.getArrayValue().getValuesList().stream()
                        .anyMatch(candidate -> contains(value.getArrayValue().getValuesList(), candidate));
            case IN:
                return contains(operand.getArrayValue().getValuesList(), value);
            case NOT_IN:
                return !value.hasNullValue() && !contains(operand.getArrayValue().getValuesList(), value);
            default:
                return false;
        }
    }

    private static boolean sameType(Value a, Value b) {
        return Values.typeOrder(a) == Values.typeOrder(b);
    }

    private static boolean contains(List<Value> values, Value value) {
        return values.stream().anyMatch(candidate -> Values.compare(candidate, value) == 0);
    }
}
