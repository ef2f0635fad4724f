/*
 * Static helpers shared by the Firestore wrappers. They check arguments and throw
 * ValidationException with a message from the resource bundle. They build client values
 * (Precondition, FieldPath, FieldMask) from runtime values, and they turn client timestamps into
 * OleDateTime with nanosecond precision. Some return Function objects that map client results to
 * this package's wrapper types, and one wraps thrown errors in a RuntimeException for the caller
 * to throw.
 */
package coldfusion.cloud.gcp.firestore.util;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentReferenceImpl;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentSnapshot;
import coldfusion.cloud.gcp.firestore.impl.FirestoreQuerySnapshot;
import coldfusion.runtime.Array;
import coldfusion.runtime.OleDateTime;
import coldfusion.util.RB;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.FieldMask;
import com.google.cloud.firestore.FieldPath;
import com.google.cloud.firestore.FirestoreException;
import com.google.cloud.firestore.Precondition;
import com.google.cloud.firestore.QuerySnapshot;
import com.google.cloud.firestore.WriteResult;
import com.google.common.base.Strings;

import io.grpc.StatusRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class FirestoreUtils {

    /**
     * Returns true if the argument string is null or the string is empty. Simple shortcut to isEmpty() but also handles null strings
     */
    public static boolean isNullOrEmpty(String value) {
        // Delegates to Guava's Strings.isNullOrEmpty, so a string of only spaces counts as
        // non-empty.
        return Strings.isNullOrEmpty(value);
    }


    /**
     * Generates Firestore Precondition instance for the provided timestamp
     * @param timestamp The timestamp value to be set for the Precondition instance
     * @return Precondition \n
     *         Firestore Precondition instance
     */
    public static Precondition getPrecondition(OleDateTime timestamp){
        if(Objects.isNull(timestamp)){
            throw new ValidationException(RB.getString(FirestoreUtils.class ,"TIMESTAMP_NULL"));
        }
        // getTime() is divided by 1000 as a millisecond count, and integer division truncates it,
        // so 1500 becomes 1 second; the sub-second part comes from getNanos() instead.
        return Precondition.updatedAt(Timestamp.ofTimeSecondsAndNanos(timestamp.getTime()/1000,timestamp.getNanos()));
    }


    /**
     * Convert a String to Firestore FieldPath instance
     * @param path The dot-separated path to convert
     * @return FieldPath \n
     *         Firestore FieldPath instance
     */
    public static FieldPath stringToFieldPath(String path) {
        if (isNullOrEmpty(path)) {
            throw new ValidationException(RB.getString(FirestoreUtils.class ,"FIELD_PATH_NULL"));
        }
        // The path is split on each literal dot, so "address.city" becomes the two segments
        // "address" and "city".
        String[] splitPath = path.split("\\.");
        return FieldPath.of(splitPath);
    }

    /**
     * Generates Firestore FieldMask instance for the provided mask.
     * @param mask Array of fields to use for generating field mask.
     * @return FieldMask  \n
     *     Firestore FieldMask instance
     */
    public static FieldMask getFieldMask(Array mask) {
        if (Objects.nonNull(mask)) {
            // Each element is cast to String and checked by stringToFieldPath, so a non-string
            // element throws ClassCastException and an empty one throws ValidationException; an
            // empty array gives a mask with no fields.
            FieldPath[] fieldsPaths = new FieldPath[mask.size()];
            for (int i = 0; i < mask.size(); i++) {
                fieldsPaths[i] = stringToFieldPath((String) mask.get(i));
            }
            return FieldMask.of(fieldsPaths);
        } else {
            throw new ValidationException(RB.getString(FirestoreUtils.class ,"RESULTS_FILTER_NULL"));
        }
    }

    public static OleDateTime getPrecisedDate(Timestamp timestamp){
        long seconds = timestamp.getSeconds();
        int nanos = timestamp.getNanos();
        // Seconds and nanos are passed separately so the full nanosecond precision is kept; a null
        // timestamp throws NullPointerException.
        return new OleDateTime(seconds,nanos);
    }

    public static Function<List<WriteResult>,List<OleDateTime>> getWriteResultListConverter(){
        // Each WriteResult is mapped to its update time through getWriteResultConverter, and the
        // list order is kept.
        return writeResults -> writeResults
                .stream()
                .map(getWriteResultConverter())
                .collect(Collectors.toList());
    }

    public static Function<WriteResult,OleDateTime> getWriteResultConverter(){
        return writeResult -> getPrecisedDate(writeResult.getUpdateTime());
    }

    public static Function<DocumentReference, FirestoreDocumentReference> getDocumentReferenceCaster(){
        // Constructor references let asynchronous client results be mapped straight into wrapper
        // types.
        return FirestoreDocumentReferenceImpl::new;
    }

    public static Function<DocumentSnapshot,FirestoreDocumentSnapshot> getDocumentSnapshotStruct() {
        return FirestoreDocumentSnapshot::new;
    }


    public static Function<QuerySnapshot,FirestoreQuerySnapshot> getQuerySnapshotStruct() {
        return FirestoreQuerySnapshot::new;
    }

    public static Function<List<DocumentSnapshot>,List<FirestoreDocumentSnapshot>> documentSnapshotList() {
        // Each snapshot is wrapped in order, and an empty list gives an empty list.
        return (result)->result.stream()
                .map(FirestoreDocumentSnapshot::new)
                .collect(Collectors.toList());
    }

    public static RuntimeException HandleFirestoreException(String message, Throwable throwable){
        // FirestoreException, StatusRuntimeException and any other RuntimeException are wrapped in
        // GCPFirestoreException; anything else, such as a checked exception or an Error, becomes a
        // plain RuntimeException. The exception is returned, not thrown, so the caller must throw
        // it.
        if(throwable instanceof FirestoreException){
            return new GCPFirestoreException(message,throwable);
        }
        if(throwable instanceof StatusRuntimeException){
            return new GCPFirestoreException(message,throwable);
        }
        if (throwable instanceof RuntimeException){
            return new GCPFirestoreException(message,throwable);
        }
        return new RuntimeException(message, throwable);
    }

    public static void validateDocumentData(Map<?,?> data,String funcName){
        // Only null is rejected, so an empty map passes. funcName is inserted into the message so
        // that it names the function that was called.
        if(Objects.isNull(data)){
            throw new ValidationException(RB.getString(FirestoreUtils.class, "DOCUMENT_STRUCT_DATA_NULL", funcName));
        }
    }
 }
