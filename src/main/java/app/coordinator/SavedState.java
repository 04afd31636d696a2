/*
 * Saved state that carries, along with the parent's state, a sparse map from int keys to
 * Parcelable states. writeToParcel writes a count, then the keys as an int array, then the values
 * as a Parcelable array. The Parcel constructor reads them back in that same order and pairs keys
 * and values by index.
 */
package app.coordinator;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import androidx.customview.view.AbsSavedState;

import app.parcel.ParcelCreator;

public final class SavedState extends AbsSavedState
{
    public static final Parcelable.Creator<SavedState> CREATOR = new ParcelCreator(8);
    public SparseArray sparseStates;
    
    public SavedState(final Parcel parcel, final ClassLoader classLoader) {
        super(parcel, classLoader);
        final int int1 = parcel.readInt();
        final int[] array = new int[int1];
        parcel.readIntArray(array);
        final Parcelable[] parcelableArray = parcel.readParcelableArray(classLoader);
        this.sparseStates = new SparseArray(int1);
        // Keys come back in the ascending order keyAt produced when writing, so append can add
        // each pair at the end.
        for (int i = 0; i < int1; ++i) {
            this.sparseStates.append(array[i], (Object)parcelableArray[i]);
        }
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int n) {
        super.writeToParcel(parcel, n);
        int size;
        // A null map is written with size 0, so a restored state always has a map, possibly empty.
        if (this.sparseStates != null) {
            size = this.sparseStates.size();
        }
        else {
            size = 0;
        }
        parcel.writeInt(size);
        final int[] array = new int[size];
        final Parcelable[] array2 = new Parcelable[size];
        for (int i = 0; i < size; ++i) {
            array[i] = this.sparseStates.keyAt(i);
            array2[i] = (Parcelable)this.sparseStates.valueAt(i);
        }
        parcel.writeIntArray(array);
        parcel.writeParcelableArray(array2, n);
    }

    public SavedState(final Parcelable superState) {
        super(superState);
    }
}
