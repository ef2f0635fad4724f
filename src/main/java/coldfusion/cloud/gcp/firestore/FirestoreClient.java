package coldfusion.cloud.gcp.firestore;

import coldfusion.cloud.CloudService;
import coldfusion.runtime.Array;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;

/**
 * 
 * This represents handle to the GCP Firestore client and exposes the following functionalities -
 * 
 * - Representation of FirestoreDocumentReference to reference firestore document location. 
 * - Representation of FirestoreCollectionReference to reference firestore collection location. 
 * - Query on CollectionGroup. 
 * - Writes or updates a batch of updates. 
 * - GetAll document's and CollectionID's. 
 * - Do a transaction.
 * 
 */
public interface FirestoreClient extends CloudService {
	
	/**
     * Gets a [WriteBatch] that can be used to batch multiple document modifications and
     * committed at once.
     * 
     * @return A {@link FirestoreWriteBatch} object that can be used to batch write.
     */
	public FirestoreWriteBatch batch();
	
	/**
	 * Gets a FirestoreCollectionReference for the collection with the given path. 
	 * 
	 * @param collectionPath The path within the current database
	 * @return the referenced collection.
	 */
	public FirestoreCollectionReference collection(final String collectionPath);
	
	
	/**
	 * Creates a FirestoreCollectionGroup associated with this database matching all documents in all 
	 * collections with the provided collection ID, regardless of where this collection occurs in the Firestore database. 
	 * 
	 * 
	 * @param collectionId The parent collection of the resulting group.
	 * @return a new collection group.
	 */
	public FirestoreCollectionGroup collectionGroup(final String collectionId);
	
	/**
	 * Gets a FirestoreDocumentReference for a document with the given path. 
	 * 
	 * @param documentPath The path within the current database
	 * @return the referenced document. 
	 */
	public FirestoreDocumentReference document(final String documentPath);
	
	/**
	 * Fetches the document/document's referred by the supplied array of document reference object. 
	 * Documents are returned in the order that the document reference array is supplied.
	 * 
	 * @param docRef  Document reference object of type FirestoreDocumentReference list.
	 * @return associated with the requested document names.
	 */
	public Future getAll(final Array docRef);
	
    /**
     * Retrieves the document's referred by the supplied array of document reference object (Array<FirestoreDocumentReference>). 
     * Documents are returned in the order with the specified fields.
     *
     * @param docRef  Document reference object of type FirestoreDocumentReference list.
     * @param fields fields to be returned (fields filtering).
     * @return associated with the requested document names.
     */
	public Future getAll(final Array docRef, final Array fields);
	
	/**
	 * Enumerates all the root-level collections.
	 * 
	 * @return array of CollectionReference objects referring to top-level collections in the database.
	 */
	public Array listCollections();
	
	
	 /**
     * Executes the given updateFunction and commits the changes applied within the transaction.
     * You can use the transaction object passed to 'updateFunction' to read and modify Firestore
     * documents under lock. You have to perform all reads before you perform any write.
     * 
     * If the transaction succeeds then the value is the object returned by the udf. 
     *
     * <p>If you perform read-modify-write operations then your 'updateFunction' can be called
     * multiple times.
     *
     * @param updateFun A udf 'updateFunction' that is executed within a transaction
     * context via the FirestoreTransaction object passed to it.
     * @return transaction result.
     */
	public Future runTransaction(final UDFMethod updateFun);
	
     /**
      * Executes the given updateFunction and commits the changes applied within the transaction.
      * You can use the transaction object passed to 'updateFunction' to read and modify Firestore
      * documents under lock. You have to perform all reads before you perform any write.
      * 
      * If the transaction succeeds then the value is the object returned by the udf. 
      *
      * <p>If you perform read-modify-write operations then your 'updateFunction' can be called
      * multiple times.
      *
      * @param updateFun A udf 'updateFunction' that is executed within a transaction
      * context via the FirestoreTransaction object passed to it.
      * @param maxRetry Total number of times the transaction has to be retried in case of transaction failure. 
      * @return transaction result.
      */
 public Future runTransaction(final UDFMethod updateFun, int maxRetry);
	

}
