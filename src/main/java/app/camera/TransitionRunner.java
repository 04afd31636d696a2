/*
 * Runs one of two SettingsSheet animations by kind: kind 0 calls animateDismiss, and any other
 * kind slides contentView back to zero translationY over 320 ms with the shared slide
 * interpolator.
 */
package app.camera;

public final class TransitionRunner implements Runnable {
    public final int kind;
    public final SettingsSheet owner;

    public TransitionRunner(SettingsSheet sheet, int kind) {
        this.kind = kind;
        this.owner = sheet;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                owner.animateDismiss();
                return;
            default:
                owner.contentView.animate()
                        .translationY(0f)
                        .setDuration(320L)
                        .setInterpolator(SettingsSheet.slideInterpolator)
                        .start();
                return;
        }
    }
}
