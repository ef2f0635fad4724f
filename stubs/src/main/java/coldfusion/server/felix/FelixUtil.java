package coldfusion.server.felix;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

import java.util.Dictionary;

/**
 * Stand-in for the host server's FelixUtil: registers and unregisters a bundle's service.
 */
public class FelixUtil {

    public static ServiceRegistration startBundle(BundleContext context, String bundleName, String serviceName,
                                                  Object service, Dictionary<String, ?> properties) {
        return context.registerService(serviceName, service, properties);
    }

    public static void stopBundle(String bundleName, BundleContext context, ServiceRegistration registration) {
        if (registration != null) {
            registration.unregister();
        }
    }
}
