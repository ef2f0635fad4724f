package coldfusion.cloud.gcp.consumer;

import coldfusion.cloud.gcp.config.RetrySettingsBuilder;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.runtime.Cast;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * Stand-in for the host server's RetrySettingsBuilderConsumer: the retrySettings struct keys, each
 * setting its field of a RetrySettingsBuilder (durations are given in seconds).
 */
public enum RetrySettingsBuilderConsumer {
    INSTANCE;

    private final Map<String, ConsumerValidator<RetrySettingsBuilder>> retrySettingsMap = new HashMap<>();

    RetrySettingsBuilderConsumer() {
        put("totalTimeout", (builder, value) -> builder.setTotalTimeout(toDuration(value)));
        put("initialRetryDelay", (builder, value) -> builder.setInitialRetryDelay(toDuration(value)));
        put("retryDelayMultiplier", (builder, value) -> builder.setRetryDelayMultiplier(Cast._cast(value, Double.class)));
        put("maxRetryDelay", (builder, value) -> builder.setMaxRetryDelay(toDuration(value)));
        put("maxAttempts", (builder, value) -> builder.setMaxAttempts(Cast._cast(value, Integer.class)));
        put("initialRpcTimeout", (builder, value) -> builder.setInitialRpcTimeout(toDuration(value)));
        put("rpcTimeoutMultiplier", (builder, value) -> builder.setRpcTimeoutMultiplier(Cast._cast(value, Double.class)));
        put("maxRpcTimeout", (builder, value) -> builder.setMaxRpcTimeout(toDuration(value)));
    }

    private void put(String key, BiConsumer<RetrySettingsBuilder, Object> consumer) {
        retrySettingsMap.put(key, new ConsumerValidator<>(consumer, Collections.emptyList()));
    }

    static Duration toDuration(Object seconds) {
        return Duration.ofNanos(Cast._cast(seconds, BigDecimal.class).movePointRight(9).longValue());
    }

    public Map<String, ConsumerValidator<RetrySettingsBuilder>> getRetrySettingsMap() {
        return retrySettingsMap;
    }
}
