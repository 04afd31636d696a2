/*
 * An IOException subtype that carries only a message.
 */
package app.camera;

import java.io.IOException;

public final class CameraException3 extends IOException {
    public CameraException3(String message) {
        super(message);
    }
}
