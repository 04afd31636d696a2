/*
 * Adapts an Android Handler to Executor by posting each task to the handler's queue; a refused
 * post, as when its looper is quitting, raises RejectedExecutionException.
 */
package app.ui;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class HandlerExecutor implements Executor {
    public final Handler handler;

    public HandlerExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void execute(Runnable runnable) {
        runnable.getClass();
        if (!this.handler.post(runnable)) {
            throw new RejectedExecutionException(this.handler + " is shutting down");
        }
    }
}
