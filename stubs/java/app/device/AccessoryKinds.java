// Material's CornerSize (com.google.android.material.shape, served) under the name that app.device.OffsetWrapper
// adjusts: the size of one corner of a shape within its bounds.
package app.device;

import com.google.android.material.shape.CornerSize;

public interface AccessoryKinds extends CornerSize {
}
