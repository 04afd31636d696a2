package app.camera;

/**
 * The creator settings page's rows: their action ids, the rows per section and each row's control
 * type. CreatorSettingsView checks its own row layout against these tables when it is built.
 */
public final class PreferenceRegistry {
    public static final String[] creatorSettingKeys = {
            "settings.creator.enabled", "settings.creator.histogram", "settings.creator.zebra",
            "settings.creator.waveform", "settings.creator.falseColor", "settings.creator.focusPeaking",
            "settings.creator.iso", "settings.creator.shutter", "settings.creator.whiteBalance",
            "settings.creator.manualFocus", "settings.creator.shutterAngle", "settings.creator.timecode",
            "settings.creator.audioMeter", "settings.creator.captureStyle", "settings.creator.highlightDiffusion",
            "settings.creator.config"};
    /** Master switch, live aids, pinned controls, capture style and diffusion, config. */
    public static final int[] creatorSectionCounts = {1, 5, 7, 2, 1};
    public static final CameraModel.ControlType[] creatorControlTypes = {
            CameraModel.ControlType.TOGGLE,
            CameraModel.ControlType.TOGGLE, CameraModel.ControlType.TOGGLE, CameraModel.ControlType.TOGGLE,
            CameraModel.ControlType.TOGGLE, CameraModel.ControlType.TOGGLE,
            CameraModel.ControlType.MULTI_SELECTION, CameraModel.ControlType.MULTI_SELECTION,
            CameraModel.ControlType.MULTI_SELECTION, CameraModel.ControlType.MULTI_SELECTION,
            CameraModel.ControlType.MULTI_SELECTION, CameraModel.ControlType.MULTI_SELECTION,
            CameraModel.ControlType.MULTI_SELECTION,
            CameraModel.ControlType.SINGLE_SELECTION, CameraModel.ControlType.SLIDER,
            CameraModel.ControlType.NAVIGATION};

    private PreferenceRegistry() {
    }

    public static String lookupOrThrow(int index, String what, String[] values) {
        return CameraMediaUtils.lookupOrThrow(index, what, values);
    }
}
