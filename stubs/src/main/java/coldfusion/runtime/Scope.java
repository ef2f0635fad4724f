package coldfusion.runtime;

/**
 * Stand-in for the host server's Scope: a named set of script variables.
 */
public class Scope extends Struct {

    private static final long serialVersionUID = 1L;
}
