/*
 * Adapts a Runnable to a view click listener, where the action code only decides whether the
 * view's state is checked first. Codes 9, 12 and 16, and every code outside 0 to 16, run the
 * command only when the view is enabled and the command is non-null. The remaining codes run it
 * unconditionally, so a null command there throws a NullPointerException.
 */
package app.camera;

import android.view.View;

public final class ClickAction implements View.OnClickListener {
    public final int action;
    public final Runnable command;

    public ClickAction(Runnable runnable, int action) {
        this.action = action;
        this.command = runnable;
    }

    @Override
    public final void onClick(View view) {
        Runnable runnable = this.command;
        switch (this.action) {
            case 0:
                runnable.run();
                return;
            case 1:
                runnable.run();
                return;
            case 2:
                runnable.run();
                return;
            case 3:
                runnable.run();
                return;
            case 4:
                runnable.run();
                return;
            case 5:
                runnable.run();
                return;
            case 6:
                runnable.run();
                return;
            case 7:
                runnable.run();
                return;
            case 8:
                runnable.run();
                return;
            case 9:
                // A disabled view turns the click into a no-op instead of running the command.
                if (view.isEnabled() && runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 10:
                runnable.run();
                return;
            case 11:
                runnable.run();
                return;
            case 12:
                if (view.isEnabled() && runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 13:
                runnable.run();
                return;
            case 14:
                runnable.run();
                return;
            case 15:
                runnable.run();
                return;
            case 16:
                if (view.isEnabled() && runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            default:
                if (view.isEnabled() && runnable != null) {
                    runnable.run();
                    return;
                }
                return;
        }
    }
}
