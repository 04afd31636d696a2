package app.editor;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of two jobs picked by action: 0 shuts down the session's render executor and then
 * recycles the bitmap; any other value renders the filter previews of the bitmap.
 */
public final class ThumbnailTask implements Runnable {
  public final int action;
  public final EditorSession owner;
  public final Bitmap bitmap;

  public ThumbnailTask(EditorSession session, Bitmap bitmap, int action) {
    this.action = action;
    this.owner = session;
    this.bitmap = bitmap;
  }

  @Override
  public final void run() {
    Map detected;
    switch (this.action) {
      case 0:
        // Shut down the render executor, wait for it to finish, then recycle the bitmap
        boolean interrupted = false;
        ExecutorService executor2 = this.owner.renderExecutor;
        executor2.shutdown();
        while (true) {
          try {
            // Keeps waiting through interrupts, so the bitmap is only recycled once every queued
            // render task has finished. The interrupt flag is restored afterwards.
            if (executor2.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)) {
              EditorSession.recycleBitmap(this.bitmap);
              if (interrupted) {
                Thread.currentThread().interrupt();
                return;
              }
              return;
            }
          } catch (InterruptedException e) {
            interrupted = true;
          }
        }
      default:
        Bitmap bitmap2 = this.bitmap;
        EditorSession session3 = this.owner;
        session3.getClass();
        try {
          detected = BoundsMath.detectBounds(session3.activity, bitmap2, session3.orientation);
        } catch (Exception e2) {
          // A failed detection still posts an empty result, so the main thread always gets a
          // reply.
          detected = Collections.emptyMap();
        }
        session3.mainHandler.post(new BitmapReleaseTask(session3, detected, 0));
        return;
    }
  }
}
