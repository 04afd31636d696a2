package app.camera;

import com.mm.camera.OrderedStillsWorkflowActivity;


import java.util.List;

/**
 * A row button of the ordered-stills list: action 0 moves the photo one place earlier, 1 one place
 * later, 2 removes it from the staged stills.
 */
public final class PhotoAdjustTask implements Runnable {
    public final StillsWorkflowView view;
    public final int row;
    public final int action;

    public PhotoAdjustTask(StillsWorkflowView view, int row, int action) {
        this.view = view;
        this.row = row;
        this.action = action;
    }

    @Override
    public final void run() {
        if (action == 0) {
            view.moveItem(row, -1);
            return;
        }
        if (action == 1) {
            view.moveItem(row, 1);
            return;
        }
        OrderedStillsWorkflowActivity activity = view.activity;
        if (activity == null || activity.workflow == null) return;
        OrderedStillsExporter2 controller = activity.workflow;
        int index = view.pageIndex * StillsWorkflowView.ROWS_PER_PAGE + row;
        List list = controller.stagingStore.snapshot();
        if (index < 0 || index >= list.size()) return;
        // As with a move, a failure of the removal, the event or the refresh is reported once.
        try {
            controller.stagingStore.remove(((FileBundle) list.get(index)).name);
            OrderedStillsExporter2.checkResult(controller.dispatchEvent(new I1.t_2(), "remove_requested"),
                    "Unable to remove");
            controller.notifyStateChanged();
        } catch (Exception e) {
            controller.reportFailure("remove_failed");
        }
    }
}
