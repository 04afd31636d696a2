package app.listeners;

import android.app.Activity;
import android.view.View;

import app.camera.CameraOption;
import app.camera.CameraSampleDialog;
import app.camera.RenderHost;
import app.camera.SubmissionGuideDialog;
import app.camera.UiContract;

/**
 * Click actions of the camera sample sheet, chosen by kind: 4 retries the sample load (target is
 * the sheet's UiContract, whose delegate is the CameraSampleDialog), 5 opens the submission guide
 * for the sheet's community (target is the RenderHost).
 */
public final class ClickActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 4: {
                // The retry text is only clickable in the failed state; a new load replaces the old.
                CameraSampleDialog dialog = (CameraSampleDialog) ((UiContract) target).delegate;
                dialog.startLoad(true);
                return;
            }
            case 5: {
                RenderHost host = (RenderHost) target;
                CameraOption[] options = host.profileOptions;
                // The selected profile is named beside the camera only when there is a choice.
                String subtitle = options.length > 1
                        ? options[Math.max(0, Math.min(options.length - 1, host.selectedProfile))].title
                        : null;
                new SubmissionGuideDialog((Activity) host.getContext(), host.title, subtitle, host.catalog).show();
                return;
            }
            default:
                return;
        }
    }
}
