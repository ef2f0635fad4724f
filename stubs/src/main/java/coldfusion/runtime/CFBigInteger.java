package coldfusion.runtime;

import java.math.BigInteger;

/**
 * Stand-in for the host server's CFBigInteger: a script number held as a Java BigInteger.
 */
public class CFBigInteger extends CFNumber {

    private static final long serialVersionUID = 1L;

    public CFBigInteger(BigInteger value) {
        super(value, String.valueOf(value));
    }
}
