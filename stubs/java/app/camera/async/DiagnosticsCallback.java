// AndroidX ProfileInstaller's diagnostics callback (profileinstaller is not served), as
// app.device.IdentifierHelper, a copy of its logging callback, implements it.
package app.camera.async;

import java.io.Serializable;

public interface DiagnosticsCallback {
    /** The baseline profile was found compressed. */
    void onProfileCompressed();

    /** The install finished with a result code; extra is a Throwable for the failure codes. */
    void onResultReceived(int code, Serializable extra);
}
