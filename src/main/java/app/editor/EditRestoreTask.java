/*
 * Installs a finished photo load into PhotoEditorActivity on the thread that runs it. If the
 * activity was already destroyed, it only recycles the bitmaps. Otherwise it stores the bitmaps,
 * metadata, session and workspace on the activity, then updates the editor view's beauty and body
 * availability from that workspace. Next it picks an initial tool from the intent, trying a
 * quick-action route first and then an initial-tool extra, and finally schedules a render and
 * queues follow-up work on ioExecutor. renderCache is assigned before any hasStats or hasMask
 * call, and those calls read it.
 */
package app.editor;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.mm.camera.editor.PhotoEditorActivity;

import app.camera.BackgroundTask;

import java.util.Collections;

public final class EditRestoreTask implements Runnable {
   /**
    * Stored as both the activity's renderCache and the editor view's sizeCache.
    */
   public final ImageStudioWorkspace landmarks;
   public final String toolKey;
   public final EditSession tool;
   public final Bitmap result;
   public final EditorSource state;
   public final PhotoEditorActivity activity;
   public final Bitmap original;

   public EditRestoreTask(PhotoEditorActivity activity, Bitmap original, Bitmap result, EditorSource state, String toolKey, EditSession tool, ImageStudioWorkspace landmarks) {
      this.activity = activity;
      this.original = original;
      this.result = result;
      this.state = state;
      this.toolKey = toolKey;
      this.tool = tool;
      this.landmarks = landmarks;
   }

   @Override
   public final void run() {
      PhotoEditorActivity activity = this.activity;
      Bitmap original = this.original;
      Bitmap result = this.result;
      EditorSource state = this.state;
      String toolKey = this.toolKey;
      EditSession tool = this.tool;
      ImageStudioWorkspace landmarks = this.landmarks;
      // The bitmaps are not installed anywhere when the activity is gone, so they are recycled
      // here. The identity check stops the same bitmap from being recycled twice when original and
      // result are one object.
      if (activity.destroyed) {
         if (original != result) {
            PhotoEditorActivity.recycleBitmap(original);
         }

         PhotoEditorActivity.recycleBitmap(result);
         return;
      }

      activity.sourceMetadata = state;
      activity.sourceKey = toolKey;
      activity.editorSession = tool;
      activity.sourceBitmap = result;
      activity.previewBitmap = original;
      activity.renderCache = landmarks;
      PhotoEditorView editorView = activity.editorView;
      editorView.sizeCache = landmarks;
      editorView.invalidate();
      activity.editorView.setEditState(activity.editorSession);
      boolean hasStats = activity.renderCache.hasStats();
      PhotoEditorView toolsView = activity.editorView;
      boolean faceLandmarks = activity.mediaSource.isAdmitted("faceLandmarks");
      // The status message depends only on whether "faceLandmarks" is admitted by the media
      // source.
      String faceMessage = activity.getString(faceLandmarks ? 2131689806 : 2131690032);
      toolsView.beautyEnabled = hasStats;
      toolsView.beautyStatusMessage = faceMessage;
      if (!hasStats) {
         // Leave a tool group that needs landmarks when none are available
         String group = toolsView.module;
         // When there are no stats and the current group is a beauty category other than "body",
         // the view is switched to the adjust module on the brightness parameter.
         if (BeautyPresets.categories.contains(group) && !"body".equals(group)) {
            toolsView.module = "adjust";
            toolsView.parameter = "brightness";
            toolsView.exportedParameter = "brightness";
            toolsView.section = "parameters";
            toolsView.chromeVisible = true;
            toolsView.chromeProgress = 1.0F;
            toolsView.updateSliderTag();
         }
      }

      toolsView.rebuildPanels();
      toolsView.requestLayout();
      toolsView.invalidate();
      PhotoEditorView bodyView = activity.editorView;
      boolean hasMask = activity.renderCache.hasMask();
      ImageStudioWorkspace cache = activity.renderCache;
      // The list of matched pose entries is passed only when a mask exists, and an empty list
      // otherwise. The message needs both "humanLandmarks" and "personMask" to be admitted.
      bodyView.setBodyAvailability(hasMask, cache.hasMask() ? ((PoseAdapter)cache.projectOrPoses).matchedEntries : Collections.EMPTY_LIST, activity.getString(activity.mediaSource.isAdmitted("humanLandmarks") && activity.mediaSource.isAdmitted("personMask") ? 2131689806 : 2131690032));
      String quickAction = activity.getIntent().getStringExtra("com.mm.camera.editor.route.QUICK_ACTION");
      String initialTool = null;
      androidx.fragment.app.RoutedSelection route;
      // A route survives only if it parses and names a known parameter; a parse failure or an
      // unknown parameter falls back to the INITIAL_TOOL extra.
      if (quickAction != null && !quickAction.isEmpty()) {
         try {
            route = EditorUtils.parseQuickAction(quickAction);
            if (!PhotoEditorView.isKnownParameter((String)route.routedParameter)) {
               route = null;
            }
         } catch (IllegalArgumentException e) {
            route = null;
         }
      } else {
         route = null;
      }

      if (route == null) {
         String extraTool = activity.getIntent().getStringExtra("com.mm.camera.editor.extra.INITIAL_TOOL");
         if (PhotoEditorView.isKnownParameter(extraTool)) {
            initialTool = extraTool;
         }
      } else {
         initialTool = (String)route.routedParameter;
      }

      selectTool: {
         if (initialTool != null) {
            boolean available = activity.renderCache.hasStats();
            boolean bodyAvailable = activity.renderCache.hasMask();
            String group = BeautyPresets.categoryOf(initialTool);
            // A tool outside every beauty category is always available, a "body" tool needs a
            // mask, and any other category keeps the hasStats result.
            if (group == null) {
               available = true;
            } else if ("body".equals(group)) {
               available = bodyAvailable;
            }

            if (available) {
               // A "body." tool must also be among the matched pose entries; if it is not, the
               // view falls back to brightness and shows a long toast, as it does for an
               // unavailable tool.
               if (initialTool.startsWith("body.")) {
                  ImageStudioWorkspace workspace = activity.renderCache;
                  if (!(workspace.hasMask() && ((PoseAdapter)workspace.projectOrPoses).matchedEntries.contains(initialTool))) {
                     activity.editorView.selectParameter("brightness", false);
                     Toast.makeText(activity, 2131689806, Toast.LENGTH_LONG).show();
                     break selectTool;
                  }
               }

               // With a route, the whole route is handed to applyRoute instead of only its
               // parameter.
               if (route == null) {
                  activity.editorView.selectParameter(initialTool, false);
               } else {
                  activity.editorView.applyRoute(route);
               }
            } else {
               activity.editorView.selectParameter("brightness", false);
               Toast.makeText(activity, 2131689806, Toast.LENGTH_LONG).show();
            }
         }
      }

      // The render is scheduled only after any tool selection has been made.
      activity.scheduleRender(true, false);
      StudioTaskRunner runner = new StudioTaskRunner(activity, result, state, 29);
      activity.ioExecutor.execute(runner);
      // The face-related background task runs only when a session exists, the workspace has faces,
      // and the source is not a video.
      if (activity.editorSession != null && activity.renderCache.hasFaces() && !state.video) {
         EditSession editable = activity.editorSession.deriveEditable();
         ImageStudioWorkspace workspace = activity.renderCache;
         BackgroundTask backgroundTask = new BackgroundTask(activity, result, state, editable, workspace, 2);
         activity.ioExecutor.execute(backgroundTask);
      }
   }
}
