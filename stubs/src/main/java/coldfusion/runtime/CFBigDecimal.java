package coldfusion.runtime;

import java.math.BigDecimal;

/**
 * Stand-in for the host server's CFBigDecimal: a script number held as a Java BigDecimal.
 */
public class CFBigDecimal extends CFNumber {

    private static final long serialVersionUID = 1L;

    public CFBigDecimal(BigDecimal value) {
        super(value, String.valueOf(value));
    }
}
