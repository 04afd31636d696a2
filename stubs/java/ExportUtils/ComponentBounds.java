// constraintlayout-core's virtual layout widget (androidx.constraintlayout.core.widgets.VirtualLayout, served)
// under the name that constraint.VisibilityElevationHelper measures: a thin class handing on to it.
package ExportUtils;

import androidx.constraintlayout.core.widgets.VirtualLayout;

public class ComponentBounds extends VirtualLayout {
}
