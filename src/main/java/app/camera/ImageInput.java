package app.camera;

/** A picture handed to the vision models: an id for the request, its content digest (SHA-256 hex) and its size. */
public final class ImageInput {
    public final String id;
    public final String digest;
    public final int width;
    public final int height;

    public ImageInput(String id, String digest, int width, int height) {
        this.id = id;
        this.digest = digest;
        this.width = width;
        this.height = height;
    }
}
