package app.camera;

/**
 * A camera model as the settings sheet, the sample dialog and the camera tasks read it: its
 * recipe options (filters, also read as entries), its aspect ratios (also read as options), the
 * device camera it opens, its scene tag and its sample variants.
 */
public final class CameraMode {
    public final String id;
    public final String name;
    public final String sensorId;
    public final String tagKey;
    public final CameraOption[] filters;
    public final CameraOption[] entries;
    public final String[] ratios;
    public final String[] options;
    public final String[] variants;

    public CameraMode(CameraModel model, String[] variants) {
        this.id = model.id;
        this.name = model.name;
        this.sensorId = model.cameraId;
        this.tagKey = model.tagKey;
        this.filters = model.options;
        this.entries = model.options;
        this.ratios = model.aspectValues;
        this.options = model.aspectValues;
        this.variants = variants;
    }
}
