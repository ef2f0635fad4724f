package coldfusion.cloud.gcp.firestore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import coldfusion.cloud.gcp.GCPCredential;
import coldfusion.cloud.gcp.firestore.exception.GCPFirestoreException;
import coldfusion.cloud.gcp.firestore.impl.FirestoreDocumentReferenceImpl;
import coldfusion.cloud.gcp.firestore.impl.ReferenceGetter;
import coldfusion.osgi.services.FirestoreService;
import coldfusion.runtime.Struct;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.vfs2.VFS;
import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * The bundle's start and stop in an embedded Felix framework, and the client handle that the host
 * gets through the registered FirestoreService.
 */
class FirestoreServiceActivatorTest {

    private static Felix framework;
    private static FirestoreService service;

    @BeforeAll
    static void startBundle() throws Exception {
        framework = startFramework();
        BundleContext context = framework.getBundleContext();
        new FirestoreServiceActivator().start(context);
        service = context.getService(context.getServiceReference(FirestoreService.class));
    }

    @AfterAll
    static void stopFramework() throws Exception {
        framework.stop();
    }

    private static Felix startFramework() throws Exception {
        Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
                Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT));
        felix.start();
        return felix;
    }

    @Test
    void startRegistersTheServiceAndStopUnregistersIt() throws Exception {
        Felix felix = startFramework();
        BundleContext context = felix.getBundleContext();
        FirestoreServiceActivator activator = new FirestoreServiceActivator();
        activator.start(context);
        assertInstanceOf(FirestoreServiceImpl.class, context.getService(context.getServiceReference(FirestoreService.class)));
        activator.stop(context);
        assertNull(context.getServiceReference(FirestoreService.class));
        felix.stop();
    }

    private static FirestoreClient handle(String projectId, String credentialFile, String databaseId) {
        Struct config = new Struct();
        config.put("emulatorHost", "localhost:8080");
        config.put("databaseId", databaseId);
        return (FirestoreClient) service.getFirestoreProducer()
                .getServiceHandle(new GCPCredential(projectId, credentialFile), service.getFirestoreConfig(config));
    }

    private static String projectOf(FirestoreClient client) {
        return ReferenceGetter.getDocumentReference((FirestoreDocumentReferenceImpl) client.document("projects/probe"))
                .getFirestore().getOptions().getProjectId();
    }

    @Test
    void credentialFilesAreReadFromLocalAndVirtualPaths() throws Exception {
        String localFile = Paths.get(getClass().getResource("/authorized_user.json").toURI()).toString();
        FirestoreClient local = handle("own-project", localFile, "handles");
        assertEquals("own-project", projectOf(local));
        assertSame(local, handle("own-project", localFile, "handles"));
        assertNotSame(local, handle("own-project", localFile, "others"));
        // "Aa" and "BB" hash alike, so these two pairs have equal hashes.
        assertEquals("Aa", projectOf(handle("Aa", localFile, "handles")));
        assertEquals("BB", projectOf(handle("BB", localFile, "handles")));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String privateKey = "-----BEGIN PRIVATE KEY-----\\n" + Base64.getMimeEncoder()
                .encodeToString(generator.generateKeyPair().getPrivate().getEncoded()).replace("\r\n", "\\n") + "\\n-----END PRIVATE KEY-----\\n";
        String virtualFile = "ram://credentials/service-account.json";
        try (OutputStream out = VFS.getManager().resolveFile(virtualFile).getContent().getOutputStream()) {
            out.write(("{\"type\": \"service_account\", \"project_id\": \"account-project\", \"private_key_id\": \"key-1\","
                    + " \"private_key\": \"" + privateKey + "\", \"client_email\": \"robot@account-project.example.test\","
                    + " \"client_id\": \"1\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("account-project", projectOf(handle("own-project", virtualFile, "handles")));

        assertThrows(GCPFirestoreException.class, () -> handle("own-project", localFile + ".missing", "handles"));
        assertThrows(GCPFirestoreException.class, () -> handle("own-project", "ram://credentials/missing.json", "handles"));
    }
}
