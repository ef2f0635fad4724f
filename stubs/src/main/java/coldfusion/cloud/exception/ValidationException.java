package coldfusion.cloud.exception;

/**
 * Stand-in for the host server's ValidationException: an unchecked error for invalid input.
 */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }
}
