/*
 * Runs one dialog step: action 0 dismisses the dialog with its pickerTask, and any other action
 * slides the content back to translationY 0 over 320 ms.
 */
package app.camera;

public final class FadeRunnable implements Runnable {

    public final int action;
    public final RawPickerDialog target;

    public FadeRunnable(RawPickerDialog target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0 -> target.dismissAnimated(target.pickerTask);
            default -> target.content.animate().translationY(0f).setDuration(320).setInterpolator(RawPickerDialog.INTERPOLATOR).start();
        }
    }
}
