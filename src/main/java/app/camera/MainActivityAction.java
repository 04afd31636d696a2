/*
 * Runs one of several actions on the camera activity, picked by the action code given to the
 * constructor. Codes 0 to 9 each update activity state, views or the camera controller. Any other
 * code runs the camera-permission request flow.
 */
package app.camera;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;

import com.mm.camera.MainActivity;

import java.util.HashSet;

public final class MainActivityAction implements Runnable {
	@Override
	public final void run() {
		switch (action) {
			case 0: {
				MainActivity activity = this.activity;
				// Case 0 ends a pending capture: the request and busy flag are cleared before
				// updateControls, so the controls are rebuilt in their idle state.
				activity.pendingRequest = null;
				activity.busy = false;
				// The shutter of the code panel (created as "\u25cf") shows its idle label again.
				activity.shutterButton.setText("\u25cf");
				activity.updateControls();
				activity.setControlsEnabled(true);
				activity.refreshUi();
			}
			break;
			case 1: {
				MainActivity activity = this.activity;
				activity.recordingActive = activity.isRecordingNow();
			}
			break;
			case 2: {
				MainActivity activity = this.activity;
				activity.closeCameraSilently();
				activity.showMessage(activity.getText(2131689557));
			}
			break;
			case 3: {
				MainActivity activity = this.activity;
				// Floors at zero, so an extra completion with pendingCount already 0 leaves it at
				// 0 instead of -1.
				activity.pendingCount = Math.max(0, activity.pendingCount - 1);
				activity.hintView.setText("");
				activity.updateControls();
				activity.refreshUi();
				activity.showMessage(activity.getText(2131689557));
			}
			break;
			case 4: {
				activity.resetPreview(null);
			}
			break;
			case 5: {
				Context activity = this.activity;
				// Opens the system app-details screen for this package, where the user can change
				// its permissions.
				Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + activity.getPackageName()));
				activity.startActivity(intent);
			}
			break;
			case 6: {
				CameraBaseActivity session = activity;
				CameraPermissionView overlay = session.permissionView;
				// Clears both overlay flags, then redraws the overlay with its current rationale
				// and microphone state.
				overlay.needsSettings = false;
				overlay.suppressed = false;
				boolean hasAccess = overlay.showRationale;
				boolean canRetry = overlay.microphoneBanner;
				overlay.updateState(hasAccess, canRetry);
				CameraController camera = session.frameSink;
				if (camera != null) {
					synchronized (camera) {
						// Only a started, open controller is released, and the check and the
						// release happen under the controller's lock. CameraRunnable with code 7
						// is then posted to the controller's handler.
						if (!camera.closed && camera.started) {
							camera.releaseLocked();
							Handler handler = camera.handler;
							if (handler != null) {
								handler.post(new CameraRunnable(camera, 7));
							}
						}
					}
				}
			}
			break;
			case 7: {
				CameraBaseActivity session = activity;
				CameraPermissionView overlay = session.permissionView;
				if (overlay != null) {
					CameraOverlayView viewfinder = session.viewfinder;
					// A new RectF copies the preview bounds, so later changes to previewBounds do
					// not move the overlay's anchor.
					overlay.updateAnchor(new RectF(viewfinder.previewBounds));
				}
			}
			break;
			case 8: {
				MainActivity activity = this.activity;
				activity.stopPreview();
				// The preview is stopped in every case, but the message and refresh are skipped
				// once the activity is inactive, finishing or destroyed.
				if (activity.active && !activity.isFinishing() && !activity.isDestroyed()) {
					activity.hintView.setText("");
					activity.showMessage(activity.getText(2131689539));
					activity.refreshUi();
				}
			}
			break;
			case 9: {
				activity.permissionPending = false;
			}
			break;
			default: {
				MainActivity activity = this.activity;
				// 0 is PackageManager.PERMISSION_GRANTED, so the flow only runs while the camera
				// permission is missing.
				if (activity.checkSelfPermission("android.permission.CAMERA") != 0) {
					boolean granted = activity.checkSelfPermission("android.permission.CAMERA") == 0;
					boolean requested;
					HashSet requestedPermissions = PermissionRequester.requestedPermissions;
					synchronized (requestedPermissions) {
						requested = requestedPermissions.contains("android.permission.CAMERA");
					}
					// A permission already requested in this process leads to the app settings
					// screen instead of a second prompt. Otherwise the attempt is recorded in
					// private preferences before requesting with code 2001.
					if (granted || requested) {
						CameraPhotoUtils.openAppSettings(activity);
					} else {
						activity.getSharedPreferences("mm-permission-management-attempts-v1", 0).edit().putBoolean("camera", true).apply();
						try {
							PermissionRequester.requestPermissions(activity, new String[]{"android.permission.CAMERA"}, 2001);
						} catch (RuntimeException e) {
							CameraPhotoUtils.openAppSettings(activity);
						}
					}
				}
			}
			break;
		}
	}
	public final int action;
	public final MainActivity activity;

	public MainActivityAction(MainActivity activity, int action) {
		this.action = action;
		this.activity = activity;
	}
}
