/*
 * Runnable that reports a composition error for one request by updating the activity's UI state,
 * then refreshing the view and showing an error dialog.
 */
package app.camera;

import com.mm.camera.TwoInOneStudioActivity;

import app.input.BitmapRecord;

public final class CompositionUpdateTask implements Runnable {

    public final TwoInOneStudioActivity activity;
    public final long requestId;
    public final int messageResId;

    public CompositionUpdateTask(TwoInOneStudioActivity activity, long requestId, int messageResId) {
        this.activity = activity;
        this.requestId = requestId;
        this.messageResId = messageResId;
    }

    @Override
    public void run() {
        // A request that is no longer current returns without touching state or showing a dialog.
        if (!activity.isCurrentRequest(requestId)) {
            return;
        }
        final TwoInOneStudioActivity activity = this.activity;
        BitmapRecord state = activity.uiState;
        final String message = activity.getString(messageResId);
        // Stage 9 is left as it is. Any other stage becomes stage 8, keeping the revision and
        // items, with the trimmed message, or "composition_failed" when the string is null or
        // blank.
        if (state.stage != 9) {
            state = new BitmapRecord(
                    state.revision,
                    8,
                    (message == null || message.trim().isEmpty()) ? "composition_failed" : message.trim(),
                    state.items
            );
        }
        activity.uiState = state;
        activity.pushStateToView();
        activity.showErrorDialog(messageResId);
    }
}
