package coldfusion.cloud.gcp.firestore.codecs;

import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentReferenceImpl;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFBoolean;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.CaseSensitiveStruct;
import coldfusion.runtime.Cast;

import com.google.cloud.Timestamp;
import com.google.cloud.firestore.Blob;
import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.GeoPoint;

import java.util.List;
import java.util.Map;

/**
 * Provides a utility function to deserialize objects retrieved from firestore to CF types using recursion
 *
 */
public class FirestoreDeserializer {

    /**
     * Deserializes a Map into CF Types using FirestoreDeserializer.deSerialize
     *
     * @param fields document data
     * @return CFML struct
     */
    public static CaseSensitiveStruct deSerializeMap(Map<String, Object> fields) {
        // Keys keep their case, so fields differing only by case stay separate entries; a null map
        // throws before anything is built.
        CaseSensitiveStruct itemMap = new CaseSensitiveStruct();
        // Each value is converted recursively, so nested maps and lists come back as CF structs
        // and arrays too.
        fields.forEach((key, value) -> itemMap.put(key, deSerialize(value)));
        return itemMap;
    }

    /**
     * Deserializes a List into CF Types using FirestoreDeserializer.deSerialize
     *
     * @param objectList document data
     * @return CFML array
     */
    public static Array deSerializeList(List<?> objectList) {
        Array itemList = new Array();
        // Order is kept, so element positions match the stored array.
        objectList.forEach(value -> itemList.add(deSerialize(value)));
        return itemList;
    }

    /**
     * Deserializes an Object into CF Types
     *
     * @param value document data key values
     * @return CFML return after conversion to CF types from Java types
     */
    public static Object deSerialize(Object value) {
        // The order of checks matters only where types overlap; any value matching none of them,
        // including null, is returned unchanged.
        if (value instanceof Boolean) {
            // The string form is passed alongside the value, so true becomes CFBoolean("true",
            // true).
            return new CFBoolean(((Boolean) value).toString(), (Boolean) value);
        } else if (value instanceof Double) {
            return new CFDouble((Double) value, Cast._String(value));
        } else if (value instanceof Map) {
            // Nested maps are first recast to String-keyed maps and then deserialized as structs.
            return deSerializeMap(FieldTypecastUtil.INSTANCE.getStringObjectMapProperty(value));
        } else if (value instanceof Blob) {
            // Blobs come back as a raw byte array, which the serializer turns back into a Blob.
            return ((Blob) value).toBytes();
        } else if (value instanceof List) {
            return deSerializeList((List) value);
        } else if (value instanceof DocumentReference) {
            return new FirestoreDocumentReferenceImpl((DocumentReference) value);
        } else if (value instanceof GeoPoint) {
            // A GeoPoint becomes its toString text, so it is not turned back into a GeoPoint on
            // write.
            return ((GeoPoint) value).toString();
        } else if (value instanceof Timestamp) {
            return FirestoreUtils.getPrecisedDate((Timestamp) value);
        }
        return value;
    }

}
