package coldfusion.cloud.gcp.config;

/**
 * Stand-in for the host server's ChannelProviderBuilder: the settings of a transport channel.
 */
public abstract class ChannelProviderBuilder {

    public abstract ChannelProviderType getType();
}
