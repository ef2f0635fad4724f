/*
 * Maps config keys to setters that fill a FirestoreConfig, with an optional list of validators for
 * each key. The string keys are trimmed and ignored when blank. Nested channel and retry maps are
 * first filled into builder objects through their own consumer maps and then passed to the config.
 * One shared instance is made lazily.
 */
package coldfusion.cloud.gcp.firestore.config;

import coldfusion.cloud.consumer.AbstractCloudConfigConsumer;
import coldfusion.cloud.gcp.config.ChannelProviderBuilder;
import coldfusion.cloud.gcp.config.GrpcChannelProvider;
import coldfusion.cloud.gcp.config.RetrySettingsBuilder;
import coldfusion.cloud.gcp.consumer.GrpcChannelProviderConsumer;
import coldfusion.cloud.gcp.consumer.RetrySettingsBuilderConsumer;
import coldfusion.cloud.util.ConsumerValidator;
import coldfusion.cloud.util.FieldTypecastUtil;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.cloud.validator.NonEmptyStringValidator;

import java.util.Collections;
import java.util.Map;

public class FirestoreConfigConsumer extends AbstractCloudConfigConsumer<FirestoreConfig> {

    /**
     * Converts raw config values such as strings, string maps and object maps into the Java types
     * the setters expect.
     */
    private final FieldTypecastUtil cast = FieldTypecastUtil.INSTANCE;
    /**
     * Volatile, and getInstance checks it again inside the lock, so concurrent first calls share
     * one instance.
     */
    private static volatile FirestoreConfigConsumer firestoreConfigConsumer = null;

    /**
     * Each put registers a key; the field values are read only when the lambda runs for a config
     * object, not here.
     */
    FirestoreConfigConsumer() {
        put(FirestoreConstants.DATABASE_ID,
                new ConsumerValidator<FirestoreConfig>((firestoreConfig, value) -> {
                    // Trimming first means a value like "  " is treated as empty and skipped, so
                    // the builder keeps its default database.
                    final String local = cast.getStringProperty(value).trim();
                    if (local.length() != 0) {
                        firestoreConfig.setDatabaseId(local);
                    }
                }, Collections.emptyList()));

        put(FirestoreConstants.HOST,
                new ConsumerValidator<FirestoreConfig>((firestoreConfig, value) -> {
                    final String local = cast.getStringProperty(value).trim();
                    if (local.length() != 0) {
                        firestoreConfig.setHost(local);
                    }
                }, Collections.emptyList()));

        put(FirestoreConstants.EMULATOR_HOST,
                new ConsumerValidator<FirestoreConfig>((firestoreConfig, value) -> {
                    final String local = cast.getStringProperty(value).trim();
                    if (local.length() != 0) {
                        firestoreConfig.setEmulatorHost(local);
                    }
                }, Collections.emptyList()));

        // This key is not trimmed or skipped; the NonEmptyStringValidator in its list checks the
        // value instead.
        put(FirestoreConstants.QUOTA_PROJECT_ID,
                new ConsumerValidator<FirestoreConfig>((firestoreConfig, value) ->
                        firestoreConfig.setQuotaProjectId(cast.getStringProperty(value)),
                        Collections.singletonList(NonEmptyStringValidator.INSTANCE)));

        put("channelProvider",
                new ConsumerValidator<FirestoreConfig>((firestoreConfig, value) ->
                        firestoreConfig.setChannelProvider(populateChannelProvider(cast.getStringObjectMapProperty(value))), Collections.emptyList()));

        put("headers",
                new ConsumerValidator<FirestoreConfig>((firestoreConfig, value) ->
                        firestoreConfig.setHeaders(cast.getStringStringMapProperty(value)), Collections.emptyList()));

        put("retrySettings",
                new ConsumerValidator<FirestoreConfig>((firestoreConfig, value) ->
                        firestoreConfig.setRetrySettings(populateRetrySettings(cast.getStringObjectMapProperty(value))), Collections.emptyList()));

    }

    /**
     * Fills a fresh GrpcChannelProvider from the nested map, using the gRPC consumer map for the
     * allowed keys.
     */
    private ChannelProviderBuilder populateChannelProvider(Map<String, Object> settings) {
        GrpcChannelProvider channelProvider = new GrpcChannelProvider();
        ValidatorFiller.INSTANCE.fillObject(channelProvider, settings, GrpcChannelProviderConsumer.INSTANCE.getGrpcChannelProviderConsumerMap());
        return channelProvider;
    }

    private RetrySettingsBuilder populateRetrySettings(Map<String, Object> settings) {
        RetrySettingsBuilder builder = new RetrySettingsBuilder();
        ValidatorFiller.INSTANCE.fillObject(builder, settings, RetrySettingsBuilderConsumer.INSTANCE.getRetrySettingsMap());
        return builder;
    }

    /**
     * Checks the field once without a lock for speed, and again inside the lock, so two threads
     * calling at the same time do not each create an instance.
     */
    public static FirestoreConfigConsumer getInstance() {
        if (firestoreConfigConsumer == null) {
            synchronized (FirestoreConfigConsumer.class) {
                if (firestoreConfigConsumer == null) {
                    firestoreConfigConsumer = new FirestoreConfigConsumer();
                }
            }
        }
        return firestoreConfigConsumer;
    }
}
