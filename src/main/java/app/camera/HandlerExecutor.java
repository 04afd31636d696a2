/*
 * Executor that runs commands through an Android Handler; mode decides how target is cast, so a
 * target of the wrong type fails with ClassCastException on execute.
 */
package app.camera;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {

  public final int mode;

  public final Object target;

  public HandlerExecutor(int mode, Object target) {
    this.mode = mode;
    this.target = target;
  }

  @Override
  public final void execute(Runnable command) {
    switch (mode) {
      case 0:
        Handler handler = (Handler) target;
        // post returns false when the command cannot be queued, usually because the looper is
        // exiting; the command is then dropped and only logged.
        if (!handler.post(command)) {
          Log.e("MMPreviewLifecycle", "Dropped Camera2 session callback after handler shutdown");
        }
        return;
      default:
        final LocationCapture capture = (LocationCapture) target;
        capture.handler.post(command);
        return;
    }
  }
}
