package coldfusion.runtime;

/**
 * Stand-in for the host server's CFLong: a script number held as a Java long.
 */
public class CFLong extends CFNumber {

    private static final long serialVersionUID = 1L;

    public CFLong(long value) {
        super(value, String.valueOf(value));
    }
}
