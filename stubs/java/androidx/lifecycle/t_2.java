// Stand-in under the minified name the code uses for androidx.lifecycle.LifecycleRegistry: hands each
// event on to a served LifecycleRegistry (lifecycle-runtime, on lifecycle-common's Lifecycle).
package androidx.lifecycle;

public final class t_2 {
    public final LifecycleRegistry registry;

    public t_2(LifecycleOwner owner) {
        // The process lifecycle is driven from activity callbacks, not bound to one thread.
        registry = LifecycleRegistry.createUnsafe(owner);
    }

    /** Handles a lifecycle event: the registry moves to the state that follows it. */
    public void d(l_2 event) {
        registry.handleLifecycleEvent(Lifecycle.Event.valueOf(event.name()));
    }
}
