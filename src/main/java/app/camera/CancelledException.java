package app.camera;

import java.io.IOException;

/** Thrown when an ordered-stills export is cancelled or its thread interrupted. */
public final class CancelledException extends IOException {
    public CancelledException(String message) {
        super(message);
    }
}
