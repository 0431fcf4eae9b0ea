// Stand-in for the SDK core's library executor (ai.meldarix.sdk), which can't be had here.
package ai.meldarix.sdk.internal.general;

import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LibrarySafeExecutorMeldarix {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "meldarix-library");
        thread.setDaemon(true);
        return thread;
    });

    /** Runs tasks in order, one at a time, on the library thread; what a task throws is logged and swallowed. */
    public static void execute(Runnable task) {
        executor.execute(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                Log.e("Meldarix", "Library task failed", t);
            }
        });
    }
}
