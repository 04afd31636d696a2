/*
 * Checked IOException subtype with a message-only constructor and a message-plus-cause
 * constructor.
 */
package app.camera;

import java.io.IOException;

public final class CameraException2 extends IOException {
    public CameraException2(String detailMessage) {
        super(detailMessage);
    }

    public CameraException2(String message, Throwable cause) {
        super(message, cause);
    }
}
