package coldfusion.cloud.gcp.config;

import java.time.Duration;
import java.util.Objects;

/**
 * Stand-in for the host server's GrpcChannelProvider: the settings of a gRPC channel; null means
 * unset, so the client library's default applies.
 */
public class GrpcChannelProvider extends ChannelProviderBuilder {

    private Integer maxInboundMessageSize;
    private Boolean keepAliveWithoutCalls;
    private Duration keepAliveTimeout;
    private Duration keepAliveTime;

    @Override
    public ChannelProviderType getType() {
        return ChannelProviderType.GRPC;
    }

    public Integer getMaxInboundMessageSize() {
        return maxInboundMessageSize;
    }

    public void setMaxInboundMessageSize(Integer maxInboundMessageSize) {
        this.maxInboundMessageSize = maxInboundMessageSize;
    }

    public Boolean isKeepAliveWithoutCalls() {
        return keepAliveWithoutCalls;
    }

    public void setKeepAliveWithoutCalls(Boolean keepAliveWithoutCalls) {
        this.keepAliveWithoutCalls = keepAliveWithoutCalls;
    }

    public Duration getKeepAliveTimeout() {
        return keepAliveTimeout;
    }

    public void setKeepAliveTimeout(Duration keepAliveTimeout) {
        this.keepAliveTimeout = keepAliveTimeout;
    }

    public Duration getKeepAliveTime() {
        return keepAliveTime;
    }

    public void setKeepAliveTime(Duration keepAliveTime) {
        this.keepAliveTime = keepAliveTime;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        GrpcChannelProvider that = (GrpcChannelProvider) obj;
        return Objects.equals(maxInboundMessageSize, that.maxInboundMessageSize)
                && Objects.equals(keepAliveWithoutCalls, that.keepAliveWithoutCalls)
                && Objects.equals(keepAliveTimeout, that.keepAliveTimeout)
                && Objects.equals(keepAliveTime, that.keepAliveTime);
    }

    @Override
    public int hashCode() {
        return Objects.hash(maxInboundMessageSize, keepAliveWithoutCalls, keepAliveTimeout, keepAliveTime);
    }
}
