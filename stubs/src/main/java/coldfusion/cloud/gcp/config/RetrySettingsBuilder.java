package coldfusion.cloud.gcp.config;

import java.time.Duration;
import java.util.Objects;

/**
 * Stand-in for the host server's RetrySettingsBuilder: the retry settings of a GCP client; null
 * means unset, so the client library's default applies.
 */
public class RetrySettingsBuilder {

    private Duration totalTimeout;
    private Duration initialRetryDelay;
    private Double retryDelayMultiplier;
    private Duration maxRetryDelay;
    private Integer maxAttempts;
    private Duration initialRpcTimeout;
    private Double rpcTimeoutMultiplier;
    private Duration maxRpcTimeout;

    public Duration getTotalTimeout() {
        return totalTimeout;
    }

    public void setTotalTimeout(Duration totalTimeout) {
        this.totalTimeout = totalTimeout;
    }

    public Duration getInitialRetryDelay() {
        return initialRetryDelay;
    }

    public void setInitialRetryDelay(Duration initialRetryDelay) {
        this.initialRetryDelay = initialRetryDelay;
    }

    public Double getRetryDelayMultiplier() {
        return retryDelayMultiplier;
    }

    public void setRetryDelayMultiplier(Double retryDelayMultiplier) {
        this.retryDelayMultiplier = retryDelayMultiplier;
    }

    public Duration getMaxRetryDelay() {
        return maxRetryDelay;
    }

    public void setMaxRetryDelay(Duration maxRetryDelay) {
        this.maxRetryDelay = maxRetryDelay;
    }

    public Integer getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(Integer maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public Duration getInitialRpcTimeout() {
        return initialRpcTimeout;
    }

    public void setInitialRpcTimeout(Duration initialRpcTimeout) {
        this.initialRpcTimeout = initialRpcTimeout;
    }

    public Double getRpcTimeoutMultiplier() {
        return rpcTimeoutMultiplier;
    }

    public void setRpcTimeoutMultiplier(Double rpcTimeoutMultiplier) {
        this.rpcTimeoutMultiplier = rpcTimeoutMultiplier;
    }

    public Duration getMaxRpcTimeout() {
        return maxRpcTimeout;
    }

    public void setMaxRpcTimeout(Duration maxRpcTimeout) {
        this.maxRpcTimeout = maxRpcTimeout;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        RetrySettingsBuilder that = (RetrySettingsBuilder) obj;
        return Objects.equals(totalTimeout, that.totalTimeout)
                && Objects.equals(initialRetryDelay, that.initialRetryDelay)
                && Objects.equals(retryDelayMultiplier, that.retryDelayMultiplier)
                && Objects.equals(maxRetryDelay, that.maxRetryDelay)
                && Objects.equals(maxAttempts, that.maxAttempts)
                && Objects.equals(initialRpcTimeout, that.initialRpcTimeout)
                && Objects.equals(rpcTimeoutMultiplier, that.rpcTimeoutMultiplier)
                && Objects.equals(maxRpcTimeout, that.maxRpcTimeout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(totalTimeout, initialRetryDelay, retryDelayMultiplier, maxRetryDelay, maxAttempts,
                initialRpcTimeout, rpcTimeoutMultiplier, maxRpcTimeout);
    }
}
