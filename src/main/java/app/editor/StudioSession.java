/*
 * Runs a privacy-editing session around a PrivacyWorkspace view, doing background work on a
 * single-thread executor and posting through the main-looper handler. Construction marks the
 * workspace busy and queues the first BitmapTask. Each change goes through publishResult, which
 * reloads the workspace, hands the project JSON to the listener and submits a render. Render
 * requests are coalesced: each new LoadRequest takes a fresh generation, cancels both the pending
 * and the active request, and renderScheduled keeps at most one render task queued. cancel is
 * one-shot; it marks the session released, and later calls guarded by released then do nothing.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class StudioSession implements RenderResult {
   public final PrivacyWorkspace workspace;
   public Bitmap workingBitmap;
   public final StudioCallbacks listener;
   public ImageStudioProject project;
   public final ProjectStore projectStore;
   public String selectedRegionId;
   public final Activity activity;
   public final StudioHistoryEntry historyEntry;
   public final String sourceKey;
   public final ExecutorService executor;
   public final Handler mainHandler;
   public Bitmap sourceBitmap;
   /**
    * This is incremented for every render request and once more on cancel; each LoadRequest is
    * created with the value current at that moment.
    */
   public int generation;
   /**
    * This is volatile because cancelPending and submitRender read it to flag the running request
    * as cancelled.
    */
   public volatile LoadRequest activeRequest;
   /**
    * This holds the newest request not yet taken; getAndSet swaps it atomically, so each replaced
    * request is seen, and cancelled, by exactly one caller.
    */
   public final AtomicReference pendingRequest = new AtomicReference();
   public final AtomicBoolean renderScheduled = new AtomicBoolean();
   public boolean released;

   public StudioSession(Activity activity, StudioHistoryEntry historyEntry, String sourceKey, Bitmap sourceBitmap, StudioCallbacks listener) {
      this.executor = Executors.newSingleThreadExecutor();
      this.mainHandler = new Handler(Looper.getMainLooper());
      this.activity = activity;
      this.historyEntry = historyEntry;
      this.sourceKey = sourceKey;
      this.sourceBitmap = sourceBitmap;
      this.listener = listener;
      this.projectStore = new ProjectStore(new File(activity.getFilesDir(), "MMCameraLibrary/Local/image-studio/Projects/Privacy"), 9);
      this.workspace = new PrivacyWorkspace(activity, false);
      this.workspace.listener = new EditorEventAdapter(6, this);
      this.workspace.setBusy(activity.getString(2131690019), true);
      this.executor.execute(new BitmapTask(this, 2));
   }

   /**
    * Undo or redo is applied only when a project exists and the workspace overlay is hidden, and
    * the updated time is stamped only when the step changed something. If the selected region no
    * longer exists after the step, the last region becomes selected before the result is
    * published.
    */
   public static void refreshProjects(StudioSession session, boolean redo) {
      ImageStudioProject project = session.project;
      if (project != null && !session.workspace.overlayVisible) {
         StudioProject document = project.document;
         boolean changed;
         long now;
         if (redo) {
            now = System.currentTimeMillis();
            changed = document.redo();
            if (changed) {
               document.setUpdatedAt(ImageStudioProject.formatPrivacyTime(now));
            }
         } else {
            now = System.currentTimeMillis();
            changed = document.undo();
            if (changed) {
               document.setUpdatedAt(ImageStudioProject.formatPrivacyTime(now));
            }
         }

         if (changed) {
            try {
               List regions = session.project.getPrivacyRegions();
               String selected = session.selectedRegionId;
               boolean found = false;
               Iterator iterator = regions.iterator();

               while(iterator.hasNext()) {
                  if (((Region2)iterator.next()).regionId.equals(selected)) {
                     found = true;
                     break;
                  }
               }

               // Fall back to the last region when the selection no longer exists
               if (!found) {
                  session.selectedRegionId = ((Region2)regions.get(regions.size() - 1)).regionId;
               }

               session.publishResult();
               return;
            } catch (IOException e) {
               session.showFailure();
            }
         }
      }

   }

   @Override
   public final View getView() {
      return this.workspace;
   }

   @Override
   public final void cancel() {
      // The released flag makes a second call a no-op.
      if (!this.released) {
         this.released = true;
         ++this.generation;
         this.cancelPending();
         PrivacyWorkspace workspace = this.workspace;
         workspace.progressSpinner.hideSpinner();
         PrivacyStudioPanel toolbar = workspace.toolbar;
         toolbar.popup.dismiss();
         toolbar.removeCallbacks(toolbar.dismissTask);
         workspace.releaseBitmaps();
         BitmapTask task = new BitmapTask(this, 0);
         ExecutorService executor = this.executor;
         executor.execute(task);
         // shutdown comes after the final task is queued, so that task still runs, and on the
         // single worker thread it runs after any earlier queued tasks.
         executor.shutdown();
      }

   }

   @Override
   public final void onBackPressed() {
      // While the overlay is visible, back cancels the in-flight work instead of leaving.
      if (this.workspace.overlayVisible) {
         this.cancelPending();
      } else {
         this.finishIfIdle();
      }

   }

   public final void cancelPending() {
      this.workspace.progressSpinner.hideSpinner();
      LoadRequest pending = (LoadRequest)this.pendingRequest.getAndSet((Object)null);
      if (pending != null) {
         pending.cancelled.set(true);
      }

      LoadRequest active = this.activeRequest;
      if (active != null) {
         active.cancelled.set(true);
      }

   }

   public final void finishIfIdle() {
      if (!this.released) {
         StudioCallbacks listener = this.listener;
         if (listener != null) {
            listener.refresh();
         }
      }

   }

   public final void startRender() {
      // This queues a task only when the flag moves from false to true, so repeated requests share
      // one queued render until the flag is cleared.
      if (this.renderScheduled.compareAndSet(false, true)) {
         BitmapTask task = new BitmapTask(this, 1);
         this.executor.execute(task);
      }
   }

   public final void showProgressMessage() {
      if (!this.released) {
         this.workspace.progressSpinner.hideSpinner();
         PrivacyWorkspace workspace;
         (workspace = this.workspace).setBusy((String)null, false);
         String message = this.activity.getString(2131690018);
         workspace.showToast(message);
      }
   }

   /**
    * The workspace is reloaded with the regions, the selection and the undo/redo flags before the
    * JSON is handed to the listener and the render is submitted.
    */
   public final void publishResult() throws IOException {
      List regions = this.project.getPrivacyRegions();
      String selected = this.selectedRegionId;
      boolean canUndo = this.project.document.canUndo();
      boolean canRedo = this.project.document.canRedo();
      this.workspace.loadState(regions, selected, canUndo, canRedo);
      String json = this.project.document.toJson();
      StudioCallbacks listener = this.listener;
      if (listener != null) {
         listener.scheduleTask(json);
      }

      this.submitRender(regions);
   }

   /**
    * Nothing is submitted after release, before a working bitmap exists, or for a null or empty
    * region list. The regions are copied into a new list, so later changes to the caller's list do
    * not reach the request.
    */
   public final void submitRender(List regions) {
      if (!this.released && this.workingBitmap != null) {
         if (regions != null && !regions.isEmpty()) {
            this.workspace.progressSpinner.scheduleShow();
            // The prefix increment gives this request a generation higher than any issued before
            // it.
            LoadRequest request = new LoadRequest(++this.generation, new ArrayList(regions));
            LoadRequest previous = (LoadRequest)this.pendingRequest.getAndSet(request);
            if (previous != null) {
               previous.cancelled.set(true);
            }

            LoadRequest active = this.activeRequest;
            if (active != null) {
               active.cancelled.set(true);
            }

            this.startRender();
         }
      }
   }

   public final void showFailure() {
      if (!this.released) {
         String message = this.activity.getString(2131690021);
         this.workspace.showToast(message);
      }
   }
}
