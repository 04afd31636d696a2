// AppCompat's TintTypedArray (androidx.appcompat.widget, served) under the name that app.input.StartIconView
// reads its text field attributes through: a thin class handing on to it. attributes is the wrapped TypedArray.
package attrs;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.appcompat.widget.TintTypedArray;

public final class SliderRow {

    public final TintTypedArray tintTypedArray;
    public final TypedArray attributes;

    public SliderRow(TintTypedArray tintTypedArray) {
        this.tintTypedArray = tintTypedArray;
        this.attributes = tintTypedArray.getWrappedTypeArray();
    }

    public Drawable getDrawable(int index) {
        return tintTypedArray.getDrawable(index);
    }

    public ColorStateList getColorStateList(int index) {
        return tintTypedArray.getColorStateList(index);
    }
}
