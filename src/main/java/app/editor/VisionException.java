package app.editor;

/** A vision model or runtime refused to run; code is the stable reason, such as VISION_ABI_NOT_ADMITTED. */
public final class VisionException extends RuntimeException {
    public final String code;

    public VisionException(String code, String message) {
        super(message);
        this.code = code;
    }
}
