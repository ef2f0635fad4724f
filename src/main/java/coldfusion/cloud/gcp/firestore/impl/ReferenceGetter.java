/*
 * Static accessors that return the Google client object held inside each of this package's wrapper
 * types: the document reference, the query and the document snapshot.
 */
package coldfusion.cloud.gcp.firestore.impl;

import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Query;

public abstract class ReferenceGetter {

    public static DocumentReference getDocumentReference(FirestoreDocumentReferenceImpl documentReference) {
        return documentReference.getReference();
    }

    public static Query getQuery(FirestoreQueryImpl query) {
        return query.getQuery();
    }

    public static DocumentSnapshot getDocumentSnapshot(FirestoreDocumentSnapshot documentSnapshot) {
        return documentSnapshot.getDocumentSnapshot();
    }

}
