package coldfusion.cloud.gcp.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.cloud.exception.ValidationException;
import coldfusion.cloud.gcp.firestore.config.FirestoreConfig;
import coldfusion.runtime.CFInteger;
import coldfusion.runtime.Struct;

import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.retrying.RetrySettings;
import com.google.api.gax.rpc.NoHeaderProvider;
import com.google.cloud.NoCredentials;
import com.google.cloud.firestore.FirestoreOptions;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class FirestoreServiceImplTest {

    private final FirestoreServiceImpl service = new FirestoreServiceImpl();

    private FirestoreOptions buildOptions(Struct config) {
        FirestoreConfig firestoreConfig = (FirestoreConfig) service.getFirestoreConfig(config);
        return firestoreConfig.getFirestoreOptions().setProjectId("test-project")
                .setCredentials(NoCredentials.getInstance()).build();
    }

    @Test
    void configStructReachesFirestoreOptions() {
        Struct headers = new Struct();
        headers.put("x-team", "backend");
        Struct retrySettings = new Struct();
        retrySettings.put("maxAttempts", new CFInteger(4));
        retrySettings.put("totalTimeout", "1.5");
        retrySettings.put("retryDelayMultiplier", 2.5);
        Struct channelProvider = new Struct();
        channelProvider.put("maxInboundMessageSize", 1048576);
        channelProvider.put("keepAliveTime", 30);
        channelProvider.put("keepAliveWithoutCalls", "yes");
        Struct config = new Struct();
        config.put("DATABASEID", " orders ");
        config.put("host", "firestore.internal.test:443");
        config.put("quotaProjectId", "billing-project");
        config.put("headers", headers);
        config.put("retrySettings", retrySettings);
        config.put("channelProvider", channelProvider);

        FirestoreOptions options = buildOptions(config);

        assertEquals("orders", options.getDatabaseId());
        assertEquals("firestore.internal.test:443", options.getHost());
        assertEquals("billing-project", options.getQuotaProjectId());
        assertEquals("backend", options.getMergedHeaderProvider(new NoHeaderProvider()).getHeaders().get("x-team"));
        RetrySettings retry = options.getRetrySettings();
        assertEquals(4, retry.getMaxAttempts());
        assertEquals(Duration.ofMillis(1500), retry.getTotalTimeoutDuration());
        assertEquals(2.5, retry.getRetryDelayMultiplier());
        InstantiatingGrpcChannelProvider channel = (InstantiatingGrpcChannelProvider) options.getTransportChannelProvider();
        assertEquals(Duration.ofSeconds(30), channel.getKeepAliveTimeDuration());
        assertEquals(Boolean.TRUE, channel.getKeepAliveWithoutCalls());
        assertEquals(1048576, channel.toBuilder().getMaxInboundMessageSize());
    }

    @Test
    void blankDatabaseIdIsSkippedAndBlankQuotaProjectIdIsRefused() {
        Struct config = new Struct();
        config.put("databaseId", "   ");
        assertEquals("(default)", buildOptions(config).getDatabaseId());

        Struct quota = new Struct();
        quota.put("quotaProjectId", " ");
        assertThrows(ValidationException.class, () -> service.getFirestoreConfig(quota));
    }
}
