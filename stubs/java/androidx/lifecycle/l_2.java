// Stand-in under the minified name the code uses for androidx.lifecycle.Lifecycle.Event; t_2 hands
// each constant on to the served Lifecycle.Event of the same name.
package androidx.lifecycle;

public enum l_2 {
    ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY
}
