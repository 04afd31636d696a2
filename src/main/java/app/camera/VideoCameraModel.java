package app.camera;

/** A camera model of the video mode. */
public final class VideoCameraModel extends CameraModel {
    public VideoCameraModel(String id, String name) {
        super(id, name, "standard", "0", false, null, new String[] {"16:9"}, "16:9", new CameraOption[0]);
    }
}
