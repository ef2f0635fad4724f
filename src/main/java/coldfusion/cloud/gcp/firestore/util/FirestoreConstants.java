/*
 * String keys grouped by the kind of Firestore result they name: document snapshot, query snapshot
 * and document change.
 */
package coldfusion.cloud.gcp.firestore.util;

public class FirestoreConstants {

    public static class DocumentSnapshotConstants {
        public static final String ID = "id";
        public static final String PATH = "path";
        public static final String CREATE_TIME = "createTime";
        public static final String READ_TIME = "readTime";
        public static final String UPDATE_TIME = "updateTime";
        public static final String EXISTS = "exists";
        public static final String DATA = "data";
    }

    /**
     * READ_TIME here has the same value, "readTime", as the document snapshot constant, so both
     * kinds of result use one key for read time.
     */
    public static class QuerySnapshotConstants {
        public static final String SIZE = "size";
        public static final String READ_TIME = "readTime";
        public static final String DOCUMENTS = "documents";
        public static final String DOCUMENTCHANGES = "documentChanges";
    }

    /**
     * Keys for a document change: its type and its changes.
     */
    public static class DocumentChangeConstants {
        public static final String TYPE = "type";
        public static final String CHANGES = "changes";
    }

}
