package coldfusion.runtime;

/**
 * Stand-in for the host server's CFDouble: a script double with the text it was given as.
 */
public class CFDouble extends CFNumber {

    private static final long serialVersionUID = 1L;

    public CFDouble(double value, String text) {
        super(value, text);
    }
}
