/*
 * Renders preview bitmaps for a filter on a worker thread. Before rendering, it sets three
 * CompositeRenderer thread-locals: the parsed settings JSON as recipeOverride, the export job's
 * cancel flag and the activity's bitmap cache. It then builds previews at size 1440 from the
 * history entry and the target document. Nested finally blocks clear every thread-local whether
 * the render succeeds, is cancelled or throws. For a "blurMask" target that has an overlay, it
 * also prepares a privacy scene and attaches it to the result as pendingTask.
 */
package app.editor;

import android.graphics.Bitmap;

import com.mm.camera.editor.BitmapCache;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.CompositeRenderer;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FilterRenderTask implements Callable {
   public final ImageStudioActivity activity;
   public final String settingsJson;
   public final ExportJob exportJob;
   public final StudioHistoryEntry historyEntry;
   public final String filterKey;
   public final I1.t_2 sceneSettings;

   public FilterRenderTask(ImageStudioActivity activity, String settingsJson, ExportJob exportJob, StudioHistoryEntry historyEntry, String sourceKey, String filterKey, I1.t_2 sceneSettings) {
      this.activity = activity;
      this.settingsJson = settingsJson;
      this.exportJob = exportJob;
      this.historyEntry = historyEntry;
      this.filterKey = filterKey;
      this.sceneSettings = sceneSettings;
   }

   @Override
   public final Object call() throws IOException {
      ExportJob exportJob = this.exportJob;
      StudioHistoryEntry historyEntry = this.historyEntry;
      String filterKey = this.filterKey;
      I1.t_2 sceneSettings = this.sceneSettings;
      ImageStudioActivity activity = this.activity;
      ThreadLocal renderOptions = CompositeRenderer.recipeOverride;
      // The override is set before the outer try, and the outer finally removes it, so a reused
      // thread never carries it into a later task.
      renderOptions.set(com.google.gson.JsonParser.parseString(this.settingsJson).getAsJsonObject());

      try {
         AtomicBoolean cancelled = exportJob.cancelled;
         StickerConfig target = exportJob.target;
         BitmapCache bitmapCache = activity.bitmapCache;
         CompositeRenderer.cancelToken.set(cancelled);
         CompositeRenderer.sessionCache.set(bitmapCache);

         PreviewBitmaps result;
         try {
            CompositeRenderer.checkCancelled();
            result = BoundsMath.createPreviewBitmaps(activity, historyEntry, activity.studioDirectory(), filterKey, target.document, 1440);
         } finally {
            bitmapCache.drainRecycleBin();
            CompositeRenderer.cancelToken.remove();
            CompositeRenderer.sessionCache.remove();
         }

         // The override is removed before PrivacyScene.prepare runs, so the scene is prepared
         // without it; removing it again in the outer finally has no effect.
         renderOptions.remove();
         if ("blurMask".equals(target.secondary)) {
            Bitmap overlay = result.overlay;
            Bitmap preview = result.preview;
            if (overlay != null) {
               try {
                  result.pendingTask = PrivacyScene.prepare(activity, activity.studioDirectory(), sceneSettings, result.overlay, preview.getWidth(), preview.getHeight());
               } catch (Exception | OutOfMemoryError e) {
                  result.release();
                  throw e;
               }
            }
         }

         return result;
      } finally {
         renderOptions.remove();
      }
   }
}
