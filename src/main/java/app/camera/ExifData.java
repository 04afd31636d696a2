package app.camera;

/** EXIF values read from a capture, copied into its metadata. */
public final class ExifData {
    public final String make;
    public final String model;
    public final long timestamp;

    public ExifData(String make, String model, long timestamp) {
        this.make = make;
        this.model = model;
        this.timestamp = timestamp;
    }
}
