/*
 * Runs a deferred step for the activity, but only if the activity still shows the same photo count
 * and holds the same recipe token as when the task was created. It then either records the token
 * as the last capture name, hands the pending label, index and value to applyPending, or clears
 * the recipe id.
 */
package app.camera;

import com.mm.camera.MainActivity;

public final class ApplyPendingStateTask
implements Runnable {
    public final MainActivity activity;
    public final String label;
    public final int index;
    public final double value;
    public final String token;
    public final int mode;
    public final boolean commit;
    public final boolean apply;

    public ApplyPendingStateTask(MainActivity activity, String label, int index, double value, String token, int mode, boolean commit, boolean apply) {
        this.activity = activity;
        this.label = label;
        this.index = index;
        this.value = value;
        this.token = token;
        this.mode = mode;
        this.commit = commit;
        this.apply = apply;
    }

    @Override
    public final void run() {
        MainActivity ui = this.activity;
        String label = this.label;
        int index = this.index;
        double value = this.value;
        String token = this.token;
        int mode = this.mode;
        boolean commit = this.commit;
        boolean apply = this.apply;
        // Stale tasks do nothing: a changed photo count, a different recipe id, or a recipe id
        // already cleared to null all make the check fail.
        if (mode != ui.photoCount || !token.equals(ui.recipeId)) {
            return;
        }
        // commit is tested before apply, so a task with both flags set only commits.
        if (commit) {
            ui.lastCaptureName = token;
            ui.recipeId = null;
        } else if (apply) {
            ui.applyPending(label, index, value, token, mode);
        } else {
            ui.recipeId = null;
        }
    }
}
