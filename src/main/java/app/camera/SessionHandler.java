/*
 * A Handler bound to the main looper that keeps the camera session it serves.
 */
package app.camera;

import android.os.Handler;
import android.os.Looper;

/** Main-thread handler of a camera session. */
public final class SessionHandler extends Handler {
    public final CameraSessionBase session;

    public SessionHandler(CameraSessionBase session) {
        super(Looper.getMainLooper());
        this.session = session;
    }
}
