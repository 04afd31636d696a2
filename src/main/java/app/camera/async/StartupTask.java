/*
 * Runs a one-time startup step in two stages: mode 0 moves the work onto a new background thread,
 * and any other mode does the work on the current thread by installing Anchor2 with a new
 * MigrationState and Anchor2's default callback.
 */
package app.camera.async;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class StartupTask implements Runnable {
    public final int mode;
    public final Context context;

    public StartupTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // With no core threads, at most one thread and a zero keep-alive, the pool's
                // single worker thread ends as soon as the queued task finishes, so nothing stays
                // running afterwards.
                ThreadPoolExecutor executor =
                        new ThreadPoolExecutor(
                                (0),
                                (1),
                                (0L),
                                TimeUnit.MILLISECONDS,
                                new LinkedBlockingQueue());
                // Re-submits the same context with mode 1 so that the install in the default
                // branch runs on the pool thread and not on the caller's thread.
                executor.execute(
                        new StartupTask(context, (1)));
                return;
            default:
                MigrationState state = new MigrationState();
                callbacks.NoOpCallback callback = Anchor2.defaultCallback;
                Anchor2.install(context, state, callback, false);
        }
    }
}
