package SwitchActions;

import app.camera.MigrationTarget;

/**
 * The same task group as app.sheet.PageSwitchRunnable, under the name some callers use.
 */
public final class PageSwitchRunnable extends app.sheet.PageSwitchRunnable {
    public PageSwitchRunnable(Object target, int arg, int kind) {
        super(target, arg, kind);
    }

    public PageSwitchRunnable(MigrationTarget target, int index, String message) {
        super(target, index, message);
    }
}
