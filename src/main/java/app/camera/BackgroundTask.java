/*
 * Runs one of three background jobs picked by kind, with a key-event callback as the target and
 * four untyped arguments cast per kind. Kind 0 toggles a creator setting, kind 1 saves and exports
 * an image-studio cutout, and the default computes editor bounds. The export and bounds jobs post
 * their results back through the activity's mainHandler.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.KeyEvent;

import com.mm.camera.editor.ImageStudioCutoutActivity;
import com.mm.camera.editor.PhotoEditorActivity;

import app.editor.ActivityRunnable;
import app.editor.BackgroundConfig;
import app.editor.BoundsMath;
import app.editor.EditSession;
import app.editor.EditorSource;
import app.editor.ExportResult;
import app.editor.ImageOps;
import app.editor.ImageStudioProject;
import app.editor.ImageStudioWorkspace;
import app.editor.RecycleOrApplyTask;
import app.editor.StudioTaskRunner;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public final class BackgroundTask implements Runnable {
   /**
    * The meaning of first through fourth depends on kind; each branch casts them to the types it
    * expects, so a mismatched argument throws ClassCastException.
    */
   public final int kind;
   public final KeyEvent.Callback target;
   public final Object first;
   public final Object second;
   public final Object third;
   public final Object fourth;

   public BackgroundTask(KeyEvent.Callback target, Object first, Object second, Object third, Object fourth, int kind) {
      this.kind = kind;
      this.target = target;
      this.first = first;
      this.second = second;
      this.third = third;
      this.fourth = fourth;
   }

   @Override
   public final void run() {
      KeyEvent.Callback target = this.target;
      Object fourth = this.fourth;
      Object third = this.third;
      Object second = this.second;
      Object first = this.first;
      switch(this.kind) {
      case 0: {
         CreatorSettingsView view = (CreatorSettingsView)target;
         view.getClass();
         CameraAssistSettings settings = (CameraAssistSettings)first;
         boolean enabled = settings.enabled;
         WorkflowHolder host = (WorkflowHolder)third;
         // Turning the setting on needs an active entitlement; without one the Pro screen opens
         // and nothing changes. Turning it off is always allowed.
         if (!enabled && !((SettingsStore)second).isEntitlementActive()) {
            host.openPro();
         } else {
            // The old value is kept so the toggle animation runs from it to the new one before the
            // settings are saved, the language is applied and the view is refreshed.
            boolean wasEnabled = settings.enabled;
            settings.enabled = !wasEnabled;
            view.animateToggle("creator.enabled", wasEnabled, settings.enabled);
            ((SettingsStore)fourth).saveSettings(settings);
            host.applyLanguage();
            view.refresh();
         }
         break;
      }
      case 1: {
         String projectDocument = (String)first;
         File outputFile = (File)second;
         String outputName = (String)third;
         BackgroundConfig background = (BackgroundConfig)fourth;
         ImageStudioCutoutActivity activity = (ImageStudioCutoutActivity)target;
         Handler handler = activity.mainHandler;

         try {
            // Saves the project document, exports the cutout with the activity's cancellation
            // flag, publishes the recipe, then posts the publish and export results to the main
            // thread.
            activity.projectStore.saveCutoutProject(ImageStudioProject.openProjectDocument(projectDocument));
            ExportResult result = ImageOps.exportCutout(activity, activity.sourceFile, activity.sourceSha256, outputFile, outputName, background, activity.cancelled);
            PublishResult recipe = MediaPublisher.publishImageStudioRecipe(activity, result, activity.projectId);
            handler.post(new StudioTaskRunner(activity, recipe, result, 3));
         } catch (Exception e) {
            String message = e.getMessage();
            handler.post(new ActivityRunnable(activity, message, 0));
         }
         break;
      }
      default: {
         Bitmap bitmap = (Bitmap)first;
         EditorSource source = (EditorSource)second;
         EditSession session = (EditSession)third;
         ImageStudioWorkspace workspace = (ImageStudioWorkspace)fourth;
         int flags = PhotoEditorActivity.DEFAULT_FLAGS;
         PhotoEditorActivity activity = (PhotoEditorActivity)target;

         Map regions;
         // A failed bounds computation yields an empty map instead of an error, so the posted task
         // always receives a map.
         try {
            regions = BoundsMath.computeBounds(activity, bitmap, source.rotation, session, workspace, activity.mediaSource);
         } catch (Exception e) {
            regions = Collections.emptyMap();
         }

         activity.mainHandler.post(new RecycleOrApplyTask(activity, regions, 1));
      }
      }
   }
}
