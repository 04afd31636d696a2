package app.camera;

/** A change of the preview texture (available, resized, destroyed) passed to the UI thread. */
public final class TextureEvent {
    public final int kind;
    public final int width;
    public final int height;

    public TextureEvent(int kind, int width, int height) {
        this.kind = kind;
        this.width = width;
        this.height = height;
    }
}
