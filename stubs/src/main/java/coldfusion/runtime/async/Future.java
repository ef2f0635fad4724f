package coldfusion.runtime.async;

import java.util.concurrent.ExecutionException;
import java.util.function.Function;

/**
 * Stand-in for the host server's script Future: the result of an operation that runs on, with an
 * optional converter that turns it into the value that scripts see.
 */
public class Future {

    private final java.util.concurrent.Future<?> future;
    private final Function converter;

    public Future(java.util.concurrent.Future<?> future) {
        this(future, null);
    }

    public Future(java.util.concurrent.Future<?> future, Function converter) {
        this.future = future;
        this.converter = converter;
    }

    /**
     * Waits for the operation and returns its converted result; the failure of a failed
     * operation is thrown again.
     */
    public Object get() {
        Object result;
        try {
            result = future.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause.getMessage(), cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e.getMessage(), e);
        }
        return converter == null ? result : converter.apply(result);
    }
}
