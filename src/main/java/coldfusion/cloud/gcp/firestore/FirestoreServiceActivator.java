/*
 * Registers a new FirestoreServiceImpl as the OSGi FirestoreService when the bundle starts, and
 * removes it when the bundle stops, both through FelixUtil under one bundle name.
 */
package coldfusion.cloud.gcp.firestore;

import coldfusion.osgi.services.FirestoreService;
import coldfusion.server.felix.FelixUtil;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * OSGi bundle activator for {@link FirestoreService}
 *
 */
public class FirestoreServiceActivator implements BundleActivator {
	
	/**
	 * Set by start and handed back to FelixUtil in stop, so stop depends on start having run
	 * first.
	 */
	private ServiceRegistration serviceRegistration;
	
	private final String bundleName = "gcpfirestore";

	/**
	 * Start the activator
	 */
	@Override
	public void start(BundleContext context) {
		serviceRegistration = FelixUtil.startBundle(context, bundleName,
				FirestoreService.class.getName(), new FirestoreServiceImpl(), null);

	}

	/**
	 * Stop the activator
	 */
	@Override
	public void stop(BundleContext context) {
		FelixUtil.stopBundle(bundleName, context, serviceRegistration);
	}

}
