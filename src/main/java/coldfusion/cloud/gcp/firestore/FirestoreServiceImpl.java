/*
 * Supplies the Firestore parts behind FirestoreService: a producer that hands out clients, and
 * FirestoreConfig objects filled from a ColdFusion struct.
 */
package coldfusion.cloud.gcp.firestore;

import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.config.AbstractGCPServiceConfig;
import coldfusion.cloud.gcp.firestore.config.FirestoreConfig;
import coldfusion.cloud.gcp.firestore.config.FirestoreConfigConsumer;
import coldfusion.cloud.util.ValidatorFiller;
import coldfusion.osgi.services.FirestoreService;
import coldfusion.runtime.Struct;

public class FirestoreServiceImpl implements FirestoreService {

	@Override
	public CloudServiceProducer<GCPCredential, AbstractGCPServiceConfig> getFirestoreProducer() {
		// Each call returns a new producer, but all producers share one static client cache, so
		// equal credential and config pairs still reuse one client.
		return new FirestoreProducer();
	}

	@Override
	public AbstractGCPServiceConfig getFirestoreConfig(Struct config) {
		FirestoreConfig result = new FirestoreConfig();
		// ValidatorFiller copies the struct's values into result, guided by
		// FirestoreConfigConsumer.
		ValidatorFiller.INSTANCE.fillObject(result, config, FirestoreConfigConsumer.getInstance());
		return result;
	}


}
