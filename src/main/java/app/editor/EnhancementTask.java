/*
 * Runs one step of the enhancement screen of the activity, chosen by mode. Modes 0, 2 and 4 do the
 * heavy work and hand their results back by posting StudioTaskRunner, TaskDispatcher,
 * DispatchRunnable or a new mode-3 task to host.handler. Modes 1, 3 and the default act on the
 * activity directly: finish it or show a hint. The activity holds the shared state: workerBusy,
 * pending, finished, workingBitmap and editor.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.Handler;

import com.mm.camera.editor.ImageStudioEnhancementActivity;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import app.camera.DispatchRunnable;
import app.camera.TaskDispatcher;

/** One step of the enhancement flow of the activity; the mode selects which step runs. */
public final class EnhancementTask implements Runnable {
   public final int mode;
   public final ImageStudioEnhancementActivity activity;

   public EnhancementTask(ImageStudioEnhancementActivity target, int mode) {
      this.mode = mode;
      this.activity = target;
   }

   @Override
   public final void run() {
      boolean perspectiveNotFound = false;
      EditorEventAdapter detection = null;
      Bitmap oriented = null;
      Object result = null;
      ImageStudioEnhancementActivity host = this.activity;
      switch(this.mode) {
      case 0:
         AtomicBoolean busy = host.rendering;
         Handler handler = host.handler;
         AtomicReference pending = host.pendingState;

         // Renders queued requests until none is left or the activity has finished.
         try {
            while(!host.closed) {
               // getAndSet(null) takes the one queued request and empties the slot; a request
               // replaced before being taken is never rendered.
               IndexedRef request = (IndexedRef)pending.getAndSet(null);
               if (request == null) {
                  return;
               }

               Bitmap rendered;
               try {
                  rendered = ImageOps.applyLayerEffects(host.sourceBitmap, request.value, null);
                  try {
                     // A rendered bitmap goes out with code 10 and the loop moves on; if posting
                     // throws, the bitmap is recycled below and the failure path runs.
                     handler.post(new StudioTaskRunner(host, request, rendered, 10));
                     continue;
                  } catch (Exception e) {
                  }
               } catch (Exception e) {
                  rendered = null;
               }

               if (rendered != null && !rendered.isRecycled()) {
                  rendered.recycle();
               }

               // Failure, in rendering or in posting, is reported with code 20 along with the
               // request.
               handler.post(new TaskDispatcher(20, host, request));
            }

            return;
         } finally {
            // The busy flag clears on every exit. A request that arrived after the last getAndSet
            // is picked up again through scheduleNext while the activity is still running.
            busy.set(false);
            if (!host.closed && pending.get() != null) {
               host.startRender();
            }
         }
      case 1:
         host.finish();
         return;
      case 2:
         Handler uiHandler = host.handler;
         Bitmap preview = null;

         failed: {
            ImageStudioProject project;
            try {
               EditorSource source = EditorSource.createPhoto(host, host.sourceFile.getAbsolutePath(), null, null);
               // A hash mismatch is thrown so that it takes the same failure path as a load error.
               if (!host.sourceSha256.equals(source.hash)) {
                  throw new IOException("Image Studio source hash no longer matches");
               }

               project = ImageStudioProject.createEnhancementProject(host.projectId, host.launchSource, host.quickAction, host.sourceFile.getAbsolutePath(), host.sourceSha256, source.getScaledWidth(), source.getScaledHeight(), System.currentTimeMillis());
               preview = source.createPreview(host, 1600);
               oriented = ImageOps.orientBitmap(source.rotation, preview);
            } catch (Exception e) {
               // Any failure while loading leaves result null, so cleanup recycles only the
               // preview.
               break failed;
            }

            try {
               // When orientation made a new bitmap, the unrotated preview is released and cleared
               // so cleanup cannot touch it.
               if (oriented != preview) {
                  preview.recycle();
                  preview = null;
               }

               // Detect the perspective only when the step is on and has no quad yet.
               EnhancementStep perspective = project.readEnhancements().findStep("perspective");
               if (perspective != null && perspective.enabled && !perspective.hasManualPerspective() && perspective.perspectiveQuad() == null) {
                  try {
                     detection = ImageStudioEnhancementActivity.toEditorInput(oriented);
                     result = detection;
                  } catch (RuntimeException e) {
                  }

                  // A RuntimeException from detection also leaves result null and counts as not
                  // found; the flag travels to the UI in DispatchRunnable.
                  if (result == null) {
                     perspectiveNotFound = true;
                  } else {
                     EnhancementChain chain = project.readEnhancements();
                     DocumentQuad quad = (DocumentQuad)detection.target;
                     // The detected quad replaces the perspective step, and the project is saved
                     // at once.
                     project.updateEnhancements(chain.replacePerspective(new MultiSourceDelegate(0, quad)), System.currentTimeMillis());
                     host.store.saveEnhancementProject(project);
                  }
               }

               // Success returns before cleanup, so ownership of oriented passes to the posted
               // runnable.
               uiHandler.post(new DispatchRunnable(host, oriented, project, perspectiveNotFound));
               return;
            } catch (Exception e) {
               // A failure after orienting sets result, so the cleanup below recycles oriented.
               result = oriented;
            }
         }

         if (result != null && !oriented.isRecycled()) {
            oriented.recycle();
         }

         // The isRecycled check avoids recycling twice when preview and oriented are the same
         // bitmap.
         if (preview != null && !preview.isRecycled()) {
            preview.recycle();
         }

         // Every load failure ends in mode 3 on the handler.
         uiHandler.post(new EnhancementTask(host, 3));
         return;
      case 3:
         // Skipped once the activity has finished or has no editor; otherwise the overlay is
         // cleared before the hint is shown.
         if (!host.closed) {
            EnhancementWorkspaceView workspace = host.workspace;
            if (workspace != null) {
               workspace.setOverlayMessage(null, false);
               host.workspace.showHint(host.getString(2131689859));
            }
         }

         return;
      case 4:
         int limit = ImageStudioEnhancementActivity.RESERVED;

         try {
            detection = ImageStudioEnhancementActivity.toEditorInput(host.sourceBitmap);
         } catch (RuntimeException e) {
            detection = null;
         }

         // A failed detection is still posted, with code 18 and a null result.
         host.handler.post(new TaskDispatcher(18, host, detection));
         return;
      default:
         // Shows its hint only while the activity is running and its editor exists.
         if (!host.closed) {
            EnhancementWorkspaceView hintView = host.workspace;
            if (hintView != null) {
               hintView.showHint(host.getString(2131689863));
            }
         }

      }
   }
}
