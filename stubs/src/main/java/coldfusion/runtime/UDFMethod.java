package coldfusion.runtime;

/**
 * Stand-in for the host server's UDFMethod: a script function, run with its arguments.
 */
public interface UDFMethod {

    Object invoke(Object[] args) throws Exception;
}
