// Material's ShapeAppearanceModel (com.google.android.material.shape, served) under the name that the app's
// shape drawable state (app.device.ShapeConstantState) keeps: a thin class holding the served model.
package app.device;

import com.google.android.material.shape.ShapeAppearanceModel;

public class ShapeAppearance {

    public final ShapeAppearanceModel model;

    public ShapeAppearance(ShapeAppearanceModel model) {
        this.model = model;
    }
}
