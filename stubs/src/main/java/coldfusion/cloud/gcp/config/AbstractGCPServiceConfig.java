package coldfusion.cloud.gcp.config;

import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host server's AbstractGCPServiceConfig: keeps the channel provider, headers
 * and retry settings common to every GCP service config; equal when they are equal.
 */
public abstract class AbstractGCPServiceConfig {

    private ChannelProviderBuilder channelProvider;
    private Map<String, String> headers;
    private RetrySettingsBuilder retrySettings;

    public void setChannelProvider(ChannelProviderBuilder channelProvider) {
        this.channelProvider = channelProvider;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setRetrySettings(RetrySettingsBuilder retrySettings) {
        this.retrySettings = retrySettings;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        AbstractGCPServiceConfig that = (AbstractGCPServiceConfig) obj;
        return Objects.equals(channelProvider, that.channelProvider)
                && Objects.equals(headers, that.headers)
                && Objects.equals(retrySettings, that.retrySettings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(channelProvider, headers, retrySettings);
    }
}
