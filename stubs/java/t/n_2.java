// Stand-in under the minified name the code uses for ConstraintLayout's ConstraintSet (constraintlayout 2.1.4,
// served): it is that class; b copies the constraints of a laid-out ConstraintLayout.
package t;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

public final class n_2 extends ConstraintSet {
    public void b(ConstraintLayout layout) {
        clone(layout);
    }
}
