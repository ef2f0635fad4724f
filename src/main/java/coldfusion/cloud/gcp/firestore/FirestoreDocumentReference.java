package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.Array;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.Future;

import com.google.cloud.firestore.ListenerRegistration;

import java.util.Map;

/**
 * This represents reference to a Firestore document and exposes the following functionalities - 
 * 
 * - Get document parent collection and path.  
 * - Get subcollection of current document. 
 * - Write data (create so fail if document exist, set to write or overwrite existing document )
 * - Update document. 
 * - Obtain document snapshot. 
 * - List collections. 
 * - Delete the document.  
 * - Obtain listener registration object. 
 *
 */
public interface FirestoreDocumentReference {
	
	 /**
     * Returns the ID for the Document referred to by this DocumentReference.
     * The ID of a document is the last component of the entire path.
     * @return document id. 
     */
   public String getId(); 
  
   /**
    * Returns the Path to the document referred to by this DocumentReference.
    * @return The Path to the document referred to by this DocumentReference.
    */
   public String getPath();
   
   /**
    * Gets this document's parent.
    * @return {@link FirestoreCollectionReference} of the parent collection of this document. 
    */
   public FirestoreCollectionReference getParent();
   
   /**
    * Returns a CollectionReference that points to the subcollection with the given name.
    * @param collectionPth The path of the subcollection. 
    * @return  {@link FirestoreCollectionReference} object associated with the specified subcollection.
    */
   public FirestoreCollectionReference collection(final String collectionPth);
  
   
   /**
    * Writes to the document referred to by this DocumentReference. Performs a create, so fails if document exists.  
    * @param data A struct containing document data.
    * @return returns no data.
    */
   public Future create(final Map<?,?> data);
   
  /**
   * Writes to the document referred to by this DocumentReference. If the document does not yet exist, it will be created.  
   * @param data A struct containing document data.
   * @return returns no data. 
   */
  public Future set(final Map<?,?> data);
  
  /**
   * Writes to the document referred to by this DocumentReference. If the document does not yet exist, it will be created.
   * If merge is true, the provided data is merged into an existing document.  
   *
   * @param data A struct containing document data.
   * @param merge Whether to merge the provided data into an existing document.
   * @return returns no data. 
   */
  public Future set(final Map<?,?> data,final boolean merge);
  
  /**
   * Reads the document referenced by this DocumentReference.
   * @return data of type {@link FirestoreDocumentSnapshot} object containing the current document contents.
   */
  public Future getDocument();
  
  /**
   * Reads the document referenced by this DocumentReference.
   * @param fieldMask fields to be returned.
   * @return data of type {@link FirestoreDocumentSnapshot} object containing the current document contents. 
   */
  public Future getDocument(final Array fieldMask);
  
  /**
   * Gets a array of {@link FirestoreCollectionReference} for all the subcollections represented in the document. 
   * @return array which contains references (FirestoreCollectionReference) to all the subcollections in the document. 
   */
  public Array listCollections();
  
  /**
   * Updates fields in the document referred to by this DocumentReference. If the document doesn't yet
   * exist, the update fails.
   * 
   * <p>The update() method supports nested fields (e.g. "a.b" and {"a.b":data}). To replace the
   * contents of a field entirely, pass a field value to the 'data' argument that maps to a struct.
   * 
   * <p>In contrast to set(), there is no way to invoke this method that allows you to perform a
   * blind write with with nested fields as top-level properties. Use set() instead
   * (which supports a "merge" operation).
   * 
   * @param data struct with all the attributes for this document.
   * @return returns no data.
   */
  public Future update(final Map<?,?> data);
  
  /**
   * Updates fields in the document referred to by this DocumentReference. The update fails if applied to a
   * document that does not exist.
   * 
   * @param data struct with all attributes for document.
   * @param updateTime last_updated attribute of the document should be less than updateTime. 
   * @return uses this if the target document exists. 
   */
  public Future update(final Map<?,?> data, final OleDateTime updateTime);
  
  
  /**
   * Deletes the document referred to by this DocumentReference.
   * 
   * @return uses this if the target document deletion is successful.
   */
  public Future delete();
  
  /**
   * Deletes the document referred to by this DocumentReference if document's last_update does not exceed updateTime.
   * 
   * @param updateTime A time cutoff to enforce document's last_update to be less than updateTime when deleting it.
   * @return uses this if the target document deletion is within the specified time cutoff.
   */
  public Future delete(final OleDateTime updateTime);
  
  
  /**
   * Starts listening to the document referenced by this DocumentReference.
   * The udfs given as arguments will be called.
   * 
   * @param listner A callback to be called with the current document value and error if any.
   * @param errFun A udf to be called with errObj if any.
   * @return registration object that can be used to unregister the listener.
   */
  public ListenerRegistration addSnapshotListener(final UDFMethod listner, final UDFMethod errFun);
  
  
}
