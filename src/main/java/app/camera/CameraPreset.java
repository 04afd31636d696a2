package app.camera;

/** A saved camera preset: a camera model and recipe under a name the preset list shows. */
public final class CameraPreset {
    public final String id;
    public final String name;
    public final String cameraId;
    public final String recipeId;

    public CameraPreset(String id, String name, String cameraId, String recipeId) {
        this.id = id;
        this.name = name;
        this.cameraId = cameraId;
        this.recipeId = recipeId;
    }

    @Override
    public String toString() {
        return name;
    }
}
