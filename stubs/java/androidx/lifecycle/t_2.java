// Stand-in under the minified name the code uses for androidx.lifecycle.LifecycleRegistry
// (lifecycle-common, which holds its supertype Lifecycle, is not served): keeps the state that the
// last dispatched event leads to.
package androidx.lifecycle;

public final class t_2 {
    /** 0 destroyed, 1 initialized, 2 created, 3 started, 4 resumed. */
    public int state = 1;

    /** Handles a lifecycle event: moves to the state that follows it. */
    public void d(l_2 event) {
        switch (event) {
            case ON_CREATE: case ON_STOP: state = 2; break;
            case ON_START: case ON_PAUSE: state = 3; break;
            case ON_RESUME: state = 4; break;
            case ON_DESTROY: state = 0; break;
            default: throw new IllegalArgumentException("ON_ANY is not dispatched");
        }
    }
}
