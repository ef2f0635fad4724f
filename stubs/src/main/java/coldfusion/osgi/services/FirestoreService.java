package coldfusion.osgi.services;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.config.AbstractGCPServiceConfig;
import coldfusion.runtime.Struct;

/**
 * Stand-in for the host server's FirestoreService: the service that the host looks up to reach
 * Firestore.
 */
public interface FirestoreService {

    CloudServiceProducer<GCPCredential, AbstractGCPServiceConfig> getFirestoreProducer();

    AbstractGCPServiceConfig getFirestoreConfig(Struct config);
}
