package coldfusion.cloud.validator;

import coldfusion.cloud.exception.ValidationException;

import java.util.function.Consumer;

/**
 * Stand-in for the host server's NonEmptyStringValidator: refuses a null or blank string.
 */
public enum NonEmptyStringValidator implements Consumer<Object> {
    INSTANCE;

    @Override
    public void accept(Object value) {
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            throw new ValidationException("The value must be a non-empty string.");
        }
    }
}
