package app.camera;

/** A border (frame) the user picked for the next captures. */
public final class FrameChoice {
    public final String border;

    public FrameChoice(String border) {
        this.border = border;
    }
}
