package androidx.fragment.app;

/**
 * A routed editor selection (a quick-action route or a saved tool state): b is the panel height
 * the route was made for, c the module, d the section, e the routed tool or parameter and f the
 * selected parameter.
 */
public final class h_2 {
    public final int b;
    public final Object c;
    public final Object d;
    public final Object e;
    public final Object f;

    public h_2(int b, Object c, Object d, Object e, Object f) {
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
