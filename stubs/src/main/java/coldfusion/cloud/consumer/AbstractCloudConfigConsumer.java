package coldfusion.cloud.consumer;

import coldfusion.cloud.util.ConsumerValidator;

import java.util.HashMap;

/**
 * Stand-in for the host server's AbstractCloudConfigConsumer: maps each config key to the
 * ConsumerValidator that checks its value and applies it to a config of type T.
 */
public abstract class AbstractCloudConfigConsumer<T> extends HashMap<String, ConsumerValidator<T>> {

    private static final long serialVersionUID = 1L;
}
