/*
 * Names the Firestore calls that the monitoring helpers track, with one constant per call.
 */
package coldfusion.cloud.gcp.firestore.pmt.util;

public enum GCPFirestoreApis {

    /**
     * PMTUtilForGCPFirestore passes each constant's name() as the function name of the monitor's
     * start and end events, so renaming a constant changes what monitoring records.
     */
    batch
    , collection
    , collectionGroup

    , document
    , addSnapshotListener

    , runQuery
    , commit
    , runTransaction

    , getAll

    , listCollections
    , listDocuments
    , getId
    , getPath
    , getParent

    , getDocument

    , getMutationSize

    , get

    , hasTransactionId
    , add
    , create
    , set
    , update
    , delete

    // query
    , select
    , whereArrayContains

    , whereArrayContainsAny
    , whereEqualTo
    , whereGreaterThan
    , whereGreaterThanOrEqualTo
    , whereLessThan
    , whereLessThanOrEqualTo
    , whereIn
    , whereNotEqualTo

    , whereNotIn
    , orderBy
    , startAt
    , startAfter
    , endAt
    , endBefore
    , limit
    , limitToLast
    , offset

}
