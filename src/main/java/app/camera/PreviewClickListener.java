package app.camera;

import android.view.View;

/**
 * The trial preview's buttons: kind 0 (close) discards the preview, kind 1 (finish) ends it;
 * both slide the dialog out first.
 */
public final class PreviewClickListener implements View.OnClickListener {
    public final TrialPreviewDialog dialog;
    public final int kind;

    public PreviewClickListener(TrialPreviewDialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public final void onClick(View view) {
        dialog.dismissAnimated(kind == 0);
    }
}
