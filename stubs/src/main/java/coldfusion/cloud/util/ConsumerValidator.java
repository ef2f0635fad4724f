package coldfusion.cloud.util;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Stand-in for the host server's ConsumerValidator: runs its validators on a value, then hands
 * the value to its consumer, which applies it to the target.
 */
public class ConsumerValidator<T> {

    private final BiConsumer<T, Object> consumer;
    private final List<Consumer<Object>> validators;

    public ConsumerValidator(BiConsumer<T, Object> consumer, List<Consumer<Object>> validators) {
        this.consumer = consumer;
        this.validators = validators;
    }

    public void accept(T target, Object value) {
        validators.forEach(validator -> validator.accept(value));
        consumer.accept(target, value);
    }
}
