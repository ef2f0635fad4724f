package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.async.Future;

import java.util.Map;

/**
 * A `FirestoreWriteBatch` that can be used to atomically execute multiple writes in a single request. 
 */
public interface FirestoreWriteBatch {
	
	/**
     * Commits all of the writes in this write batch as a single atomic unit.
     *
     * @return A {@link Future} containing the result of the commit.
     */
	public Future commit();
	
	
	/**
	 * Create specified {@link FirestoreDocumentReference} with the provided data. If Document already exist then  
	 * it will throw an exception. `create` also support `serverTimestamp`, `increment` and other operators.
	 * @param documentRef specifies the {@link FirestoreDocumentReference} which needs to be created. 
	 * @param data A map representing the fields and values for the document.
	 * @return returns this instance for chaining.
	 */
	public FirestoreWriteBatch create(final FirestoreDocumentReference documentRef, final Map<?,?> data);
	
	
	/**
     * Writes to the document referred to by the provided {@link FirestoreDocumentReference}. 
     * If the document does not yet exist, it will be created. `set` also support `serverTimestamp`, `increment` and other operators.
     *
     * @param documentRef A reference to the document to be set.
     * @param data A map containing document data.
     * @return returns this instance for chaining.
     **/

	public FirestoreWriteBatch set(final FirestoreDocumentReference documentRef, final Map<?,?> data);
	
	
	
	 /**
      * Writes to the document referred to by the provided {@link FirestoreDocumentReference}. If
      * the document does not yet exist, it will be created. If merge is true, the provided data will be merged into an existing document. 
      * `set` also support `serverTimestamp`, `increment` and other operators.
      *
      * @param documentRef A reference to the document to be set.
      * @param data A map containing document data.
      * @param merge Whether to merge the provided data with an existing document.
      * @return returns this instance for chaining.
      **/
   
	public FirestoreWriteBatch set(final FirestoreDocumentReference documentRef, final Map<?,?> data,final boolean merge);
	
	
	
	/**
     * Updates fields in the document referred to by the provided {@link FirestoreDocumentReference}. The
     * update will fail if applied to a document that does not exist.
     *
     * @param documentRef A reference to the document to be updated.
     * @param data A map containing document data.
     * @return returns this instance for chaining.
     */
	public FirestoreWriteBatch update(final FirestoreDocumentReference documentRef, final Map<?,?> data);
	
	
	
	/**
	 * Delete the specified document.
	 * @param documentRef a instance of {@link FirestoreDocumentReference} referring to the document name. 
	 * @return returns this instance for chaining.
	 */
	
	public FirestoreWriteBatch delete(final FirestoreDocumentReference documentRef);
	
	
   /**
    * Returns the number of accumulated mutations that will be sent as part of this batch.
    * @return number of accumulated mutations that will be sent as part of this batch.
    */
	public int getMutationSize();

}
