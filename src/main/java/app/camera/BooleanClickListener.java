/*
 * Closes the TrialPreviewDialog it was built with through its animated dismissal, passing false
 * when constructed with 0 and true for any other value.
 */
package app.camera;

import android.view.View;

public final class BooleanClickListener implements View.OnClickListener {
    public final int enable;
    public final TrialPreviewDialog target;

    public BooleanClickListener(TrialPreviewDialog target, int enable) {
        this.enable = enable;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        // Only 0 maps to false; every other value, negatives included, maps to true.
        switch (enable) {
            case 0:
                target.dismissAnimated(false);
                break;
            default:
                target.dismissAnimated(true);
                break;
        }
    }
}
