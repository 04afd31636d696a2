/*
 * Handles the permission screen's buttons by action. Action 0 finishes with RESULT_OK when camera
 * permission is already granted and otherwise requests it; action 1 finishes with RESULT_CANCELED;
 * any other action just finishes.
 */
package app.camera;

import android.view.View;

import com.mm.camera.PermissionManagementActivity;

public final class PermissionClickListener
implements View.OnClickListener {
    public final int action;
    public final PermissionManagementActivity activity;

    public PermissionClickListener(PermissionManagementActivity activity, int n) {
        this.action = n;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PermissionManagementActivity ui = this.activity;
        switch (this.action) {
            case 0: {
                int n = PermissionManagementActivity.defaultState;
                // 0 is PERMISSION_GRANTED; otherwise requestPermission(1) asks for it and the
                // screen stays open.
                if (ui.checkSelfPermission("android.permission.CAMERA") == 0) {
                    ui.setResult(-1);
                    ui.finish();
                    return;
                }
                ui.requestPermission(1);
                return;
            }
            case 1: {
                int n = PermissionManagementActivity.defaultState;
                ui.setResult(0);
                ui.finish();
                return;
            }
        }
        int n = PermissionManagementActivity.defaultState;
        // This listener sets no result before finishing.
        ui.finish();
    }
}
