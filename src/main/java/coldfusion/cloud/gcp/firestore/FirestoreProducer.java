package coldfusion.cloud.gcp.firestore;

import coldfusion.cloud.CloudService;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.config.AbstractGCPServiceConfig;
import coldfusion.cloud.gcp.firestore.config.FirestoreConfig;
import coldfusion.cloud.gcp.firestore.impl.FirestoreClientImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @see CloudServiceProducer
 */
public class FirestoreProducer implements CloudServiceProducer<GCPCredential, AbstractGCPServiceConfig> {
	
	/**
	 * Cache of clients keyed by the credential and config themselves, shared by every
	 * producer instance; a repeated (equal) credential/config pair reuses one client.
	 */
	private static final Map<List<Object>, FirestoreClient> handleMap = new ConcurrentHashMap<List<Object>, FirestoreClient>();

	/**
	 * 
	 * @see CloudServiceProducer#getServiceHandle(Object, Object) 
	 */
	@Override
	public CloudService getServiceHandle(GCPCredential vendorCredential, AbstractGCPServiceConfig config) {
		
		FirestoreConfig firestoreConfig = (FirestoreConfig) config;
		// computeIfAbsent is atomic, so concurrent calls for one pair build a single client.
		return handleMap.computeIfAbsent(Arrays.asList(vendorCredential, firestoreConfig),
				key -> new FirestoreClientImpl(vendorCredential, firestoreConfig));
	}

}
