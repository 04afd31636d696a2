/*
 * Develops a reference RAW frame for a camera recipe as a cancellable task and hands the result to
 * the camera controller's thread. process develops the frame, logs its outcome with per-stage
 * timings, then checks the cancelled flag under this object's lock. A cancelled task, or a result
 * that cannot be posted, releases the frame at once so it is not leaked.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public final class RawDevelopCallback extends CancellableTask {
   public final CameraController backend;
   public final long requestId;
   public final WorkflowHolder recipe;
   public final ExecutorService executor;

   public RawDevelopCallback(CameraController backend, long requestId, WorkflowHolder recipe, SourceConfig source, ExecutorService executor) {
      super(source);
      this.backend = backend;
      this.requestId = requestId;
      this.recipe = recipe;
      this.executor = executor;
   }

   /**
    * Converts nanoseconds to milliseconds with three decimals in Locale.US; 1,234,567 ns gives
    * "1.235".
    */
   public static String formatMs(long nanos) {
      return String.format(Locale.US, "%.3f", ((double)nanos / 1000000.0D));
   }

   @Override
   public final void process(Object o) {
      SourceConfig source = (SourceConfig)o;
      // The start time covers the whole develop call, including failures, so the logged duration
      // is present for both outcomes.
      long startNanos = System.nanoTime();
      DevelopedRawFrame frame = null;
      Throwable error;
      // IOException, RuntimeException and OutOfMemoryError are kept as the error instead of being
      // thrown, so the log and the hand-off below always run.
      try {
         CameraBaseActivity activity = this.backend.activity;
         WorkflowHolder recipe = this.recipe;
         frame = CameraMediaUtils.developReferenceRaw(activity, (String)recipe.prefs, source, (LibraryMigration)recipe.editor);
         error = null;
      } catch (IOException e) {
         error = e;
      } catch (RuntimeException e) {
         error = e;
      } catch (OutOfMemoryError e) {
         error = e;
      }

      String details;
      // The timing details are appended only on success; a failure logs an empty detail string.
      if (frame == null) {
         details = "";
      } else {
         StringBuilder builder = new StringBuilder();
         builder.append(" developerBackend=");
         builder.append(frame.callback.label);
         builder.append(" nativeAccelerated=");
         builder.append(frame.callback.enabled);
         builder.append(" demosaicMs=");
         builder.append(formatMs(frame.callback.width));
         builder.append(" colorNoiseMs=");
         builder.append(formatMs(frame.callback.height));
         builder.append(" moireMs=");
         builder.append(formatMs(frame.callback.stride));
         builder.append(" sharpnessMs=");
         builder.append(formatMs(frame.callback.bufferSize));
         builder.append(" rawOutputNormalizedRgbaIdentityMs=");
         builder.append(formatMs(frame.callback.usedBytes));
         builder.append(" rawOutputRgbaBytes=");
         builder.append(frame.callback.peakBytes);
         details = builder.toString();
      }

      // One log line records the recipe, success or failure, the details and the total duration in
      // milliseconds.
      Log.i("MMPreviewLifecycle", new StringBuilder("event=reference_raw_develop recipe=").append((String)this.recipe.prefs).append(" result=").append(frame == null ? "failure" : "success").append(details).append(" durationMs=").append(String.format(Locale.US, "%.3f", ((double)(System.nanoTime() - startNanos) / 1000000.0D))).toString());

      boolean cancelled;
      // cancelled is read under this object's lock, so a cancel that sets the flag under the same
      // lock is seen here.
      synchronized(this) {
         cancelled = this.cancelled;
      }

      if (cancelled) {
         if (frame != null) {
            try {
               frame.close();
            } catch (RuntimeException ignored) {
               // releasing is best effort
            }
         }
      } else {
         // Hand the result to the controller's thread; release it when nobody will receive it
         Handler handler = this.backend.handler;
         // Handler.post returns false when its queue no longer accepts messages; in that case, or
         // with no handler, nobody receives the frame and it is closed here.
         if ((handler == null || !handler.post(new androidx.emoji2.text.j_2(this, frame, error, 5))) && frame != null) {
            try {
               frame.close();
            } catch (RuntimeException ignored) {
               // releasing is best effort
            }
         }
      }
   }

   @Override
   public final void release(Object o) {
      SourceConfig source = (SourceConfig)o;
   }
}
