package coldfusion.runtime;

import java.util.Date;

/**
 * Stand-in for the host server's OleDateTime: a script date that keeps nanosecond precision.
 */
public class OleDateTime extends Date {

    private static final long serialVersionUID = 1L;

    private final int nanos;

    public OleDateTime(long seconds, int nanos) {
        super(seconds * 1000 + nanos / 1_000_000);
        this.nanos = nanos;
    }

    /**
     * The whole fraction of the second, in nanoseconds.
     */
    public int getNanos() {
        return nanos;
    }
}
