package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.Array;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;

import com.google.cloud.firestore.ListenerRegistration;

/**
 * 
 * FirestoreQuery that exposes the following functionality - 
 * 
 * - Filtering and result ordering
 * - Query cursors 
 * - Limit and offset
 * - Listen to snapshot. 
 * 
 */

public interface FirestoreQuery {
	 /**
     * Creates a new Query for the specified set of fields to be returned in the result set.
     *
     * @param fieldPaths An array of field paths which are the fields to return for each document in the result set.
     */
    public FirestoreQuery select(final String... fieldPaths);
    
    /**
     * Creates and returns a new Query with the additional filter that documents must contain the
     * specified field and that its value is an array that contains the provided element.
     * @param fieldPath name of the field containing an array of values. Nested fields are represented as a dot-separated list of field names. 
     * @param value value that must be contained in the array.
     */
    public FirestoreQuery whereArrayContains(final String fieldPath, final Object value);
    
    /**
     * Creates and returns a new Query with the additional filter that documents must contain the
     * specified field and that its value is an array that contains any of the provided elements.
     * @param fieldPath name of the field containing an array of values. Nested fields are represented as a dot-separated list of field names. 
     * @param values List of variable number of values. 
     */
    public FirestoreQuery whereArrayContainsAny(final String fieldPath, final Array values);


    /**
     * Creates and returns a new Query with the additional filter that documents must contain the specified 
     * field and the value must equal the specified value.
     * @param fieldPath name of the field to compare. Nested fields are represented as a dot-separated list of field names.
     * @param value value to compare against.
     */
    public FirestoreQuery whereEqualTo(final String fieldPath, final Object value);
    
    /**
     * Creates and returns a new Query with the additional filter that documents must contain the
     * specified field and the value must be greater than the specified value.
     * @param fieldPath name of the field to compare. Nested fields are represented as a dot-separated list of field names. 
     * @param value value to compare against.
     */
    public FirestoreQuery whereGreaterThan(final String fieldPath, final Object value);
    
    /**
     * Creates and returns a new Query with the additional filter that documents must contain the
     * specified field and the value must be greater than or equal to specified value.
     * @param fieldPath name of the field to compare. Nested fields are represented as a dot-separated list of field names. 
     * @param value value to compare against.
     */
    public FirestoreQuery whereGreaterThanOrEqualTo(final String fieldPath, final Object value);

    /**
     * Creates and returns a new Query with the additional filter that documents must contain the
     * specified field and the value must be less than specified value.
     * @param fieldPath name of the field to compare. Nested fields are represented as a dot-separated list of field names. 
     * @param value value to compare against.
     */
    public FirestoreQuery whereLessThan(final String fieldPath, final Object value);
    
    /**
     * Creates and returns a new Query with the additional filter that documents must contain the
     * specified field and the value must be less than or equal to the specified value.
     * @param fieldPath name of the field to compare. Nested fields are represented as a dot-separated list of field names. 
     * @param value value to compare against.
     */
    public FirestoreQuery whereLessThanOrEqualTo(final String fieldPath, final Object value);
    
    /**
     * Creates and returns a new Query with the additional filter that documents must contain the specified
     * field and the value must equal one of the values from the provided array. 
     * @param fieldPath name of the field to compare. Nested fields are represented as a dot-separated list of field names. 
     * @param values List of variable number of values.
     */
    public FirestoreQuery whereIn(final String fieldPath, final Array values);
    
    /**
     * Creates and returns a new Query with the additional filter that documents must contain the
     * specified field, but not match the specified value.
     * @param fieldPath name of the field to compare. Nested fields are represented as a dot-separated list of field names. 
     * @param value value that specifies the inequality criteria. 
     */
    public FirestoreQuery whereNotEqualTo(final String fieldPath, final Object value);
    
    /**
     * Creates and returns a new Query that documents must contain the specified field, but not match a value contained in the array. 
     * @param fieldPath name of the field to compare. Nested fields are represented as a dot-separated list of field names. 
     * @param values List of variable number of values.
     */
    public FirestoreQuery whereNotIn(final String fieldPath, final Array values);


    /**
     * Creates and returns a new Query that's additionally sorted by the specified field.
     * @param fieldPath name of the field to sort by. Nested fields are represented as a dot-separated list of field names. 
     */
    public FirestoreQuery orderBy(final String fieldPath);
    
    /**
     * Creates and returns a new Query that's additionally sorted by the specified field, optionally in 
     * descending order instead of ascending.
     * @param fieldPath name of the field to sort by. Nested fields are represented as a dot-separated list of field names. 
     * @param direction A supplied value for orderBy direction either "asc" or "desc" to sort in ascending order or descending order.
     */
    public FirestoreQuery orderBy(final String fieldPath,final String direction);
    
    
    /**
     * Executes the query and returns the results.
     * @return A {@link Future} associated with the set of nodes that matches the query.
    * 
    */
    public Future runQuery();
    
    /**
     * Creates and returns a new Query that starts at the provided document (inclusive). The starting position 
     * is relative to the order of the query. The document must contain all of the fields provided in the orderBy of this query.
     * @param fieldValue the supplied value of the orderBy column.
     */
    public FirestoreQuery startAt(final Object fieldValue);
    
    /**
     * Creates and returns a new Query that starts after the provided document (exclusive). The starting position is 
     * relative to the order of the query. The document must contain all of the fields provided in the orderBy of this query.
     * @param fieldValue the supplied value of the orderBy column.
     */
    public FirestoreQuery startAfter(final Object fieldValue);
    
    /**
     * Creates and returns a new Query that ends at the provided document (inclusive). The end position is relative to the order of the query. 
     * The document must contain all of the fields provided in the orderBy of this query.
     * @param fieldValue the supplied value of the orderBy column.
     */
    public FirestoreQuery endAt(final Object fieldValue);
    
    /**
     * Creates and returns a new Query that ends before the provided document (exclusive). The end position is relative to the order of the query. 
     * The document must contain all of the fields provided in the orderBy of this query.
     * @param fieldValue the supplied value of the orderBy column.
     */
    public FirestoreQuery endBefore(final Object fieldValue);
    
    
    /**
     * Creates and returns a new Query that only returns the first matching documents up to the specified number.
     * @param limit limit on the results obtained when running the query.
     */
    public FirestoreQuery limit(final int limit);
    
    /**
     * Creates and returns a new Query that only returns the last matching documents up to the specified number.
     * @param limit limit on the results obtained when running the query.
     */
    public FirestoreQuery limitToLast(final int limit);
    
    /**
     * Creates and returns a new Query that skips the specified number of matching documents.
     * @param offset number of results to skip when running the query.
     */
    public FirestoreQuery offset(final int offset);
    
    /**
     * Starts listening to this query. The syntax for using this udf is similar to FirestoreDocumentReference.addSnapshotListener().
     */
    public ListenerRegistration addSnapshotListener(final UDFMethod listner,final UDFMethod errFun);
}
