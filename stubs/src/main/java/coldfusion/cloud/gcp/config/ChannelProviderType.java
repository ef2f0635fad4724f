package coldfusion.cloud.gcp.config;

/**
 * Stand-in for the host server's ChannelProviderType: the transports a channel provider can use.
 */
public enum ChannelProviderType {
    GRPC
}
