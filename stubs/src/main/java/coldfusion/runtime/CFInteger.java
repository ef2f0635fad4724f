package coldfusion.runtime;

/**
 * Stand-in for the host server's CFInteger: a script number held as a Java int.
 */
public class CFInteger extends CFNumber {

    private static final long serialVersionUID = 1L;

    public CFInteger(int value) {
        super(value, String.valueOf(value));
    }
}
