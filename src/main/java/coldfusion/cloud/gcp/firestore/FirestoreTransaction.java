package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.Array;
import coldfusion.runtime.async.Future;

import java.util.Map;

/**
 *  This represents a {@link FirestoreTransaction} and exposes the following functionalities - 
 *  -	get/set/delete/update document objects in a transaction.
 *  -   filter a collection including querying sub-collection recursively (collection group).
 *
 */
public interface FirestoreTransaction {

	/**
     * Reads the document referenced by this {@link FirestoreDocumentReference}.
     *
     * <p>The return value from this method will be accessible within a
     * firestore transaction.
     *
     * @param documentRef the document reference.
     * @return A FirestoreDocumentSnapshot with the read data.
     */
	public Future getDocument(final FirestoreDocumentReference documentRef);
	
	/**
	 * Executes the query and returns the results.
	 * @return A {@link Future} containing the set of nodes that matches the query.
	 */
	public Future runQuery(final FirestoreQuery query);
	
	/**
	 * Retrieves multiple documents referred to by array of {@link FirestoreDocumentReference}. 
	 * Documents are returned in the order specified in the DocumentReference array.
	 *
	 * @param documentRef  Document reference object of type FirestoreDocumentReference list.
	 * 
	 */
	public Future getAll(final Array documentRef);
	
	/**
     * Retrieves multiple documents referred to by array of {@link FirestoreDocumentReference}. 
     * Documents are returned in the order specified in the DocumentReference array. 
     *
     * @param documentRef  Document reference object of type FirestoreDocumentReference list.
     * @param fields List of fields to to be returned (fields filtering).
     * 
     */
	public Future getAll(final Array documentRef,final Array fields);
	
	/**
	 * Returns true if this transaction is currently in progress.
	 */
	public boolean hasTransactionId();
	
	/**
	 * Create a document with the provided data. If document already exist then it will
	 * throw an exception. `create` also support `serverTimestamp`, `increment` and other operators.
	 * 
	 * @param data A map of the fields and values for the document.
	 * @return returns this instance for chaining.
	 */
	public FirestoreTransaction create(final FirestoreDocumentReference documentRef, final Map<?,?> data);
	
	/**
     * Writes to the document referred to by the provided {@link FirestoreDocumentReference}. 
     * If the document does not yet exist, it will be created. `set` also support `serverTimestamp`, `increment` and other operators.
     *
     * @param data A map containing document data.
     * @return returns this instance for chaining.
     */
	public FirestoreTransaction set(final FirestoreDocumentReference documentRef, final Map<?,?> data);
	
	/**
     * Writes to the document referred to by the provided {@link FirestoreDocumentReference}. 
     * If the document does not yet exist, it will be created. If merge is true, the provided data will be merged into an existing 
     * document. `set` also support `serverTimestamp`, `increment` and other operators.
     *
     * @param data A map containing document data.
     * @param merge Whether to merge the provided data with an existing document.
     * @return returns this instance for chaining.
     */
	public FirestoreTransaction set(final FirestoreDocumentReference documentRef, final Map<?,?> data,final boolean merge);
	
	/**
	 * Update document with the provided data. If document does not exist an exception will be thrown. 
	 * `update` also support `serverTimestamp`, `increment` and other operators.
	 * 
	 * @param documentRef reference to the document to update.
	 * @param data A map with document name value pairs or map containing list of field paths to their values. A struct contains dot-separated field paths and field names. 
	 * @return returns this instance for chaining.
	 * 
	 */
	public FirestoreTransaction update(final FirestoreDocumentReference documentRef, final Map<?,?> data);
	
	
	/**
	 * Delete the specified document.
	 * @param documentRef a instance of {@link FirestoreDocumentReference} referring to the document name. 
	 * @return returns this instance for chaining.
	 */
	public FirestoreTransaction delete(final FirestoreDocumentReference documentRef);
	
	
	/**
     * Returns the number of accumulated mutations that will be sent as part of this transaction.
     * @return number of accumulated mutations that will be sent as part of this transaction.
     */
	public int getMutationSize();

}
