package imageStudioButton;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;

import app.camera.CameraControlView;
import app.camera.CameraSampleDialog;
import app.camera.OptionSheetDialog;
import app.camera.RawPickerDialog;
import app.editor.BottomMenu;

/**
 * The end of an animation: each kind is the step its owner takes once the animation is over
 * (a slide-out closes its dialog, a stored animator is forgotten).
 */
public final class AnimatorEndListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object owner;
    public final Object value;

    public AnimatorEndListener(int kind, Object owner, Object value) {
        this.kind = kind;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        switch (kind) {
            case 4:
                // The sheet slid out: the dialog closes, then the chosen action runs.
                OptionSheetDialog.dismissImmediately((OptionSheetDialog) owner);
                if (value != null) {
                    ((Runnable) value).run();
                }
                return;
            case 5: {
                // The window dim finished: it is no longer the running one.
                CameraSampleDialog dialog = (CameraSampleDialog) owner;
                if (dialog.fadeAnimator == value) {
                    dialog.fadeAnimator = null;
                }
                return;
            }
            case 6:
                // The picker slid out: the dialog closes, then the deferred action runs.
                RawPickerDialog.dismissNow((RawPickerDialog) owner);
                if (value != null) {
                    ((Runnable) value).run();
                }
                return;
            case 7:
                // The toggle of this key finished: its animator is dropped unless a newer one replaced it.
                ((CameraControlView) owner).animators.remove(value, animation);
                return;
            case 8: {
                // The tray scroll finished or was cancelled.
                BottomMenu menu = (BottomMenu) owner;
                if (menu.scrollAnimator == (ValueAnimator) value) {
                    menu.scrollAnimator = null;
                }
                return;
            }
            case 9: {
                // The workspace's corner-radius animation finished: it is no longer the running one.
                com.mm.camera.editor.CollageEditorView workspace = (com.mm.camera.editor.CollageEditorView) owner;
                if (workspace.fadeAnimator == value) {
                    workspace.fadeAnimator = null;
                }
                return;
            }
            default:
                throw new IllegalStateException("Unknown animator end kind " + kind);
        }
    }
}
