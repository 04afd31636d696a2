/*
 * Bottom-sheet dialog that hosts a FocusedEffectsView. show() sizes the window, dims the screen
 * behind it and places the sheet just below the screen before a posted task runs. dismiss and
 * cancel both go through animateDismiss, which slides the sheet down and stops its touch work. The
 * real close goes through finishDismiss. The dismissing flag is never cleared in this class, so
 * each instance closes at most once.
 */
package app.camera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.VelocityTracker;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;

import app.camera.Animations.ViewOps;
import app.input.CallbackDispatcher;

import com.mm.camera.CameraPickerActivity;

public final class CameraPickerDialog extends Dialog {
    public static final PathInterpolator settleInterpolator = new PathInterpolator(0.32f, 0.72f, 0.0f, 1.0f);
    public final CameraPickerActivity activity;
    public final CameraModel config;
    public final String selectedKey;
    public final RecipeOptions callbacks;
    public final CallbackDispatcher onDismiss;
    public boolean dismissing;
    public FocusedEffectsView sheet;

    public CameraPickerDialog(CameraPickerActivity activity, CameraModel config, String selectedKey, RecipeOptions callbacks, CallbackDispatcher onDismiss) {
        super(activity);
        this.activity = activity;
        this.config = config;
        this.selectedKey = selectedKey;
        this.callbacks = callbacks;
        this.onDismiss = onDismiss;
    }

    /**
     * Calls Dialog.dismiss directly. Calling dismiss() here would re-enter animateDismiss, which
     * returns at once once dismissing is set, so the dialog would never close.
     */
    public static void finishDismiss(CameraPickerDialog dialog) {
        dialog.superDismiss();
    }

    public final void animateDismiss() {
        // Does nothing if a dismiss has already started, if onCreate has not yet built the sheet,
        // or if the dialog is not showing.
        if (!dismissing && sheet != null && isShowing()) {
            dismissing = true;
            FocusedEffectsView current = sheet;
            // Stops fling, image loading and velocity tracking so no touch motion fights the slide-out.
            current.scroller.abortAnimation();
            current.bitmapCache.release();
            VelocityTracker tracker = current.velocityTracker;
            if (tracker != null) {
                tracker.recycle();
                current.velocityTracker = null;
            }
            sheet.animate().cancel();
            // The sheet slides by its full height, at least 1 px, over 320 ms.
            sheet.animate().translationY((float) Math.max(sheet.getHeight(), 1)).setDuration(320).setInterpolator(settleInterpolator).setListener(new ViewOps(3, this)).start();
        }
    }

    /**
     * Skips the animation but still stops the sheet's work. Setting dismissing makes later dismiss
     * or cancel calls do nothing.
     */
    public final void dismissImmediately() {
        dismissing = true;
        View sheetView = sheet;
        if (sheetView != null) {
            sheetView.animate().cancel();
            FocusedEffectsView current = sheet;
            current.scroller.abortAnimation();
            current.bitmapCache.release();
            VelocityTracker tracker = current.velocityTracker;
            if (tracker != null) {
                tracker.recycle();
                current.velocityTracker = null;
            }
        }
        if (isShowing()) super.dismiss();
    }

    @Override
    public final void cancel() {
        animateDismiss();
    }

    @Override
    public final void dismiss() {
        animateDismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Feature 1 is Window.FEATURE_NO_TITLE.
        requestWindowFeature(1);
        FocusedEffectsView sheetView = new FocusedEffectsView(activity, config, selectedKey, callbacks, new PickerTask(this, 0), new PickerTask(this, 1));
        sheet = sheetView;
        setContentView(sheetView);
        // A tap outside calls cancel, which goes through the animated path.
        setCanceledOnTouchOutside(true);
        setOnKeyListener(new DialogKeyListener(this, 0));
    }

    @Override
    public final void show() {
        Window consentWindow = getWindow();
        if (consentWindow != null) CameraPhotoUtils.applyImmersiveWindow(consentWindow, false);
        super.show();
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(0));
        // Flag 2 is FLAG_DIM_BEHIND, which works with the dimAmount set below.
        window.addFlags(2);
        WindowManager.LayoutParams params = window.getAttributes();
        params.gravity = android.view.Gravity.BOTTOM;
        params.width = -1;
        Context context = activity;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        int min = Math.round(420.0f * context.getResources().getDisplayMetrics().density);
        // The height is 52% of the screen, clamped between 420dp and 680dp. Example at density 3:
        // a 2400 px screen gives 1248, which is raised to the 1260 minimum; a 2800 px screen gives
        // 1456.
        int height = Math.min(Math.round(680.0f * context.getResources().getDisplayMetrics().density), Math.max(min, Math.round(screenHeight * 0.52f)));
        params.height = height;
        params.dimAmount = 0.52f;
        window.setAttributes(params);
        CameraPhotoUtils.setupEdgeToEdge(window, new DialogHeightAdjuster(this, window, screenHeight, height, 0), false);
        // The sheet starts fully below its window, and the posted task runs only after the view is
        // laid out.
        sheet.setTranslationY((float) height);
        sheet.post(new PickerTask(this, 2));
    }

    private void superDismiss() {
        super.dismiss();
    }
}
