/*
 * Forwards a dialog cancel to its SettingsSheet so the sheet runs its dismiss animation instead of
 * vanishing at once.
 */
package app.camera;

import android.content.DialogInterface;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final SettingsSheet owner;

    public CancelListener(SettingsSheet ownerSheet) {
        this.owner = ownerSheet;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        this.owner.animateDismiss();
    }
}
