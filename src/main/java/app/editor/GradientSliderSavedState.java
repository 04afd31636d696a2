package app.editor;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.parcel.ParcelCreator;

/**
 * Saves a gradient slider's selection, offset and tag across view state restoration.
 */
public final class GradientSliderSavedState extends View.BaseSavedState {
   public int selection;
   public String tag;
   public int offset;
   public static final Parcelable.Creator<GradientSliderSavedState> CREATOR = new ParcelCreator(6);

   @Override
   public final void writeToParcel(Parcel parcel, int flags) {
      super.writeToParcel(parcel, flags);
      // Fields are written in the order selection, offset, tag. The code that reads them back must
      // use the same order.
      parcel.writeInt(this.selection);
      parcel.writeInt(this.offset);
      parcel.writeString(this.tag);
   }

   public GradientSliderSavedState(Parcel parcel) {
      super(parcel);
   }

   public GradientSliderSavedState(Parcelable superState) {
      super(superState);
   }
}
