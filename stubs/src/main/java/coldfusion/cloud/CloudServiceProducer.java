package coldfusion.cloud;

/**
 * Stand-in for the host server's CloudServiceProducer: makes a service handle from a credential
 * and a config.
 */
public interface CloudServiceProducer<C, S> {

    CloudService getServiceHandle(C credential, S config);
}
