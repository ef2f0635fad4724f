/*
 * Wraps a Firestore QuerySnapshot for the runtime, giving its size, read time and originating
 * query, and turning its documents and document changes into runtime Arrays of wrapper objects.
 */
package coldfusion.cloud.gcp.firestore.impl;

import coldfusion.cloud.gcp.firestore.FirestoreQuery;
import coldfusion.cloud.gcp.firestore.util.FirestoreUtils;
import coldfusion.runtime.Array;
import coldfusion.runtime.OleDateTime;

import com.google.cloud.firestore.QuerySnapshot;

public class FirestoreQuerySnapshot {

    private final QuerySnapshot querySnapshot;

    public FirestoreQuerySnapshot(QuerySnapshot querySnapshot) {
        this.querySnapshot = querySnapshot;
    }

    /**
     * Package-private, so other classes in this package can reach the underlying snapshot.
     */
    QuerySnapshot getQuerySnapshot() {
        return this.querySnapshot;
    }

    public int size(){
        return getQuerySnapshot().size();
    }

    public OleDateTime getReadTime(){
        return FirestoreUtils.getPrecisedDate(getQuerySnapshot().getReadTime());
    }

    public FirestoreQuery getQuery() {
        return new FirestoreQueryImpl(getQuerySnapshot().getQuery());
    }

    /**
     * Builds a new Array on every call, with one FirestoreDocumentSnapshot wrapper per document in
     * snapshot order; an empty result gives an empty Array.
     */
    public Array getDocuments(){
        Array documents = new Array();
        getQuerySnapshot().getDocuments().forEach(documentSnapshot -> documents.addElement(new FirestoreDocumentSnapshot(documentSnapshot)));
        return documents;
    }

    public Array getDocumentChanges(){
        Array documentChanges = new Array();
        getQuerySnapshot().getDocumentChanges().forEach(documentChange -> documentChanges.addElement(new FirestoreDocumentChange(documentChange)));
        return documentChanges;
    }

}
