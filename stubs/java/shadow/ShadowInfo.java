// Material's ShadowRenderer (com.google.android.material.shadow, served) under the name that the app's shape
// drawable state (app.device.ShapeConstantState) keeps: a thin class handing on to it.
package shadow;

import com.google.android.material.shadow.ShadowRenderer;

public class ShadowInfo extends ShadowRenderer {
}
