package coldfusion.runtime;

import java.util.LinkedHashMap;

/**
 * Stand-in for the host server's CaseSensitiveStruct: a script struct that keeps the case and the
 * insertion order of its keys.
 */
public class CaseSensitiveStruct extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
