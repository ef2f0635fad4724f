/*
 * Wraps a Firestore SDK Query so script code can build and run queries through a fluent API. Each
 * builder method (select, the where filters, orderBy, the cursors, limit, limitToLast, offset)
 * converts its script-side arguments and applies the matching SDK call to the wrapped query. It
 * then returns a new wrapper and leaves this one unchanged. Each of these methods, plus runQuery
 * and addSnapshotListener, is bracketed by performance monitoring: it opens an entry from the
 * shared tagAttributeList, marks the status Failure if a RuntimeException escapes, and closes the
 * entry in a finally block. runQuery and addSnapshotListener are the terminal calls that reach the
 * service, returning an asynchronous Future or a listener registration.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.CloudServiceName;
import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.firestore.FirestoreQuery;
import coldfusion.cloud.gcp.firestore.codecs.FirestoreSerializer;
import coldfusion.cloud.gcp.firestore.pmt.util.GCPFirestoreApis;
import coldfusion.cloud.gcp.firestore.pmt.util.PMTUtilForGCPFirestore;
import coldfusion.cloud.gcp.firestore.util.CallBackExecutor;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.filter.FusionContext;
import coldfusion.monitor.beans.TagAttributeList;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Array;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;
import coldfusion.util.RB;

import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.FieldPath;
import com.google.cloud.firestore.ListenerRegistration;
import com.google.cloud.firestore.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * An instance holds only the wrapped query and the monitoring tags, so a chain of calls produces a
 * chain of wrappers, each owning its own SDK query.
 */
public class FirestoreQueryImpl implements FirestoreQuery {
    /**
     * The SDK query this wrapper represents; it is never reassigned, and every builder derives its
     * result from it instead of altering it.
     */
    private final Query query;
    /**
     * The monitoring tags are shared by all calls on this instance; each call works on the copy
     * returned by startGCPFirestoreMonitoring.
     */
    private TagAttributeList tagAttributeList = new TagAttributeList("service", CloudServiceName.FIRESTORE.name());

    /**
     * Stores the query as given, with no null check, so a null query fails only later, when a
     * method first calls into it.
     */
    public FirestoreQueryImpl(Query query) {
        this.query = query;
    }

    /**
     * Package-private, so other classes in this package can reach the underlying SDK query, which
     * the public interface does not expose.
     */
    Query getQuery() {
        return query;
    }

    @Override
    public FirestoreQuery select(String... paths) {
        // Monitoring starts before the try, so the finally block always has an entry to close,
        // whether the method returns or throws.
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.select, tagAttributeList);
        // Stays Success unless the catch block runs; the finally block reads it to report the
        // outcome.
        String status = "Success";
        try {
            // A null varargs array, as from select((String[]) null), is rejected here. A
            // zero-length array passes this check and reaches the SDK as a select with no field
            // paths.
            if (Objects.isNull(paths)) {
                throw new ValidationException(RB.getString(FirestoreQueryImpl.class, "FILTER_VALUE_NULL", "select"));
            }
            // Each string is converted in order, so the projection keeps the caller's field order,
            // and a single failing conversion aborts the whole select. For example, the two paths
            // "name" and "age" become a two-element FieldPath array in that order.
            List<FieldPath> fieldPaths = new ArrayList<>();
            for (String fieldPath : paths) {
                fieldPaths.add(FirestoreUtils.stringToFieldPath(fieldPath));
            }
            // The list is copied into a presized array because the SDK's select takes FieldPath
            // varargs.
            FieldPath[] arrayOfFieldPaths = new FieldPath[fieldPaths.size()];
            arrayOfFieldPaths = fieldPaths.toArray(arrayOfFieldPaths);
            return new FirestoreQueryImpl(query.select(arrayOfFieldPaths));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            // Runs on both the return path and the throw path, so every entry opened at the top of
            // the method is closed exactly once, with its final status.
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.select, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereArrayContains(String path, Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereArrayContains, tagAttributeList);
        String status = "Success";
        try {
            // The path string is converted to a FieldPath first, so a path the converter rejects
            // fails before the value is serialized.
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            // The value goes through serializeCFTypes before it reaches the SDK. A null value is
            // not rejected here; it is handed to that serializer like any other value.
            return new FirestoreQueryImpl(query.whereArrayContains(fieldPath, FirestoreSerializer.serializeCFTypes(value)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereArrayContains, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereArrayContainsAny(String path, Array values) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereArrayContainsAny, tagAttributeList);
        String status = "Success";
        try {
            // Unlike the single-value filters, the list filters reject a null Array up front, so
            // serializeList never receives null.
            if (Objects.isNull(values)) {
                throw new ValidationException(RB.getString(FirestoreQueryImpl.class, "FILTER_VALUE_NULL", "whereArrayContainsAny"));
            }
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            // serializeList turns the script Array into the List the SDK's any-of filter expects;
            // the resulting wrapper matches documents whose array field holds any listed value.
            return new FirestoreQueryImpl(query.whereArrayContainsAny(fieldPath, FirestoreSerializer.serializeList(values)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereArrayContainsAny, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereEqualTo(String path, Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereEqualTo, tagAttributeList);
        String status = "Success";
        try {
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            // Same shape as whereArrayContains: convert the path, serialize the value, and wrap
            // the filtered SDK query in a new instance.
            return new FirestoreQueryImpl(query.whereEqualTo(fieldPath, FirestoreSerializer.serializeCFTypes(value)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereEqualTo, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereGreaterThan(String path, Object value) {
        // The four comparison filters share one shape, with only the SDK method and the monitoring
        // key differing, so a change to argument handling has to be repeated in each of them.
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereGreaterThan, tagAttributeList);
        String status = "Success";
        try {
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            return new FirestoreQueryImpl(query.whereGreaterThan(fieldPath, FirestoreSerializer.serializeCFTypes(value)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereGreaterThan, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereGreaterThanOrEqualTo(String path, Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereGreaterThanOrEqualTo, tagAttributeList);
        String status = "Success";
        try {
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            // Same conversion as whereGreaterThan, using the inclusive SDK comparison.
            return new FirestoreQueryImpl(query.whereGreaterThanOrEqualTo(fieldPath, FirestoreSerializer.serializeCFTypes(value)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereGreaterThanOrEqualTo, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereLessThan(String path, Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereLessThan, tagAttributeList);
        String status = "Success";
        try {
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            // Same conversion as the other comparison filters, using the SDK's strict less-than
            // filter.
            return new FirestoreQueryImpl(query.whereLessThan(fieldPath, FirestoreSerializer.serializeCFTypes(value)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereLessThan, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereLessThanOrEqualTo(String path, Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereLessThanOrEqualTo, tagAttributeList);
        String status = "Success";
        try {
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            // Same conversion as the other comparison filters, using the inclusive less-than
            // filter.
            return new FirestoreQueryImpl(query.whereLessThanOrEqualTo(fieldPath, FirestoreSerializer.serializeCFTypes(value)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereLessThanOrEqualTo, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereIn(String path, Array values) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereIn, tagAttributeList);
        String status = "Success";
        try {
            // Checks for null and serializes the list in the same way as whereArrayContainsAny;
            // only the SDK call and the name passed into the message differ.
            if (Objects.isNull(values)) {
                throw new ValidationException(RB.getString(FirestoreQueryImpl.class, "FILTER_VALUE_NULL", "whereIn"));
            }
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            return new FirestoreQueryImpl(query.whereIn(fieldPath, FirestoreSerializer.serializeList(values)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereIn, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereNotEqualTo(String path, Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereNotEqualTo, tagAttributeList);
        String status = "Success";
        try {
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            // Single-value filter handled like whereEqualTo; the serialized value is passed to the
            // SDK's not-equal filter.
            return new FirestoreQueryImpl(query.whereNotEqualTo(fieldPath, FirestoreSerializer.serializeCFTypes(value)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereNotEqualTo, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery whereNotIn(String path, Array values) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.whereNotIn, tagAttributeList);
        String status = "Success";
        try {
            // Here status is also set before the throw, and the catch block sets it again, so the
            // reported outcome is Failure either way.
            if (Objects.isNull(values)) {
                status = "Failure";
                throw new ValidationException(RB.getString(FirestoreQueryImpl.class, "FILTER_VALUE_NULL", "whereNotIn"));
            }
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            // The serialized list goes to the SDK's not-in filter, following the same pattern as
            // whereIn.
            return new FirestoreQueryImpl(query.whereNotIn(fieldPath, FirestoreSerializer.serializeList(values)));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.whereNotIn, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery orderBy(String path) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.orderBy, tagAttributeList);
        String status = "Success";
        try {
            // Delegates with the direction name ASCENDING, which the two-argument overload accepts
            // as it is. Because that overload does its own monitoring, one call here records two
            // orderBy entries, the inner one nested inside this one.
            return orderBy(path, Query.Direction.ASCENDING.name());
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.orderBy, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery orderBy(String path, String direction) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.orderBy, tagAttributeList);
        String status = "Success";
        try {
            // "asc" and "desc" are taken as well as the upper-cased names, so "ascending" and
            // "Descending" work too. An unknown name makes valueOf throw IllegalArgumentException,
            // and a null direction throws NullPointerException; both are RuntimeExceptions and are
            // reported through the catch block.
            Query.Direction directionType = Query.Direction.valueOf(direction.toUpperCase().replaceFirst("^(ASC|DESC)$", "$1ENDING"));
            // The direction is parsed before the path, so a bad direction fails before the path is
            // ever converted.
            FieldPath fieldPath = FirestoreUtils.stringToFieldPath(path);
            // The sort is appended to the wrapped query's existing ordering and returned in a new
            // wrapper.
            return new FirestoreQueryImpl(query.orderBy(fieldPath, directionType));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.orderBy, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public Future runQuery() {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.runQuery, tagAttributeList);
        String status = "Success";
        try {
            // query.get() only starts the request and at once returns an SDK future. Future wraps
            // it together with the struct from getQuerySnapshotStruct, so results and remote
            // errors show up when the caller resolves the Future, not here.
            return new Future(query.get(), FirestoreUtils.getQuerySnapshotStruct());
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            // Unlike the builders, this passes "get" to the response map as well. The Success
            // status reflects only that the request was issued, not that it completed.
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.runQuery, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
        }
    }

    @Override
    public FirestoreQuery startAt(Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.startAt, tagAttributeList);
        String status = "Success";
        try {
            // Both lambdas capture this wrapper's query, so the cursor is applied to the current
            // query and yields a new wrapper; cursorSeggregation decides which lambda runs.
            return cursorSeggregation(value, "startAt", (list -> new FirestoreQueryImpl(query.startAt(list))),
                    (snapshot -> new FirestoreQueryImpl(query.startAt(snapshot))));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.startAt, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery startAfter(Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.startAfter, tagAttributeList);
        String status = "Success";
        try {
            // Same dispatch as startAt, but with the SDK's startAfter cursor, which excludes the
            // matching position itself.
            return cursorSeggregation(value, "startAfter", (list -> new FirestoreQueryImpl(query.startAfter(list))),
                    (snapshot -> new FirestoreQueryImpl(query.startAfter(snapshot))));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.startAfter, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery endAt(Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.endAt, tagAttributeList);
        String status = "Success";
        try {
            // Same dispatch as startAt, with the SDK's inclusive end cursor.
            return cursorSeggregation(value, "endAt", (list -> new FirestoreQueryImpl(query.endAt(list))),
                    (snapshot -> new FirestoreQueryImpl(query.endAt(snapshot))));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.endAt, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery endBefore(Object value) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.endBefore, tagAttributeList);
        String status = "Success";
        try {
            // Same dispatch as startAt, with the SDK's exclusive end cursor.
            return cursorSeggregation(value, "endBefore", (list -> new FirestoreQueryImpl(query.endBefore(list))),
                    (snapshot -> new FirestoreQueryImpl(query.endBefore(snapshot))));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.endBefore, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    /**
     * Chooses the cursor form from the runtime type of value. An Array is serialized and its
     * elements passed as field values, matched in order against the query's orderBy fields; for
     * example, an Array of [5, "b"] becomes a two-element Object[] holding the serialized 5 and
     * "b". A FirestoreDocumentSnapshot is unwrapped to its SDK DocumentSnapshot. Any other type,
     * including null because instanceof is false for null, raises ValidationException naming
     * cursorType.
     */
    private FirestoreQuery cursorSeggregation(Object value, String cursorType, Function<Object[], FirestoreQuery> listFunction, Function<DocumentSnapshot, FirestoreQuery> snapshotFunction) {
        if (value instanceof Array) {
            return listFunction.apply(FirestoreSerializer.serializeList((Array) value).toArray());
        } else if (value instanceof FirestoreDocumentSnapshot) {
            // ReferenceGetter supplies the wrapped SDK snapshot, so the lambdas only ever see SDK
            // types.
            return snapshotFunction.apply(ReferenceGetter.getDocumentSnapshot((FirestoreDocumentSnapshot) value));
        } else {
            throw new ValidationException(RB.getString(FirestoreQueryImpl.class, "INVALID_CURSOR_VALUE", cursorType));
        }
    }

    @Override
    public FirestoreQuery limit(int limit) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.limit, tagAttributeList);
        String status = "Success";
        try {
            // The int is passed to the SDK with no check here, so any rule about its range is left
            // to the SDK.
            return new FirestoreQueryImpl(query.limit(limit));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.limit, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery limitToLast(int limit) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.limitToLast, tagAttributeList);
        String status = "Success";
        try {
            // Passed on unchecked like limit; the SDK keeps the last matching results rather than
            // the first.
            return new FirestoreQueryImpl(query.limitToLast(limit));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.limitToLast, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public FirestoreQuery offset(int offset) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.offset, tagAttributeList);
        String status = "Success";
        try {
            // Passed on unchecked; the SDK skips this many results before returning any.
            return new FirestoreQueryImpl(query.offset(offset));
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.offset, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap(status));
        }
    }

    @Override
    public ListenerRegistration addSnapshotListener(UDFMethod onSuccess, UDFMethod onFailure) {
        TagAttributeList tempAttributeList = PMTUtilForGCPFirestore.startGCPFirestoreMonitoring(GCPFirestoreApis.addSnapshotListener, tagAttributeList);
        String status = "Success";
        try {
            // Both callbacks are required and are checked before anything is registered, so a
            // missing one never leaves a half-built listener behind.
            if (Objects.isNull(onSuccess)) {
                throw new ValidationException(RB.getString(FirestoreQueryImpl.class, "SUCCESS_METHOD_NULL"));
            }
            if (Objects.isNull(onFailure)) {
                throw new ValidationException(RB.getString(FirestoreQueryImpl.class, "FAILURE_METHOD_NULL"));
            }
            // The current FusionContext, its pageContext and RequestMonitorData are captured now,
            // on the calling request, because the callbacks run later from the listener, after
            // this method has returned.
            CallBackExecutor successHandler = new CallBackExecutor(onSuccess, FusionContext.getCurrent(), FusionContext.getCurrent().pageContext,
                    RequestMonitorData.getCurrent());
            CallBackExecutor failureHandler = new CallBackExecutor(onFailure, FusionContext.getCurrent(), FusionContext.getCurrent().pageContext,
                    RequestMonitorData.getCurrent());

            // The SDK invokes this lambda on each event. A snapshot means success and is wrapped
            // as FirestoreQuerySnapshot for onSuccess. Otherwise the error is converted by
            // HandleFirestoreException and passed as the only argument to onFailure. If both are
            // null, neither callback runs.
            return query.addSnapshotListener((querySnapshot, firestoreException) -> {
                Object[] args = new Object[1];
                if(querySnapshot != null) {
                    args[0] = new FirestoreQuerySnapshot(querySnapshot);
                    successHandler.execute(args);
                } else if (firestoreException != null) {
                    args[0] = FirestoreUtils.HandleFirestoreException(firestoreException.getMessage(), firestoreException);
                    failureHandler.execute(args);
                }
            });
        } catch (RuntimeException e) {
            status = "Failure";
            throw FirestoreUtils.HandleFirestoreException(e.getMessage(), e);
        } finally {
            // As with runQuery, the monitoring entry covers only the registration; callbacks fired
            // later are not part of it. The returned registration is the caller's handle to stop
            // listening.
            PMTUtilForGCPFirestore.endGCPFirestoreMonitoring(GCPFirestoreApis.addSnapshotListener, tempAttributeList, PMTUtilForGCPFirestore.getMonitoringResponseMap("get", status));
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Equality follows the wrapped SDK query: two wrappers compare equal exactly when their
        // queries do, and the monitoring tags are ignored.
        if (this == obj) {
            return true;
        }
        if (obj instanceof FirestoreQueryImpl) {
            return query.equals(((FirestoreQueryImpl) obj).query);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the wrapped query, which keeps it consistent with equals.
        return query.hashCode();
    }

}
