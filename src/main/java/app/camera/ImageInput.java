package app.camera;

/** A picture handed to the vision models: an id for the request, its MIME type and its size. */
public final class ImageInput {
    public final String id;
    public final String mimeType;
    public final int width;
    public final int height;

    public ImageInput(String id, String mimeType, int width, int height) {
        this.id = id;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
    }
}
