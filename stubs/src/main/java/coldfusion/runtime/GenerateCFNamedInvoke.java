package coldfusion.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the host server's GenerateCFNamedInvoke: marks a class whose methods scripts call
 * with named arguments.
 */
@Target(ElementType.TYPE)
public @interface GenerateCFNamedInvoke {
}
