/*
 * Rebuilds the saved states of the gradient slider and the coordinator from a parcel, with kind
 * choosing which type is read and which array type is allocated. The one-argument createFromParcel
 * passes on a null class loader, and any kind other than 6 or 8 throws IllegalStateException.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.coordinator.SavedState;
import app.editor.GradientSliderSavedState;

/**
 * Parcel creator of the saved states, by kind: 6 is the gradient slider's state, 8 the
 * coordinator's SavedState.
 */
public final class ParcelCreator implements Parcelable.ClassLoaderCreator {
    public final int kind;

    public ParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source, ClassLoader loader) {
        if (kind == 6) {
            // Read in the order GradientSliderSavedState.writeToParcel wrote: selection, offset, tag.
            GradientSliderSavedState state = new GradientSliderSavedState(source);
            state.selection = source.readInt();
            state.offset = source.readInt();
            state.tag = source.readString();
            return state;
        }
        if (kind == 8) {
            // The loader is handed to SavedState as given, so it is null when the one-argument
            // form was called.
            return new SavedState(source, loader);
        }
        throw new IllegalStateException("Unknown saved state kind " + kind);
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return createFromParcel(source, null);
    }

    @Override
    public Object[] newArray(int size) {
        // Each kind allocates arrays of the same type that createFromParcel returns for it.
        if (kind == 6) {
            return new GradientSliderSavedState[size];
        }
        if (kind == 8) {
            return new SavedState[size];
        }
        throw new IllegalStateException("Unknown saved state kind " + kind);
    }
}
