/*
 * Collection group wrapper: all query behavior comes from FirestoreQueryImpl, which receives the
 * SDK group in the constructor, and the group is also kept in its own field.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreCollectionGroup;

import com.google.cloud.firestore.CollectionGroup;

public class FirestoreCollectionGroupImpl extends FirestoreQueryImpl implements FirestoreCollectionGroup {

	private final CollectionGroup collectionGroup;
	
	public FirestoreCollectionGroupImpl(CollectionGroup collectionGroup) {
		super(collectionGroup);
		this.collectionGroup = collectionGroup;
	}


}
