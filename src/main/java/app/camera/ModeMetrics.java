package app.camera;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The video stabilization levels the open camera can run (ToolbarActions.setStabilizationLevel):
 * 0 off always; 1 standard when the camera has electronic stabilization (video stabilization mode
 * ON), 2 enhanced when it has preview stabilization, 3 auto when it has either of those or
 * optical stabilization. Without camera information only off is supported.
 */
public final class ModeMetrics {
    public final Set<Integer> supportedLevels;

    public ModeMetrics(CameraInfo info) {
        LinkedHashSet<Integer> levels = new LinkedHashSet<>();
        levels.add(0);
        if (info != null) {
            // CONTROL_VIDEO_STABILIZATION_MODE_ON is 1, PREVIEW_STABILIZATION is 2;
            // LENS_OPTICAL_STABILIZATION_MODE_ON is 1.
            boolean standard = CameraInfo.contains(info.videoStabilizationModes, 1);
            boolean enhanced = CameraInfo.contains(info.videoStabilizationModes, 2);
            boolean optical = CameraInfo.contains(info.oisModes, 1);
            if (standard) levels.add(1);
            if (enhanced) levels.add(2);
            if (standard || enhanced || optical) levels.add(3);
        }
        supportedLevels = Collections.unmodifiableSet(levels);
    }
}
