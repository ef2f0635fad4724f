/*
 * Converts values from CFML runtime types into the plain Java and Firestore client types that
 * Firestore writes accept, walking maps and lists recursively so nested values are converted too.
 * serializeCFTypes picks a conversion by runtime type, and serializeMap and serializeList call it
 * for each entry, so a struct of arrays of structs comes out fully converted.
 */
package coldfusion.cloud.gcp.firestore.codecs;

import coldfusion.cloud.gcp.firestore.FirestoreCollectionReference;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentReferenceImpl;
import coldfusion.cloud.gcp.firestore.impl.ReferenceGetter;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.runtime.CFBigDecimal;
import coldfusion.runtime.CFBigInteger;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.CFLong;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.util.RB;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.Blob;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a utility function to serialize CF types to Object using recursion
 *
 */
public class FirestoreSerializer {

    /**
     * Serializes a map using FirestoreSerializer.serializeCFTypes method for map values
     *
     * @param fields MAP
     * @return map of objects
     */
    public static Map<String, Object> serializeMap(Map<String, Object> fields) {
        // Builds a new HashMap instead of editing the input, so the caller's struct is left as it
        // was; key order is not kept.
        Map<String, Object> itemMap = new HashMap<>();
        fields.forEach((key, value) -> itemMap.put(key, serializeCFTypes(value)));
        return itemMap;
    }

    /**
     * Serializes a list using FirestoreSerializer.serializeCFTypes method for list values.
     *
     * @param objectList LIST
     * @return list of objects
     */
    public static List<Object> serializeList(List<Object> objectList) {
        List<Object> itemList = new ArrayList<>();
        objectList.forEach(value -> itemList.add(serializeCFTypes(value)));
        return itemList;
    }

    /**
     * Converts CF types to Java types.
     *
     * @param value OBJECT
     * @return Java typed object
     */
    public static Object serializeCFTypes(Object value) {
        // The first instanceof test that matches decides the conversion, so a value is converted
        // by the earliest branch that fits.
        if (value instanceof CFBigDecimal) {
            return Cast._cast(value, BigDecimal.class);
        } else if (value instanceof CFBigInteger) {
            return Cast._cast(value, BigInteger.class);
        } else if (value instanceof CFInteger) {
            return (Cast._cast(value, Integer.class));
        } else if (value instanceof CFLong) {
            return (Cast._cast(value, Long.class));
        } else if (value instanceof CFDouble) {
            return (Cast._cast(value, Double.class));
        } else if (value instanceof CFBoolean) {
            return Cast._cast(value, Boolean.class);
        } else if (value instanceof OleDateTime) {
            // The milliseconds from getTime are divided by 1000 to get whole seconds, and getNanos
            // supplies the sub-second part; for example getTime 1500 gives 1 second.
            return (Timestamp.ofTimeSecondsAndNanos(((OleDateTime) value).getTime() / 1000, ((OleDateTime) value).getNanos()));
        } else if (value instanceof FirestoreDocumentReference) {
            return ReferenceGetter.getDocumentReference((FirestoreDocumentReferenceImpl) value);
        } else if (value instanceof FirestoreCollectionReference) {
            // Collection references cannot be stored as field values, so any such value stops the
            // whole conversion with an exception.
            throw new GCPFirestoreException(RB.getString(FirestoreSerializer.class, "COLLECTION_REFERENCE_NOT_SUPPORTED"));
        } else if (value instanceof Map) {
            return serializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value));
        } else if (value instanceof byte[]) {
            return Blob.fromBytes((byte[]) value);
        } else if (value instanceof List) {
            return serializeList((List) value);
        } else {
            // Strings, nulls and any other type not matched above pass through unchanged.
            return value;
        }
    }

}
