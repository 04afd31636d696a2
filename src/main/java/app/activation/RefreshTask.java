package app.activation;

// Modes 0 and 1 drain the request queue; any other mode starts resolving the
// install referrer.
public final class RefreshTask implements Runnable {
    public final int mode;
    public final Telemetry owner;

    public RefreshTask(Telemetry owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        int i = this.mode;
        Telemetry owner = this.owner;
        // Modes 0 and 1 do the same thing.
        if (i != 0) {
            if (i != 1) {
                owner.startReferrerResolution();
            } else {
                owner.drainQueue(false);
            }
            return;
        }
        owner.drainQueue(false);
    }
}
