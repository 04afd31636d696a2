package app.camera;

import android.content.Context;

/**
 * Runnable posted back to the UI thread. Actions 0 to 2 clear the busy state and show one message
 * pair. Action 3 requests the dialog and then shows the message. Any other value only requests the
 * dialog.
 */
public final class ActionRunnable implements Runnable {
    // Selects which of the merged actions run() performs.
    public final int action;
    public final NavigationStackView navigationView;
    public final StorageSettingsView callback;

    public ActionRunnable(NavigationStackView navigationView, StorageSettingsView callback, int action) {
        this.action = action;
        this.navigationView = navigationView;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Cases 0, 1 and 2 are identical. LoadTask posts 0 and 1 when its reads fail.
        switch (this.action) {
            case 0:
                NavigationStackView view = this.navigationView;
                this.callback.setBusy(false);
                Context context = view.context;
                view.showMessage(context.getString(2131690808), context.getString(2131690853));
                return;
            case 1:
                view = this.navigationView;
                this.callback.setBusy(false);
                context = view.context;
                view.showMessage(context.getString(2131690808), context.getString(2131690853));
                return;
            case 2:
                view = this.navigationView;
                this.callback.setBusy(false);
                context = view.context;
                view.showMessage(context.getString(2131690808), context.getString(2131690853));
                return;
            case 3:
                // Unlike 0 to 2, this case leaves the busy state untouched and issues the dialog
                // request before the message.
                StorageSettingsView storageView = this.callback;
                NavigationStackView view2 = this.navigationView;
                view2.showDialogWhenReady(storageView);
                Context context2 = view2.context;
                view2.showMessage(context2.getString(2131690808), context2.getString(2131690853));
                return;
            default:
                this.navigationView.showDialogWhenReady(this.callback);
                return;
        }
    }
}
