package coldfusion.cloud.gcp.firestore;

/**
 * This represents collection group that points to a collectionId to execute queries.
 */
public interface FirestoreCollectionGroup extends FirestoreQuery {

}
