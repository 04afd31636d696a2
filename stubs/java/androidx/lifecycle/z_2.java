// Stand-in under the minified name the code uses for androidx.lifecycle.ProcessLifecycleOwner
// (the served lifecycle-process keeps these members private): the process-wide lifecycle with its started/resumed counters
// and the pause/stop flags that app.sheet.DispatchRunnable kind 7 (its delayed-pause runnable) reads.
package androidx.lifecycle;

public final class z_2 implements LifecycleOwner {
    /** Started activities. */
    public int l;
    /** Resumed activities. */
    public int m;
    /** Whether ON_PAUSE was sent for the process. */
    public boolean n = true;
    /** Whether ON_STOP was sent for the process. */
    public boolean o = true;
    /** The process lifecycle's registry; driven from activity callbacks, not bound to one thread. */
    public final LifecycleRegistry q = LifecycleRegistry.createUnsafe(this);

    @Override
    public Lifecycle getLifecycle() {
        return q;
    }
}
