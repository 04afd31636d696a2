package app.camera;

import app.camera.state.CaptureProfile;

/**
 * Billing controller work queued on its scheduler. Kind 7 stores a created order as the pending
 * order of the plan and channel, so a later start resumes polling it.
 */
public final class OrderTask implements Runnable {
    public final int kind;
    public final BillingController controller;
    public final CaptureProfile profile;
    public final String plan;
    public final String channel;

    public OrderTask(BillingController controller, CaptureProfile profile, String plan, String channel, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.profile = profile;
        this.plan = plan;
        this.channel = channel;
    }

    @Override
    public final void run() {
        if (kind == 7) {
            controller.savePendingOrder(profile, plan, channel);
        }
    }
}
