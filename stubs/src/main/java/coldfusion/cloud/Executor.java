package coldfusion.cloud;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the host server's Executor: one shared pool of daemon threads for the cloud
 * services (gRPC channels and script callbacks run on it).
 */
public class Executor {

    private static final ExecutorService INSTANCE = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "cloud-service-executor");
        thread.setDaemon(true);
        return thread;
    });

    public static ExecutorService getInstance() {
        return INSTANCE;
    }
}
