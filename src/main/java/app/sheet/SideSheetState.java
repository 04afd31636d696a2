/*
 * Saves a side sheet's state int with the superclass saved state, writing it after the superclass
 * data and reading it back in the same order.
 */
package app.sheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetState extends androidx.customview.view.AbsSavedState {
  public static final Parcelable.Creator<SideSheetState> CREATOR = new SavedStateCreator(0);

  public final int state;

  public SideSheetState(Parcel p, ClassLoader c) {
    super(p, c);
    this.state = p.readInt();
  }

  @Override
  public final void writeToParcel(Parcel out, int flags) {
    super.writeToParcel(out, flags);
    out.writeInt(this.state);
  }

  /**
   * Built from a live behavior, starting from EMPTY_STATE with no parent state.
   */
  public SideSheetState(SideSheetBehavior behavior) {
    super(AbsSavedState.EMPTY_STATE);
    this.state = behavior.getState();
  }
}
