/*
 * Runs the host side in a fixed order: the Felix framework starts first so there is a bundle
 * context, the activator then registers FirestoreService in it, and only after that can the
 * service be looked up and asked for a client. The finally block reverses the order, stopping the
 * activator before the framework, so the bundle is stopped even when a Firestore call throws.
 */
package example;

import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.firestore.FirestoreClient;
import coldfusion.cloud.gcp.firestore.FirestoreDocumentReference;
import coldfusion.cloud.gcp.firestore.FirestoreServiceActivator;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentSnapshot;
import coldfusion.osgi.services.FirestoreService;
import coldfusion.runtime.Struct;

import java.nio.file.Files;
import java.util.Map;

import localfirestore.FirestoreServer;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * Does the host server's part: starts an embedded OSGi framework, starts the module's bundle
 * activator in it, looks FirestoreService up, gets a client for the Firestore server stand-in, then
 * writes one document and reads it back. The argument is the credential file (default: the sample
 * authorized_user file beside this example).
 */
public class FirestoreHostExample {

    public static void main(String[] args) throws Exception {
        String credentialFile = args.length > 0 ? args[0] : "example/authorized_user.json";
        // Each run gets a new temporary storage directory, and the clean-on-first-init setting
        // empties the bundle cache when the framework first initialises.
        Felix framework = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        framework.start();
        BundleContext context = framework.getBundleContext();
        FirestoreServiceActivator activator = new FirestoreServiceActivator();
        try {
            activator.start(context);
            // The lookup only succeeds because activator.start registered the service in this same
            // context on the line above.
            FirestoreService service = context.getService(context.getServiceReference(FirestoreService.class));
            System.out.println("Started the bundle; FirestoreService is registered: " + service.getClass().getName());

            // Passing 0 lets FirestoreServer pick a free port; the port it returns is what the
            // client is pointed at through emulatorHost.
            int port = FirestoreServer.start(0);
            System.out.println("Firestore server stand-in listening on localhost:" + port);
            Struct config = new Struct();
            config.put("emulatorHost", "localhost:" + port);
            FirestoreClient client = (FirestoreClient) service.getFirestoreProducer()
                    .getServiceHandle(new GCPCredential("example-project", credentialFile), service.getFirestoreConfig(config));
            System.out.println("Got the client with the credential file " + credentialFile);

            Struct data = new Struct();
            data.put("name", "Ada Lovelace");
            data.put("born", 1815);
            FirestoreDocumentReference document = client.document("people/ada");
            // get() blocks until the write finishes, so the read below sees the new document.
            document.set(data).get();
            System.out.println("Set " + document.getPath() + " to " + data);
            FirestoreDocumentSnapshot snapshot = (FirestoreDocumentSnapshot) document.getDocument().get();
            System.out.println("Read " + snapshot.getPath() + " back: " + snapshot.getData());
        } finally {
            activator.stop(context);
            framework.stop();
            // Waits at most 10000 ms for the framework to finish stopping.
            framework.waitForStop(10000);
        }
        System.out.println("Stopped the bundle and the framework");
    }
}
