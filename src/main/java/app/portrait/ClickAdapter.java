package app.portrait;

/**
 * A candidate found in an image (a detected face or a person square), with the crop region that
 * the landmark model reads.
 */
public final class ClickAdapter {
    public final ValidationException region;

    public ClickAdapter(ValidationException region) {
        this.region = region;
    }
}
