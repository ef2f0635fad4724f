package coldfusion.cloud.util;

import java.util.Map;

/**
 * Stand-in for the host server's ValidatorFiller: applies each struct key that a consumer map
 * holds to the target object; keys match ignoring case, as struct keys do.
 */
public enum ValidatorFiller {
    INSTANCE;

    public <T> void fillObject(T target, Map<String, ?> values, Map<String, ConsumerValidator<T>> consumers) {
        values.forEach((key, value) -> consumers.forEach((name, consumer) -> {
            if (name.equalsIgnoreCase(key)) {
                consumer.accept(target, value);
            }
        }));
    }
}
