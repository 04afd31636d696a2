package app.camera;

import app.camera.core.WorkflowHolder;

import com.mm.camera.R;
import com.mm.camera.SettingsActivity;

/**
 * A settings action run through the settings holder: mode 0 is the root page's back button, which
 * closes the settings screen; mode 1 is the creator page's config row, which shows what the
 * creator configuration holds.
 */
public final class WorkflowAction implements Runnable {
    public final WorkflowHolder holder;
    public final int mode;

    public WorkflowAction(WorkflowHolder holder, int mode) {
        this.holder = holder;
        this.mode = mode;
    }

    @Override
    public final void run() {
        SettingsActivity activity = (SettingsActivity) holder.context;
        if (mode == 0) {
            activity.finish();
            return;
        }
        NavigationStackView view = activity.navigationView;
        if (view != null) {
            view.showMessage(activity.getString(R.string.creator_config_title), activity.getString(R.string.creator_config_description));
        }
    }
}
