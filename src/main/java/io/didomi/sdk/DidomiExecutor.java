package io.didomi.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's background thread: loading, downloads and API events run on it one after another.
 */
public class DidomiExecutor {

    private static final DidomiExecutor instance = new DidomiExecutor();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Didomi");
        thread.setDaemon(true);
        return thread;
    });

    public static DidomiExecutor getInstance() {
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
