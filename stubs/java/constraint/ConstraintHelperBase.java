// ConstraintLayout's ConstraintHelper under the name that constraint.VisibilityElevationHelper extends: a thin
// class handing on to the served androidx.constraintlayout 2.1.4. The helper reads its XML attributes in
// readAttributes (ConstraintHelper's init) and applies its layout features in updateLayoutState
// (ConstraintHelper's applyLayoutFeatures); the ids that it references are ConstraintHelper's mIds and mCount.
package constraint;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class ConstraintHelperBase extends ConstraintHelper {

    public ConstraintHelperBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void init(AttributeSet attrs) {
        readAttributes(attrs);
    }

    public void readAttributes(AttributeSet attrs) {
        super.init(attrs);
    }

    public void updateLayoutState(ConstraintLayout container) {
        applyLayoutFeatures(container);
    }
}
