/*
 * Holds one single-thread scheduled executor, created when the class loads and shared through
 * getExecutor. Tasks submitted from anywhere run one at a time on a thread with a fixed name.
 * HttpClient uses it to fire its request deadlines.
 */
package compression;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * One shared thread for the SDK's short and delayed tasks.
 */
public class Scheduler {

    private static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return new Thread(r, "io.repro.android.Scheduler");
        }
    });

    public static ScheduledExecutorService getExecutor() {
        return executor;
    }
}
