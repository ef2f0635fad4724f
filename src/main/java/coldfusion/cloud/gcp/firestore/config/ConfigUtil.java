/*
 * Turns the CFML-side retry and channel settings objects into the gax RetrySettings and
 * TransportChannelProvider that FirestoreConfig hands to the Firestore options builder. Each
 * java.time.Duration is rebuilt as an org.threeten.bp.Duration from its seconds and nanos, because
 * the gax builders take the threeten type.
 */
package coldfusion.cloud.gcp.firestore.config;

import coldfusion.cloud.Executor;
import coldfusion.cloud.gcp.config.ChannelProviderBuilder;
import coldfusion.cloud.gcp.config.ChannelProviderType;
import coldfusion.cloud.gcp.config.GrpcChannelProvider;
import coldfusion.cloud.gcp.config.RetrySettingsBuilder;

import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.retrying.RetrySettings;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.ServiceOptions;

import java.time.Duration;
import java.util.Objects;

public class ConfigUtil {

    /**
     * Function to create {@link RetrySettings} for {@link org.threeten.bp.Duration}.
     *
     * @param retrySettingsRequest for retries
     * @return RetrySettings object
     */
    static RetrySettings buildRetrySettings(final RetrySettingsBuilder retrySettingsRequest) {
        // Starts from the library's default retry settings, so every field left null in the
        // request keeps its default value and only the fields that were set override it.
        RetrySettings.Builder retrySettingsBuilder = ServiceOptions.getDefaultRetrySettings().toBuilder();
        if (retrySettingsRequest.getTotalTimeout() != null) {
            Duration duration = retrySettingsRequest.getTotalTimeout();
            // Seconds and nanos are copied separately so that sub-second precision survives; 1.5
            // seconds becomes ofSeconds(1, 500000000).
            retrySettingsBuilder.setTotalTimeout(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }
        if (retrySettingsRequest.getInitialRetryDelay() != null) {
            Duration duration = retrySettingsRequest.getInitialRetryDelay();
            retrySettingsBuilder.setInitialRetryDelay(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }
        if (retrySettingsRequest.getRetryDelayMultiplier() != null) {
            retrySettingsBuilder.setRetryDelayMultiplier(retrySettingsRequest.getRetryDelayMultiplier());
        }
        if (retrySettingsRequest.getMaxRetryDelay() != null) {
            Duration duration = retrySettingsRequest.getMaxRetryDelay();
            retrySettingsBuilder.setMaxRetryDelay(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }
        if (retrySettingsRequest.getMaxAttempts() != null) {
            retrySettingsBuilder.setMaxAttempts(retrySettingsRequest.getMaxAttempts());
        }
        if (retrySettingsRequest.getInitialRpcTimeout() != null) {
            Duration duration = retrySettingsRequest.getInitialRpcTimeout();
            retrySettingsBuilder.setInitialRpcTimeout(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }
        if (retrySettingsRequest.getRpcTimeoutMultiplier() != null) {
            retrySettingsBuilder.setRpcTimeoutMultiplier(retrySettingsRequest.getRpcTimeoutMultiplier());
        }
        if (retrySettingsRequest.getMaxRpcTimeout() != null) {
            Duration duration = retrySettingsRequest.getMaxRpcTimeout();
            retrySettingsBuilder.setMaxRpcTimeout(org.threeten.bp.Duration.ofSeconds(duration.getSeconds(), duration.getNano()));
        }

        return retrySettingsBuilder.build();
    }

    /**
     * Function to create {@link TransportChannelProvider} for {@link AbstractGCPServiceConfig}.
     *
     * @param channelProviderBuilder for establishing connection with gcp service.
     * @return TransportChannelProvider object
     */
    static TransportChannelProvider buildChannelProvider(final ChannelProviderBuilder channelProviderBuilder) {

        // Both branches build a gRPC provider, so the builder passed in must be a
        // GrpcChannelProvider or the cast fails.
        switch (channelProviderBuilder.getType()) {
            case GRPC:
                return buildGrpcProvider((GrpcChannelProvider) channelProviderBuilder);
            default:
                return buildGrpcProvider((GrpcChannelProvider) channelProviderBuilder);
        }
    }

    private static TransportChannelProvider buildGrpcProvider(final GrpcChannelProvider channelProviderBuilder) {

        // Message size and keep-alive-without-calls are always copied, while the two keep-alive
        // durations are set only when present, leaving the library defaults otherwise.
        InstantiatingGrpcChannelProvider.Builder builder = InstantiatingGrpcChannelProvider.newBuilder();
        builder.setMaxInboundMessageSize(channelProviderBuilder.getMaxInboundMessageSize());
        builder.setKeepAliveWithoutCalls(channelProviderBuilder.isKeepAliveWithoutCalls());

        Duration keepAliveTimeout = channelProviderBuilder.getKeepAliveTimeout();
        if (Objects.nonNull(keepAliveTimeout)) {
            builder.setKeepAliveTimeout(org.threeten.bp.Duration.ofSeconds(keepAliveTimeout
                    .getSeconds(), keepAliveTimeout.getNano()));
        }

        Duration keepAliveTime = channelProviderBuilder.getKeepAliveTime();
        if (Objects.nonNull(keepAliveTime)) {
            builder.setKeepAliveTime(org.threeten.bp.Duration.ofSeconds(keepAliveTime.getSeconds(),
                    keepAliveTime.getNano()));
        }

        // Uses the shared Executor instance, the same one FirestoreConfig gives its default
        // channel provider.
        builder.setExecutor(Executor.getInstance());

        return builder.build();
    }

}
