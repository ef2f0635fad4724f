package coldfusion.runtime;

/**
 * Stand-in for the host server's MethodUnsupportedParameterException: an argument of a method is
 * not of the kind it takes.
 */
public class MethodUnsupportedParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public MethodUnsupportedParameterException(String argument, String method, String expected) {
        super("The " + argument + " argument of " + method + " must be " + expected + ".");
    }
}
