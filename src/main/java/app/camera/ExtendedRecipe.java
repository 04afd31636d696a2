/*
 * Describes a video camera model that keeps its own labels and sizes, passes everything else to
 * CameraModel, and fixes the stepKeys toolbar list.
 */
package app.camera;

public final class ExtendedRecipe extends CameraModel {
    public final String[] labels;
    public final int[] sizes;
    // The video toolbar shortcuts the model shows (ToolbarShortcut names, read by
    // CameraOverlayView.refreshPanelItems); every video model offers the whole video toolbar.
    public final String[] stepKeys = {"LOG", "STABILIZATION", "LONG_PRESS_CAPTURE", "FLASH", "IMAGE_STUDIO",
            "FLIP_CAMERA"};

    public ExtendedRecipe(String id, String name, String category, String subtitle, boolean enabled, String summary,
                          String badge, String[] categories, String[] labels, int[] sizes, String[] sizeLabels,
                          String[] aliases, String releaseDate, String startTime, String endTime,
                          CameraOption... options) {
        // The three arguments between summary and badge are always "unsupported", so callers of
        // this constructor cannot choose them.
        super(
                id,
                name,
                category,
                subtitle,
                enabled,
                summary,
                "unsupported",
                "unsupported",
                "unsupported",
                badge,
                categories,
                sizeLabels,
                aliases,
                releaseDate,
                startTime,
                endTime,
                options
        );
        // labels and sizes stay here while sizeLabels go to the superclass; nothing checks that
        // these arrays have matching lengths.
        this.labels = labels;
        this.sizes = sizes;
    }
}
