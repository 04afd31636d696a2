/*
 * Constant sets of mode identifiers, one for video modes and one for camera modes.
 */
package app.camera;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class SceneModeSets {
    /**
     * LinkedHashSet keeps the listed order for iteration, and the unmodifiable wrapper makes add
     * or remove throw UnsupportedOperationException.
     */
    public static final Set videoModes = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("mm_video_cinem", "mm_video_cinecraft", "mm_video_grmotion", "mm_video_filmnature", "mm_video_instant_motion")));
    public static final Set cameraModes = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList("mm_camera_mhalf", "mm_camera_mosaic", "mm_camera_m3d", "mm_camera_g_half", "mm_camera_mslide", "mm_camera_135wide", "mm_camera_halo35", "mm_camera_m67", "mm_camera_c35", "mm_camera_portrait_light")));
}
