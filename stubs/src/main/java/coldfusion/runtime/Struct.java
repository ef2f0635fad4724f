package coldfusion.runtime;

import java.util.TreeMap;

/**
 * Stand-in for the host server's Struct: a script struct, whose keys match ignoring case.
 */
public class Struct extends TreeMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public Struct() {
        super(String.CASE_INSENSITIVE_ORDER);
    }
}
