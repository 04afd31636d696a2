/*
 * Bottom-sheet dialog that hosts an ExpandablePanel for a CameraController and slides it in and
 * out. onCreate builds the panel. show styles the window as a dimmed, transparent, bottom-anchored
 * sheet sized from the screen, places the panel below by its own height and posts the slide-in.
 * dismiss is redirected to animateDismiss, which slides the panel down; the real Dialog.dismiss is
 * reachable only through superDismiss via dismissNow, and the dismissing flag stops a second
 * animation from starting.
 */
package app.camera;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;

import com.mm.camera.MainActivity;

import app.camera.task.CameraTask;
import app.input.CallbackDispatcher;

public final class SettingsSheet extends Dialog {
    /**
     * Cubic-bezier easing used for the slide-out in animateDismiss.
     */
    public static final PathInterpolator slideInterpolator = new PathInterpolator(0.32f, 0.72f, 0f, 1f);
    public final MainActivity activity;
    public final CameraController settings;
    public final int frameRate;
    public final boolean closeOnBack;
    public final CameraTask listener;
    public ExpandablePanel contentView;
    public boolean dismissing;

    public SettingsSheet(MainActivity activity, CameraController settings, int frameRate, boolean closeOnBack, CameraTask listener) {
        super(activity);
        this.activity = activity;
        this.settings = settings;
        // Example: 0 becomes 1 and 300 becomes 240.
        this.frameRate = Math.max(1, Math.min(240, frameRate));
        this.closeOnBack = closeOnBack;
        this.listener = listener;
    }

    // 动画结束后真正关闭对话框
    public static void dismissNow(SettingsSheet sheet) {
        // Needed because dismiss is overridden to animate; this is the only route to the real
        // close.
        sheet.superDismiss();
    }

    public final void animateDismiss() {
        // Ignored while already dismissing, before onCreate has built the panel, or when the
        // dialog is not showing.
        if (dismissing || contentView == null || !isShowing()) return;
        dismissing = true;
        // Stops the content's pending refresh before the panel starts moving.
        contentView.content.removeCallbacks(contentView.content.refreshTask);
        contentView.animate().cancel();
        // Moves down by the panel's height, at least 1 px, over 320 ms.
        contentView.animate().translationY(Math.max(1, contentView.getHeight())).setDuration(320).setInterpolator(slideInterpolator).setListener(new app.input.AnimatorListenerDispatcher(5, this)).start();
    }

    /**
     * Dialog.cancel calls dismiss, so outside taps and cancels also animate instead of closing at
     * once.
     */
    @Override public final void dismiss() { animateDismiss(); }

    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = new ExpandablePanel(activity, settings, frameRate, closeOnBack, new TransitionRunner(this, 0));
        setContentView(contentView);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(new CancelListener(this));
        setOnKeyListener(new DialogKeyListener(this, 5));
    }

    @Override public final void show() {
        Window windowToStyle = getWindow();
        // Immersive styling is applied before super.show so the window is styled when it first
        // appears.
        if (windowToStyle != null) CameraPhotoUtils.applyImmersiveWindow(windowToStyle, false);
        super.show();
        Window window = getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = window.getAttributes();
        float density = activity.getResources().getDisplayMetrics().density;
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        params.gravity = Gravity.BOTTOM;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The height is 62% of the screen, at least 430 dp and at most the screen minus 12 dp.
        // Example: a 2400 px screen at density 3 gives max(1290, 1488) = 1488, under the 2364 cap.
        params.height = Math.min(screenHeight - Math.round(12 * density), Math.max(Math.round(430 * density), Math.round(screenHeight * 0.62f)));
        params.dimAmount = 0.52f;
        window.setAttributes(params);
        CameraPhotoUtils.setupEdgeToEdge(window, new CallbackDispatcher(13, contentView), false);
        // Starts the panel off-screen by the sheet height; the posted runner runs after layout.
        contentView.setTranslationY(params.height);
        contentView.post(new TransitionRunner(this, 1));
    }

    private void superDismiss() {
        super.dismiss();
    }
}
