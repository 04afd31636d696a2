// Stand-in under the minified name the code uses for ConstraintLayout's styleable ids (constraintlayout 2.1.4):
// h is the State styleable (android:id, constraints).
package t;

public final class q_2 {
    public static final int[] h = androidx.constraintlayout.widget.R.styleable.State;

    private q_2() {
    }
}
