/*
 * Runnable for the buttons of the ordered-stills screen, branching on action. Codes 0 to 2 act on
 * the owner's activity and do nothing when it is null. Code 0 cancels any workflow and finishes
 * the activity. Code 1 records an add request and opens the document picker. Code 2 resets
 * progress state and starts a background step. Code 3 and every other code move the page back or
 * forward, then refresh enabled states, layout and drawing.
 */
package app.camera;

import com.mm.camera.OrderedStillsWorkflowActivity;

public final class StillsActionTask implements Runnable {
    public final int action;
    public final StillsWorkflowView owner;

    public StillsActionTask(StillsWorkflowView stillsWorkflowView, int value) {
        this.action = value;
        this.owner = stillsWorkflowView;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                OrderedStillsWorkflowActivity orderedStillsWorkflowActivity = this.owner.activity;
                if (orderedStillsWorkflowActivity == null) break;
                OrderedStillsExporter2 orderedStillsExporter = orderedStillsWorkflowActivity.workflow;
                if (orderedStillsExporter != null) {
                    // The workflow is cancelled before finish, and finish runs even when there is
                    // no workflow.
                    orderedStillsExporter.cancel();
                }
                orderedStillsWorkflowActivity.finish();
                break;
            }
            case 1: {
                OrderedStillsWorkflowActivity orderedStillsWorkflowActivity = this.owner.activity;
                if (orderedStillsWorkflowActivity == null) break;
                OrderedStillsExporter2 orderedStillsExporter = orderedStillsWorkflowActivity.workflow;
                if (orderedStillsExporter != null) {
                    I1.t_2 diagnosticsRecord = new I1.t_2();
                    // checkResult runs before the state notification and the picker, so the picker
                    // opens only after the add_requested event has been handled.
                    OrderedStillsExporter2.checkResult(orderedStillsExporter.dispatchEvent(diagnosticsRecord, "add_requested"), "Unable to add photos");
                    orderedStillsExporter.notifyStateChanged();
                    orderedStillsWorkflowActivity.openDocumentPicker();
                }
                break;
            }
            case 2: {
                OrderedStillsWorkflowActivity orderedStillsWorkflowActivity = this.owner.activity;
                if (orderedStillsWorkflowActivity == null) break;
                // The error, progress and status are reset before pushState, so the pushed state
                // shows this reset before the background step runs.
                orderedStillsWorkflowActivity.errorMessage = null;
                orderedStillsWorkflowActivity.progress = 0.0;
                orderedStillsWorkflowActivity.statusText = orderedStillsWorkflowActivity.getString(2131690447);
                orderedStillsWorkflowActivity.pushState();
                orderedStillsWorkflowActivity.executor.execute(new StillsWorkflowRunnable(orderedStillsWorkflowActivity, 1));
                break;
            }
            case 3: {
                StillsWorkflowView stillsWorkflowView = this.owner;
                int page = stillsWorkflowView.pageIndex - 1;
                // The page is clamped to the range 0 through pageCount(), inclusive. Example:
                // going back from page 0 gives -1, which stays at 0.
                stillsWorkflowView.pageIndex = Math.max(0, Math.min(stillsWorkflowView.pageCount(), page));
                stillsWorkflowView.refreshEnabledStates();
                stillsWorkflowView.requestLayout();
                stillsWorkflowView.invalidate();
                break;
            }
            default: {
                StillsWorkflowView stillsWorkflowView = this.owner;
                int page = stillsWorkflowView.pageIndex + 1;
                stillsWorkflowView.pageIndex = Math.max(0, Math.min(stillsWorkflowView.pageCount(), page));
                stillsWorkflowView.refreshEnabledStates();
                stillsWorkflowView.requestLayout();
                stillsWorkflowView.invalidate();
            }
        }
        return;
    }
}
