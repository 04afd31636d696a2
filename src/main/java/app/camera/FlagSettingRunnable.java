/*
 * Sets one flag on a ToggleState and then runs the wrapped action: variant 0 sets enabled, and any
 * other variant sets visible.
 */
package app.camera;

import app.camera.async.TaskRunnable;

public final class FlagSettingRunnable implements Runnable {
    public final int variant;
    public final ToggleState owner;
    public final TaskRunnable action;

    public FlagSettingRunnable(ToggleState owner, TaskRunnable action, int variant) {
        this.variant = variant;
        this.owner = owner;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.variant) {
            default: {
                this.owner.visible = true;
                this.action.run();
                return;
            }
            // Case 0 falls through to the enabled branch below, while every other variant returns
            // early after setting visible.
            case 0: 
        }
        this.owner.enabled = true;
        this.action.run();
    }
}
