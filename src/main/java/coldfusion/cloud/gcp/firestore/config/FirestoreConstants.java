/*
 * Holds the string keys that FirestoreConfigConsumer registers for the Firestore settings it reads
 * from config.
 */
package coldfusion.cloud.gcp.firestore.config;

public class FirestoreConstants {

    public static final String DATABASE_ID = "databaseId";
    public static final String HOST = "host";
    public static final String EMULATOR_HOST = "emulatorHost";
    public static final String QUOTA_PROJECT_ID = "quotaProjectId";

    public static final String TYPE = "type";
}
