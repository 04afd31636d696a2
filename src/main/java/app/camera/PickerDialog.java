/*
 * A full-screen dialog that hosts a SceneTagSheetView. onCreate builds the sheet from the picker
 * state, and show makes the window transparent, dimmed, full size and edge-to-edge before posting
 * a runnable to the sheet. Every dismiss goes through animatedDismiss, which slides the sheet down
 * by its own height before finishing. releaseAndDismiss and forceDismiss share one teardown: mark
 * the sheet destroyed, cancel its animator, recycle its velocity tracker, shut down its executor
 * and clear pending loads.
 */
package app.camera;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;


public final class PickerDialog extends Dialog {
	/**
	 * A cubic curve with control points (0.32, 0.72) and (0, 1), which rises steeply and then
	 * eases out.
	 */
	public static final PathInterpolator SHEET_INTERPOLATOR = new PathInterpolator(0.32f, 0.72f, 0.0f, 1.0f);

	public final Activity ownerActivity;
	public final FilterPresetSelector state;
	public SceneTagSheetView sheetView;
	/**
	 * Set once dismissal starts and never cleared in this class, so after that point
	 * animatedDismiss ignores further calls.
	 */
	public boolean dismissing;
	public final CameraPickerTask callbacks;

	public PickerDialog(Activity activity, FilterPresetSelector state, CameraPickerTask callbacks) {
		super(activity);
		// The state is required because onCreate builds the sheet view from it.
		if (state == null) {
			throw new IllegalArgumentException("Picker state is required");
		}
		this.ownerActivity = activity;
		this.state = state;
		this.callbacks = callbacks;
	}

	@Override
	public final void dismiss() {
		// Callers of dismiss() get the slide-out animation rather than the window closing at once.
		animatedDismiss();
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MediaExporter host = new MediaExporter(this);
		sheetView = new SceneTagSheetView(ownerActivity, state, host);
		setContentView(sheetView);
		setCanceledOnTouchOutside(false);
		setOnKeyListener(new DialogKeyListener(this, 1));
	}

	@Override
	public final void show() {
		Window window = getWindow();
		if (window != null) {
			// Immersive flags are applied before super.show(), so the window already has them when
			// it first appears.
			CameraPhotoUtils.applyImmersiveWindow(window, false);
		}
		super.show();
		Window targetWindow = getWindow();
		if (targetWindow == null) {
			return;
		}
		// A transparent background leaves only the sheet view visible, and the dim of 0.58 darkens
		// the activity behind it.
		targetWindow.setBackgroundDrawable(new ColorDrawable(0));
		targetWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams attrs = targetWindow.getAttributes();
		attrs.width = ViewGroup.LayoutParams.MATCH_PARENT;
		attrs.height = ViewGroup.LayoutParams.MATCH_PARENT;
		attrs.dimAmount = 0.58f;
		targetWindow.setAttributes(attrs);
		targetWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		CameraPhotoUtils.setupEdgeToEdge(targetWindow, new app.input.CallbackDispatcher(8, sheetView), false);
		// Posting queues the runnable on the view's message loop, so it runs after show() has
		// returned.
		sheetView.post(new app.sheet.DispatchRunnable(12, sheetView));
	}

	public final void animatedDismiss() {
		if (dismissing) {
			return;
		}
		dismissing = true;
		// The animation runs only when a sheet exists and the dialog is showing. Moving the sheet
		// by its height puts it fully below its own bottom edge, and otherwise the teardown runs
		// at once.
		if (sheetView != null && isShowing()) {
			sheetView.animateTranslation(sheetView.getHeight(), new app.sheet.DispatchRunnable(13, this));
			return;
		}
		releaseAndDismiss();
	}

	public final void forceDismiss() {
		// Setting the flag first makes a later dismiss() return early instead of starting an
		// animation on a torn-down sheet.
		dismissing = true;
		if (sheetView != null) {
			sheetView.destroyed = true;
			if (sheetView.translationAnimator != null) {
				sheetView.translationAnimator.cancel();
			}
			if (sheetView.velocityTracker != null) {
				sheetView.velocityTracker.recycle();
				sheetView.velocityTracker = null;
			}
			sheetView.executor.shutdownNow();
			sheetView.pendingLoads.clear();
		}
		if (isShowing()) {
			super.dismiss();
		}
	}

	public final void releaseAndDismiss() {
		if (sheetView != null) {
			sheetView.destroyed = true;
			if (sheetView.translationAnimator != null) {
				sheetView.translationAnimator.cancel();
			}
			if (sheetView.velocityTracker != null) {
				sheetView.velocityTracker.recycle();
				sheetView.velocityTracker = null;
			}
			sheetView.executor.shutdownNow();
			sheetView.pendingLoads.clear();
		}
		// Checking isShowing avoids calling super.dismiss on a dialog whose window is already
		// gone.
		if (isShowing()) {
			super.dismiss();
		}
	}
}
