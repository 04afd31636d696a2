/*
 * Runs a privacy-masking editor for one image. onCreate reads five string extras and checks the
 * quick action, the launch source, a 64-character lowercase hex digest, the project id pattern and
 * that the source file exists. If any check fails, it finishes at once. Otherwise it builds a
 * project store under the app files directory, wires the workspace view to callbacks, shows a busy
 * state and queues loading on the single background executor. applyHistoryStep undoes or redoes on
 * the project document, refreshes the panel and queues the serialized state on that same executor.
 * onDestroy raises the destroyed and cancel flags before shutting the executor down.
 */
package com.mm.camera.editor;

import com.mm.camera.R;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.LocalizedActivity;
import app.camera.CameraPhotoUtils;

import app.editor.ActionRunnable;
import app.editor.ImageStudioProject;
import app.editor.PrivacyActivityCallbacks;
import app.editor.StudioProject;
import app.editor.Region2;
import app.editor.PrivacyStudioPanel;
import app.editor.PrivacyTask;
import app.editor.PrivacyWorkspace;
import app.editor.ProjectStore;

public final class ImageStudioPrivacyActivity extends LocalizedActivity {
  public static final int DEFAULT_FLAGS = 0;
  /**
   * Single thread, so the loading task and every state save queued here run one at a time, in
   * submission order.
   */
  public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Set by a back press while the overlay is shown and by onDestroy; nothing in this class ever
   * clears it.
   */
  public final AtomicBoolean cancelRequested = new AtomicBoolean();
  public boolean destroyed;
  public PrivacyWorkspace privacyPanel;
  public ProjectStore projectStore;
  public ImageStudioProject projectSession;
  public File sourceFile;
  public String sourceSha256;
  public String projectId;
  public String quickAction;
  public String launchSource;
  public String selectedItemId;

  /**
   * Nothing happens while no project is loaded, while the overlay is visible, or when the document
   * reports no step to take; in those cases no timestamp is written and no save is queued.
   */
  public static void applyHistoryStep(ImageStudioPrivacyActivity activity, boolean undo) {
    ImageStudioProject project = activity.projectSession;
    if (project == null || activity.privacyPanel.overlayVisible) {
      return;
    }
    StudioProject document = project.document;
    long now = System.currentTimeMillis();
    boolean changed = undo ? document.undo() : document.redo();
    if (!changed) {
      return;
    }
    document.setUpdatedAt(ImageStudioProject.formatIsoTimestamp(now));
    try {
      // Regions are read again after the step, because an undo or redo can remove the region that
      // was selected.
      List regions = activity.projectSession.getPrivacyRegions();
      String selected = activity.selectedItemId;
      boolean found = false;
      for (Object region : regions) {
        if (((Region2) region).regionId.equals(selected)) {
          found = true;
          break;
        }
      }
      // Fall back to the last region when the selected one no longer exists.
      if (!found) {
        activity.selectedItemId = ((Region2) regions.get(regions.size() - 1)).regionId;
      }
      activity.privacyPanel.loadState(regions, activity.selectedItemId,
          activity.projectSession.document.canUndo(), activity.projectSession.document.canRedo());
      // The document is serialized here on the calling thread, so the queued save gets this exact
      // state even if later steps change the document.
      String state = activity.projectSession.document.toJson();
      activity.backgroundExecutor.execute(new ActionRunnable(5, activity, state));
    } catch (IOException e) {
      // A failure reading the regions or serializing shows a toast, but the undo or redo already
      // applied to the document stays applied.
      activity.privacyPanel.showToast(activity.getString(2131690021));
    }
  }

  @Override public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sourceFile = new File(getExtraOrEmpty("imageStudio.privacy.sourcePath"));
    sourceSha256 = getExtraOrEmpty("imageStudio.privacy.sourceSha256");
    projectId = getExtraOrEmpty("imageStudio.privacy.projectId");
    quickAction = getExtraOrEmpty("imageStudio.privacy.quickAction");
    launchSource = getExtraOrEmpty("imageStudio.privacy.launchSource");
    // Example: quickAction "blurMask", launchSource "mmLibrary", a digest of 64 lowercase hex
    // characters and an id of 1 to 512 letters, digits, dots, underscores or hyphens pass. An
    // uppercase digest or an empty extra fails.
    if (!("mosaicMask".equals(quickAction) || "blurMask".equals(quickAction)
        || "brushMask".equals(quickAction) || "objectRemoval".equals(quickAction))
        || !sourceSha256.matches("[0-9a-f]{64}")
        || !projectId.matches("[A-Za-z0-9._-]{1,512}")
        || !("cameraToolbar".equals(launchSource) || "mmLibrary".equals(launchSource))
        || !sourceFile.isFile()) {
      // Calls the overridden finish, so the slide transition also applies to this early exit.
      finish();
      return;
    }
    projectStore = new ProjectStore(
        new File(getFilesDir(), "MMCameraLibrary/Local/image-studio/Projects/Privacy"), 9);
    // View setup comes after validation, so a rejected launch never builds the workspace.
    privacyPanel = new PrivacyWorkspace(this, true);
    PrivacyStudioPanel studioPanel = privacyPanel.toolbar;
    TextView doneButton = studioPanel.doneButton;
    doneButton.setText(R.string.done);
    doneButton.setContentDescription(studioPanel.getContext().getString(R.string.done));
    privacyPanel.listener = new PrivacyActivityCallbacks(this);
    CameraPhotoUtils.setContentViewFullscreen(this, privacyPanel, true);
    // The panel stays busy until the queued loading task updates it.
    privacyPanel.setBusy(getString(R.string.privacy_loading), true);
    backgroundExecutor.execute(new PrivacyTask(this, 0));
  }

  @Override public final void onBackPressed() {
    // While the overlay is shown, back only requests cancellation and keeps the screen open.
    if (privacyPanel != null && privacyPanel.overlayVisible) {
      cancelRequested.set(true);
      return;
    }
    super.onBackPressed();
  }

  @Override public final void finish() {
    super.finish();
    // Below API 34 the slide-down transition is applied here after finishing.
    if (Build.VERSION.SDK_INT < 34) {
      overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    }
  }

  @Override public final void onDestroy() {
    // The flags are set before shutdown, so a task that is already running sees the cancellation,
    // while tasks already queued, such as saves, still run.
    destroyed = true;
    cancelRequested.set(true);
    backgroundExecutor.shutdown();
    PrivacyWorkspace panel = privacyPanel;
    if (panel != null) {
      // Hides the spinner, dismisses the popup, drops the pending dismiss callback and releases
      // bitmaps, so none outlive the activity.
      panel.progressSpinner.hideSpinner();
      PrivacyStudioPanel studioPanel = panel.toolbar;
      studioPanel.popup.dismiss();
      studioPanel.removeCallbacks(studioPanel.dismissTask);
      panel.releaseBitmaps();
    }
    super.onDestroy();
  }

  /**
   * A missing extra becomes "" instead of null, which the checks in onCreate then reject.
   */
  public final String getExtraOrEmpty(String key) {
    String value = getIntent().getStringExtra(key);
    return value == null ? "" : value;
  }

}
