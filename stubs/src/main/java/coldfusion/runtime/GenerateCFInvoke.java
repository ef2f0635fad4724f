package coldfusion.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Stand-in for the host server's GenerateCFInvoke: marks a class whose methods scripts call.
 */
@Target(ElementType.TYPE)
public @interface GenerateCFInvoke {
}
