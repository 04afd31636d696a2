/*
 * Cleans up the main activity after an operation fails, and is meant to run on the UI thread.
 * Progress is always cleared and the running flag always reset. When the failure is stale, or the
 * activity can no longer show UI, it only detaches the operation and returns. Otherwise it clears
 * the status text, shows a message or logs the error, drops the matching pending capture, and
 * posts follow-up action 0 if the failed operation is still active. It then refreshes the
 * controls.
 */
package app.camera;

import android.util.Log;

import com.mm.camera.R;

public final class OperationFailureTask implements Runnable {
  public final com.mm.camera.MainActivity activity;
  public final boolean isCurrent;
  public final app.camera.CaptureConfig operation;
  public final boolean showUserMessage;
  public final String logMessage;
  public final Throwable error;
  public final app.camera.LocationRequest pendingOperation;

  public OperationFailureTask(com.mm.camera.MainActivity activity, boolean isCurrent, app.camera.CaptureConfig operation, boolean showUserMessage, String logMessage, Throwable error, app.camera.LocationRequest pendingOperation) {
    this.activity = activity;
    this.isCurrent = isCurrent;
    this.operation = operation;
    this.showUserMessage = showUserMessage;
    this.logMessage = logMessage;
    this.error = error;
    this.pendingOperation = pendingOperation;
  }

  @Override
  public final void run() {
    com.mm.camera.MainActivity activity = this.activity;
    boolean isCurrent = this.isCurrent;
    app.camera.CaptureConfig operation = this.operation;
    boolean showUserMessage = this.showUserMessage;
    String logMessage = this.logMessage;
    Throwable error = this.error;
    app.camera.LocationRequest pendingOperation = this.pendingOperation;
    activity.clearOperationProgress();
    // The UI branch requires the failure to be current and the activity to be active, not
    // finishing and not destroyed.
    if (!(isCurrent && activity.uiActive && !activity.isFinishing() && !activity.isDestroyed())) {
      activity.operationRunning = false;
      // The active operation is cleared only if it is still the one that failed, so a newer
      // operation started meanwhile is kept.
      if (operation != null && activity.activeOperation == operation) {
        activity.activeOperation = null;
        activity.operationQueued = false;
      }
      return;
    }

    activity.statusText.setText("");
    // A user message and a log entry are mutually exclusive, so a failure shown to the user is not
    // logged here.
    if (showUserMessage) {
      activity.showMessage(activity.getText(R.string.operation_failed));
    } else {
      Log.w("MMCameraOperation", logMessage, error);
    }

    activity.operationRunning = false;
    // The pending request is cleared only if it is identical to the failed request, and its
    // listener is then notified.
    if (pendingOperation != null && activity.pendingRequest == pendingOperation) {
      activity.pendingRequest = null;
      activity.onPendingCaptureCleared();
    }

    if (operation != null && activity.activeOperation == operation) {
      activity.runOnUiThread(new MainActivityAction(activity, 0));
    }

    activity.refreshControls();
  }
}
