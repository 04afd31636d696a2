// AndroidX ProfileInstaller's synchronous executor (its writeProfile(Context) passes Runnable::run), under the
// name the app's startup task uses; profileinstaller keeps it internal.
package app.camera.async;

import java.util.concurrent.Executor;

public final class MigrationState implements Executor {
    /** Runs the task on the calling thread (the startup worker). */
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
