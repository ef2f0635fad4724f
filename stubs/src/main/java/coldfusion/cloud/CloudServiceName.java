package coldfusion.cloud;

/**
 * Stand-in for the host server's CloudServiceName: the names of the cloud services.
 */
public enum CloudServiceName {
    FIRESTORE
}
