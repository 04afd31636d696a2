/*
 * Runs one deferred callback whose target and payload types depend on kind. Kind 0 prewarms the
 * recipe catalog and native filter core for a CameraController and logs the outcome. Kind 1
 * applies a render plan's camera to the session focus mode and posts a UI action. Kinds 2 and 3
 * apply an entitlement result to the onboarding or Pro screen, and any other value runs the
 * adaptive preview fallback on MainActivity. Kind 1 and the default branch compare generation
 * against the live CameraController, so a stale task does nothing; kinds 2 and 3 pass it to
 * checkEntitlement.
 */
package app.camera;

import android.util.Log;

import app.catalog.CameraCatalog;
import Messages.ShapeFactory;
import app.camera.PreviewHost;
import app.render.RenderPlan;

import com.mm.camera.MMOnboardingActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.ProActivity;
import com.mm.camera.filtercore.MMFilterCore;

import java.io.IOException;
import java.util.Locale;

/** Runs one of several deferred lifecycle callbacks, selected by {@code kind}. */
public final class LifecycleTask implements Runnable {
  /**
   * Selects the run() branch. target and payload must have the types that branch casts to, or
   * run() throws ClassCastException.
   */
  public final int kind;
  public final Object target;
  public final long generation;
  public final Object payload;

  /**
   * Always builds a default-branch task (kind 4): target is the MainActivity and payload is the
   * fallback reason logged by that branch.
   */
  public LifecycleTask(MainActivity activity, long generationId, String fallbackReason) {
    this.kind = 4;
    this.target = activity;
    this.payload = fallbackReason;
    this.generation = generationId;
  }

  public LifecycleTask(Object target, Object payload, long generation, int kind) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
    this.generation = generation;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        {
          CameraController controller = (CameraController) target;
          String pathKey = (String) payload;
          long sessionGeneration = generation;
          Throwable error = null;
          long startedAt = System.nanoTime();
          int nativeCoreVersion = -1;
          try {
            CameraMediaUtils.loadRecipeCatalog(controller.context);
            nativeCoreVersion = MMFilterCore.coreVersion();
          } catch (IOException | RuntimeException | LinkageError | OutOfMemoryError exc) {
            error = exc;
          }
          // Under the controller lock, focusing is cleared whatever the outcome, while
          // videoRecording is set only on success.
          synchronized (controller) {
            controller.focusing = false;
            if (error == null) {
              controller.videoRecording = true;
            }
          }
          String eventName =
              "event=reference_raw_prewarm recipe="
                  + pathKey
                  + " generation="
                  + sessionGeneration;
          String resultName = "success";
          String statusName = "failure";
          String resultText;
          String failureStageText;
          if (error == null) {
            resultText = resultName;
          } else {
            resultText = statusName;
          }
          // Converts nanoseconds to milliseconds: 1,234,567 ns gives 1.234567, printed as 1.235.
          // Locale.US keeps the decimal point a dot on every device locale.
          double elapsedMilliseconds = (double) (System.nanoTime() - startedAt) / (double) 1000000;
          String timingText =
              String.format(Locale.US, "%.3f", Double.valueOf(elapsedMilliseconds));
          StringBuilder b = new StringBuilder(eventName);
          b.append(" result=").append(resultText).append(" durationMs=");
          b.append(timingText);
          // Success lines end with the native core version and failure lines with stage=load.
          // Failures also log the throwable at warn level.
          if (error == null) {
            b.append(ShapeFactory.formatIndexed(nativeCoreVersion, " nativeCoreVersion="));
          } else {
            failureStageText = "load";
            b.append(" stage=").append(failureStageText);
          }
          String summary = b.toString();
          if (error == null) {
            Log.i("MMPreviewLifecycle", summary);
          } else {
            Log.w("MMPreviewLifecycle", summary, error);
          }
          return;
        }
      case 1:
        {
          GpuPreviewRenderer renderer = (GpuPreviewRenderer) target;
          RenderPlan plan = (RenderPlan) payload;
          long focusGeneration = generation;
          PreviewHost callback = renderer.callback;
          String expectedKey = plan.camera;
          String activeKey;
          // focusMode is updated only when the task's generation equals both timestamp and
          // startTime, and the plan's camera equals both the active recipe id and cameraId.
          synchronized ((CameraController) callback.session) {
            CameraController current = (CameraController) callback.session;
            activeKey = current.exposureSettings.recipeId;
            if (focusGeneration == current.timestamp
                && focusGeneration == current.startTime
                && activeKey != null
                && activeKey.equals(expectedKey)
                && expectedKey.equals(((CameraController) callback.session).cameraId)) {
              CameraController controller = (CameraController) callback.session;
              controller.focusMode = controller.cameraId;
            }
          }
          // The UI post uses a looser test than the update above. It needs only the generation to
          // equal timestamp and the recipe id to match, so action 7 can run even when focusMode
          // was left unchanged.
          if (focusGeneration != ((CameraController) callback.session).timestamp
              || activeKey == null ||
              !activeKey.equals(expectedKey)) {
            return;
          }
          CameraBaseActivity activity = ((CameraController) callback.session).activity;
          activity.runOnUiThread(new ActionTask3(activity, 7));
          return;
        }
      case 2:
        {
          String tag = MMOnboardingActivity.SESSION_TOKEN;
          MMOnboardingActivity activity = (MMOnboardingActivity) target;
          CameraCatalog entitlement = (CameraCatalog) payload;
          // A finishing or destroyed activity gets no update, and a null entitlement leaves the
          // store untouched.
          if (activity.isFinishing() || activity.isDestroyed()) {
            return;
          }
          SettingsStore store = new SettingsStore(activity);
          if (entitlement != null) {
            store.checkEntitlement(
                entitlement.active,
                (Long) entitlement.expiresAt,
                (String) entitlement.productId,
                (String) entitlement.token,
                generation);
          }
          return;
        }
      case 3:
        {
          ProActivity activity = (ProActivity) target;
          CameraCatalog reconciled = (CameraCatalog) payload;
          // Cleared before anything else, so the sync is marked finished even when the result is
          // null or the store or purchase state is missing.
          activity.syncInProgress = false;
          if (reconciled != null
              && activity.entitlementStore != null
              && activity.purchaseState != null) {
            activity.entitlementStore.checkEntitlement(
                reconciled.active,
                (Long) reconciled.expiresAt,
                (String) reconciled.productId,
                (String) reconciled.token,
                generation);
            // The purchase state and the visible result follow what the store reports after
            // checkEntitlement, not the reconciled payload directly.
            purchase.CaptureResult2 purchaseState = activity.purchaseState;
            boolean valid = activity.entitlementStore.isEntitlementActive();
            purchaseState.applyEntitlement(valid);
            activity.setEntitlementResult(activity.purchaseState.isUnlocked());
            activity.refreshEntitlementState();
            if (activity.proView != null) {
              activity.proView.rebuildContent();
            }
            activity.showSuccess();
          }
          // A pending sync is replayed once; the flag is cleared before syncEntitlements(false)
          // runs.
          if (activity.syncPending) {
            activity.syncPending = false;
            activity.syncEntitlements(false);
          }
          return;
        }
      default:
        {
          // Reached for kind 4 and for any kind outside 0 to 3.
          MainActivity activity = (MainActivity) target;
          long preparedGeneration = generation;
          String reason = (String) payload;
          boolean killed = false;
          CameraController session = activity.cameraController;
          if (session == null) {
            return;
          }
          // Fallback applies only if this task's generation is still current and the preview
          // request's purpose is 3.
          synchronized (session) {
            if (preparedGeneration == session.timestamp
                && session.exposureSettings.purpose == 3) {
              killed = true;
            }
          }
          if (!killed) {
            return;
          }
          // Restores activeSelection from selection, then logs the selection and calls
          // applyFallback.
          activity.activeSelection = activity.selection;
          StringBuilder logBuilder =
              ShapeFactory.newBuilder("adaptive_fallback reason=", reason, " selection=")
                  .append(activity.selection);
          Log.i("MMRealtimePreview", logBuilder.toString());
          activity.applyFallback();
          return;
        }
    }
  }
}
