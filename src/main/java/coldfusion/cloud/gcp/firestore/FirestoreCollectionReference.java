package coldfusion.cloud.gcp.firestore;

import coldfusion.runtime.Array;
import coldfusion.runtime.async.Future;

import java.util.Map;

/**
 * This represents reference to a Firestore collection and exposes the following functionalities - 
 * 
 * - Fetch collection path .  
 * - Fetch collection document's. 
 * - Add new document to the collection. 
 * - Create a document reference. 
 * - Get document reference by document name. 
 * - Obtain a reference to parent document.
 * - Return query and comparison objects. 
 *
 */
public interface FirestoreCollectionReference extends FirestoreQuery{
	
	/**
	 * Returns the ID of the referenced collection.
	 * 
	 * @return collection id. 
	 */
	public String getId();
	
	
	/**
	 * Returns the path of the collection.
	 * 
	 * @return path of the collection.
	 */
	public String getPath();
	
	/**
	 *  Returns the parent document if the collection is a subcollection of a document. Otherwise
	 *  it returns null.
	 *  
	 * @return {@link FirestoreDocumentReference} reference to parent document if a subcollection. 
	 */
	public FirestoreDocumentReference getParent();
	
	
	/**
	 * Adds a new document to the referenced collection. 
	 * The document ID will be automatically generated.
	 * 
	 * @param data map containing document field data.
	 * @return reference for the newly created document.
	 */
    public Future add(final Map<?,?> data);
    
    /**
     * Creates a new document reference with an auto generated ID (inside the referenced collection).
     * 
     * @return a reference to the newly created document. 
     */
    public FirestoreDocumentReference document();
    
    /**
     * Gets a {@link FirestoreDocumentReference} for a document within the referenced collection with the given path.
     * @param documentName name of the document within the referenced collection.
     * @return the referenced document.
     */
    public FirestoreDocumentReference document(final String documentName);
    
    /**
     * Retrieves all of the documents in the collection..
     * 
     * @return array which contains references (FirestoreDocumentReference) to documents within the collection. 
     */
    public Array listDocuments();
  
}
