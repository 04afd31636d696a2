/*
 * Shows a SettingsSheetView as a bottom sheet that slides up when shown and slides down before
 * closing. The overridden dismiss only starts the exit animation, and its end listener receives
 * this dialog and an optional deferred action. The plain Dialog dismissal is reached through
 * dismissNow or cancelAndDismiss. isDismissing blocks a second exit: once it is set, later
 * animated dismissals do nothing.
 */
package app.camera;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;

import com.mm.camera.CameraPickerActivity;

import java.util.Objects;

public final class RawPickerDialog extends Dialog {
    /**
     * Shared by the entry and exit slides; these control points give a fast start and a long,
     * gentle finish.
     */
    public static final PathInterpolator INTERPOLATOR =
            new PathInterpolator(0.32f, 0.72f, 0.0f, 1.0f);
    public final String key;
    public final PromptState promptState;
    public final CameraModel recipe;
    public final CameraPickerTask pickerTask;
    public final boolean showHeader;
    public final CameraPickerActivity activity;
    public final RecipeOptions recipeOptions;
    public final CameraFeatures callback;
    public final TripleList optionLists;
    public SettingsSheetView content;
    public boolean isDismissing;

    public RawPickerDialog(
            CameraPickerActivity activity,
            CameraModel recipe,
            String key,
            TripleList settings,
            boolean showHeader,
            CameraFeatures callback,
            RecipeOptions options,
            PromptState promptState,
            CameraPickerTask pickerTask
    ) {
        super(activity);
        this.activity = activity;
        this.recipe = recipe;
        this.key = key;
        optionLists = settings;
        this.showHeader = showHeader;
        this.callback = callback;
        recipeOptions = options;
        this.promptState = promptState;
        this.pickerTask = pickerTask;
    }

    /**
     * Static path to Dialog.dismiss that skips the animated override, which returns early once
     * isDismissing is set.
     */
    public static void dismissNow(RawPickerDialog dialog) {
        dialog.superDismiss();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, because Android only accepts window features before content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        content = new SettingsSheetView(
                activity,
                recipe,
                key,
                optionLists,
                showHeader,
                callback,
                recipeOptions,
                promptState,
                new FadeRunnable(this, 0)
        );
        setContentView(content);
        // Touches on the dimmed area outside the sheet do not close it.
        setCanceledOnTouchOutside(false);
        setOnKeyListener((dialog, keyCode, event) -> {
            // Only the Back key release is consumed and routed to the animated dismiss; the press
            // is left to the default handling.
            if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            dismiss();
            return true;
        });
    }

    @Override
    public final void show() {
        Window window = getWindow();
        if (window != null) {
            // Applied before super.show, while the window is not yet visible.
            CameraPhotoUtils.applyImmersiveWindow(window, false);
        }
        super.show();
        Window dialogWindow = getWindow();
        if (dialogWindow == null) {
            return;
        }
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams params = dialogWindow.getAttributes();
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // The sheet height is the display height minus 12 dp, at least 1 px; for 2400 px at
        // density 3 that is 2400 - 36 = 2364.
        params.height = Math.max(
                1,
                activity.getResources().getDisplayMetrics().heightPixels
                        - Math.round(12.0f * activity.getResources().getDisplayMetrics().density)
        );
        params.dimAmount = 0.52f;
        dialogWindow.setAttributes(params);
        SettingsSheetView sheet = content;
        // content is created in onCreate, which super.show runs on the first show, so it is set by
        // this point.
        Objects.requireNonNull(sheet);
        CameraPhotoUtils.setupEdgeToEdge(
                dialogWindow,
                new app.input.CallbackDispatcher(12, sheet),
                false
        );
        // Starting one full sheet height down places the sheet just off-screen; the slide is
        // posted so that it begins after layout.
        content.setTranslationY(params.height);
        content.post(() -> {
            content.animate()
                    .translationY(0.0f)
                    .setDuration(420L)
                    .setInterpolator(INTERPOLATOR)
                    .start();
        });
    }

    @Override
    public final void dismiss() {
        dismissAnimated(null);
    }

    public final void dismissAnimated(CameraPickerTask deferredAction) {
        // Returns early when an exit is already running, when onCreate has not run yet, or when
        // the dialog is hidden.
        if (isDismissing || content == null || !isShowing()) {
            return;
        }
        isDismissing = true;
        content.resetGesture();
        // Any running entry slide is cancelled first so the exit starts from the current position;
        // the target is at least 1 px in case the height is still zero.
        content.animate().cancel();
        content.animate()
                .translationY(Math.max(content.getHeight(), 1))
                .setDuration(320L)
                .setInterpolator(INTERPOLATOR)
                .setListener(new imageStudioButton.AnimatorEndListener(6, this, deferredAction))
                .start();
    }

    public final void cancelAndDismiss() {
        // Closes at once with no animation; setting isDismissing first makes any later
        // dismissAnimated call return early.
        isDismissing = true;
        if (content != null) {
            content.animate().cancel();
            content.resetGesture();
        }
        if (isShowing()) {
            super.dismiss();
        }
    }

    private void superDismiss() {
        super.dismiss();
    }
}
