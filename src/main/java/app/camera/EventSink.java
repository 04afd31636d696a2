/*
 * Answers named precondition checks for a stills export session. evaluateCondition maps each
 * condition string to a test on the command's selection count, the session's slide story plan, its
 * staging store or its started flag. release only checks whether the session was cancelled,
 * throwing IOException if so.
 */
package app.camera;

import java.io.IOException;
import java.util.Iterator;

public final class EventSink {
    public final OrderedStillsExporter2 session;

    public EventSink(OrderedStillsExporter2 session) {
        this.session = session;
    }

    public void release() throws IOException {
        session.checkCancelled();
    }

    /**
     * Unknown condition names return false. The two "between" checks read the count from the
     * command, the "below" checks count the staging store snapshot, and capture_pipeline_idle is
     * always true.
     */
    public boolean evaluateCondition(I1.t_2 command, String condition) {
        OrderedStillsExporter2 session = this.session;
        StagingStore stagingStore = session.stagingStore;
        switch (condition) {
            case "selection_count_between_1_and_12":
                return OrderedStillsExporter2.readSelectionCount(command) >= 1 && OrderedStillsExporter2.readSelectionCount(command) <= 12;
            case "selection_count_between_1_and_60":
                return OrderedStillsExporter2.readSelectionCount(command) >= 1 && OrderedStillsExporter2.readSelectionCount(command) <= 60;
            case "capture_pipeline_idle":
                return true;
            case "timeline_contains_state_2":
                // With no plan the condition is false; otherwise it holds as soon as any step has
                // kind 2.
                SlideStoryPlan plan = session.slideStoryPlan;
                if (plan == null) {
                    return false;
                }
                Iterator<PlanStep> iterator = plan.steps.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().kind == 2) {
                        return true;
                    }
                }
                return false;
            case "at_least_one_staged_photo":
                return !stagingStore.snapshot().isEmpty();
            case "selection_count_below_12":
                return stagingStore.snapshot().size() < 12;
            case "selection_count_below_60":
                return stagingStore.snapshot().size() < 60;
            case "no_other_export_active":
                return !session.started;
            default:
                return false;
        }
    }
}
