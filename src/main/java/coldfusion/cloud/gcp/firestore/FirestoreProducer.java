package coldfusion.cloud.gcp.firestore;

import coldfusion.cloud.CloudService;
import coldfusion.cloud.CloudServiceProducer;
import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.config.AbstractGCPServiceConfig;
import coldfusion.cloud.gcp.firestore.config.FirestoreConfig;
import coldfusion.cloud.gcp.firestore.impl.FirestoreClientImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * @see CloudServiceProducer
 */
public class FirestoreProducer implements CloudServiceProducer<GCPCredential, AbstractGCPServiceConfig> {
	
	/**
	 * Cache of clients keyed by the combined hash of credential and config, shared by every
	 * producer instance; a repeated credential/config pair reuses one client.
	 */
	private static final Map<Integer, FirestoreClient> handleMap = new HashMap<Integer, FirestoreClient>();

	/**
	 * 
	 * @see CloudServiceProducer#getServiceHandle(Object, Object) 
	 */
	@Override
	public CloudService getServiceHandle(GCPCredential vendorCredential, AbstractGCPServiceConfig config) {
		
		FirestoreConfig firestoreConfig = (FirestoreConfig) config;
		// Only the hash is compared, so two different credential/config pairs with equal hashes
		// would share the first client created.
		int hashCode = Objects.hash(vendorCredential.hashCode(), firestoreConfig.hashCode());
		
		// Get-then-put is not atomic and the map is a plain HashMap, so concurrent calls may each
		// build a client.
		FirestoreClient firestoreHandle = handleMap.get(hashCode);
		if(firestoreHandle == null) {
			firestoreHandle = new FirestoreClientImpl(vendorCredential, firestoreConfig);
			handleMap.put(hashCode, firestoreHandle);
		}
		
		return firestoreHandle;
	}

}
