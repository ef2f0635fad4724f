package coldfusion.cloud.gcp.consumer;

import coldfusion.cloud.gcp.config.GrpcChannelProvider;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.runtime.Cast;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host server's GrpcChannelProviderConsumer: the channelProvider struct keys,
 * each setting its field of a GrpcChannelProvider (durations are given in seconds).
 */
public enum GrpcChannelProviderConsumer {
    INSTANCE;

    private final Map<String, ConsumerValidator<GrpcChannelProvider>> consumerMap = new HashMap<>();

    GrpcChannelProviderConsumer() {
        consumerMap.put("maxInboundMessageSize", new ConsumerValidator<>((provider, value) ->
                provider.setMaxInboundMessageSize(Cast._cast(value, Integer.class)), Collections.emptyList()));
        consumerMap.put("keepAliveWithoutCalls", new ConsumerValidator<>((provider, value) ->
                provider.setKeepAliveWithoutCalls(Cast._cast(value, Boolean.class)), Collections.emptyList()));
        consumerMap.put("keepAliveTimeout", new ConsumerValidator<>((provider, value) ->
                provider.setKeepAliveTimeout(RetrySettingsBuilderConsumer.toDuration(value)), Collections.emptyList()));
        consumerMap.put("keepAliveTime", new ConsumerValidator<>((provider, value) ->
                provider.setKeepAliveTime(RetrySettingsBuilderConsumer.toDuration(value)), Collections.emptyList()));
    }

    public Map<String, ConsumerValidator<GrpcChannelProvider>> getGrpcChannelProviderConsumerMap() {
        return consumerMap;
    }
}
