/*
 * Read-only CFML view of one SDK DocumentChange: each getter forwards to the wrapped change, and
 * getDocument builds a new snapshot wrapper on every call.
 */
package coldfusion.cloud.gcp.firestore.impl;

import com.google.cloud.firestore.DocumentChange;

public class FirestoreDocumentChange {
	
	private final DocumentChange documentChange;
	
	public FirestoreDocumentChange(DocumentChange documentChange) {
		this.documentChange = documentChange;
	}

	DocumentChange getDocumentChange() {
		return documentChange;
	}

	/**
	 * Returns the enum constant name, such as ADDED, MODIFIED or REMOVED.
	 */
	public String getType() {
		return getDocumentChange().getType().name();
	}


	public int getOldIndex() {
		return getDocumentChange().getOldIndex();
	}


	public int getNewIndex() {
		return getDocumentChange().getNewIndex();
	}


	public FirestoreDocumentSnapshot getDocument() {
		return new FirestoreDocumentSnapshot(getDocumentChange().getDocument());
	}
	

}
