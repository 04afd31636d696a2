package app.sheet;

import android.os.Parcel;
import android.os.Parcelable;

import app.input.TextInputSavedState;

/**
 * Creator of the saved states read back from a parcel: kind 0 a side sheet's state, kind 1 a text
 * input's error state.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel in, ClassLoader loader) {
        return kind == 0 ? new SideSheetState(in, loader) : new TextInputSavedState(in, loader);
    }

    @Override
    public Object createFromParcel(Parcel in) {
        return createFromParcel(in, null);
    }

    @Override
    public Object[] newArray(int size) {
        return kind == 0 ? new SideSheetState[size] : new TextInputSavedState[size];
    }
}
