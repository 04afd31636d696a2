// Stand-in under the name the code uses for androidx.customview.view.AbsSavedState (customview 1.1.0, served):
// it is that class, so a view's saved state keeps its super state.
package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

public abstract class AbsSavedState2 extends AbsSavedState {
    protected AbsSavedState2(Parcelable superState) {
        super(superState);
    }

    protected AbsSavedState2(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
