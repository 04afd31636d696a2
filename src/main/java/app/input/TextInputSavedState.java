/*
 * Saves a text input layout's error text and whether that error was shown, on top of the parent's
 * saved state, writing the error and then a 0 or 1 flag after the superclass's data.
 */
package app.input;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.customview.view.AbsSavedState;

import app.sheet.SavedStateCreator;

public final class TextInputSavedState extends AbsSavedState {
    public static final Parcelable.Creator<TextInputSavedState> CREATOR = new SavedStateCreator(1);
    public CharSequence error;
    public boolean errorShown;

    public TextInputSavedState(Parcel parcel, ClassLoader classLoader) {
        super(parcel, classLoader);
        // Fields are read in the order writeToParcel writes them, error first and then the flag;
        // changing one order without the other misreads the parcel.
        this.error = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
        this.errorShown = parcel.readInt() == 1;
    }

    @Override
    public final String toString() {
        return "TextInputLayout.SavedState{" + Integer.toHexString(System.identityHashCode(this)) + " error=" + ((Object) this.error) + "}";
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        TextUtils.writeToParcel(this.error, parcel, flags);
        parcel.writeInt(this.errorShown ? 1 : 0);
    }

    public TextInputSavedState(Parcelable parcelable) {
        // Leaves error null and errorShown false until the caller fills them.
        super(parcelable);
    }
}
