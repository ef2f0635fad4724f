/*
 * Holds Firestore connection settings and writes each one straight into a FirestoreOptions.Builder
 * as soon as it is set, so the builder is always current. The plain fields keep the values for the
 * getters and for equals and hashCode.
 */
package coldfusion.cloud.gcp.firestore.config;

import coldfusion.cloud.Executor;
import coldfusion.cloud.gcp.config.AbstractGCPServiceConfig;
import coldfusion.cloud.gcp.config.ChannelProviderBuilder;
import coldfusion.cloud.gcp.config.RetrySettingsBuilder;

import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.FixedHeaderProvider;
import com.google.cloud.firestore.FirestoreOptions;

import java.util.Map;
import java.util.Objects;

/**
 * Configuration and options properties for {@link Firestore}
 *
 */
public class FirestoreConfig extends AbstractGCPServiceConfig {

    private String databaseId;
    private String host;
    private String emulatorHost;
    private String quotaProjectId;
    /**
     * Created once in the constructor and changed by every setter; callers build the client
     * options from it.
     */
    private final FirestoreOptions.Builder firestoreOptions;

    public FirestoreConfig() {

        // This default gRPC provider uses the shared Executor and is replaced only if
        // setChannelProvider is called.
        InstantiatingGrpcChannelProvider channelProvider = InstantiatingGrpcChannelProvider
                .newBuilder()
                .setExecutor(Executor.getInstance()).build();

        firestoreOptions = FirestoreOptions
                .newBuilder()
                .setChannelProvider(channelProvider);
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(String databaseId) {
        this.databaseId = databaseId;
        this.firestoreOptions.setDatabaseId(databaseId);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
        this.firestoreOptions.setHost(host);
    }

    public String getEmulatorHost() {
        return emulatorHost;
    }

    public void setEmulatorHost(String emulatorHost) {
        this.emulatorHost = emulatorHost;
        this.firestoreOptions.setEmulatorHost(emulatorHost);
    }

    public String getQuotaProjectId() {
        return quotaProjectId;
    }

    public void setQuotaProjectId(String quotaProjectId) {
        this.quotaProjectId = quotaProjectId;
        this.firestoreOptions.setQuotaProjectId(quotaProjectId);
    }

    @Override
    public void setChannelProvider(ChannelProviderBuilder channelProvider) {
        super.setChannelProvider(channelProvider);
        // The superclass keeps the raw builder for equality, and this class keeps the converted
        // provider in the options.
        this.firestoreOptions.setChannelProvider(ConfigUtil.buildChannelProvider(channelProvider));
    }

    @Override
    public void setHeaders(Map<String, String> headers) {
        super.setHeaders(headers);
        this.firestoreOptions.setHeaderProvider(FixedHeaderProvider.create(headers));
    }

    @Override
    public void setRetrySettings(RetrySettingsBuilder retrySettings) {
        super.setRetrySettings(retrySettings);
        this.firestoreOptions.setRetrySettings(ConfigUtil.buildRetrySettings(retrySettings));
    }

    /**
     * Returns the live builder rather than a copy, so setters called later still change what it
     * builds.
     */
    public FirestoreOptions.Builder getFirestoreOptions() {
        return firestoreOptions;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        FirestoreConfig that = (FirestoreConfig) obj;

        // Only the four Firestore fields and the superclass state are compared; the options
        // builder is left out.
        return super.equals(obj)
                && Objects.equals(this.getDatabaseId(), that.getDatabaseId())
                && Objects.equals(this.getHost(), that.getHost())
                && Objects.equals(this.getQuotaProjectId(), that.getQuotaProjectId())
                && Objects.equals(this.getEmulatorHost(), that.getEmulatorHost());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getDatabaseId(), getHost(), getQuotaProjectId(), getEmulatorHost());
    }
}
