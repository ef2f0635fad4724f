/*
 * Unchecked exception that carries a message and an optional cause, so Firestore failures can
 * surface without being declared in method signatures.
 */
package coldfusion.cloud.gcp.firestore.exception;

public class GCPFirestoreException extends RuntimeException {

	private static final long serialVersionUID = -8270801230131552073L;

	public GCPFirestoreException(String message) {
        super(message);
    }
    
    public GCPFirestoreException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
