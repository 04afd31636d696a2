// AndroidX ProfileInstaller's diagnostics callback under the name and members that the code uses (the
// served profileinstaller's ProfileInstaller.DiagnosticsCallback has others), as
// app.device.IdentifierHelper, a copy of its logging callback, implements it.
package app.camera.async;

import java.io.Serializable;

public interface DiagnosticsCallback {
    /** The baseline profile was found compressed. */
    void onProfileCompressed();

    /** The install finished with a result code; extra is a Throwable for the failure codes. */
    void onResultReceived(int code, Serializable extra);
}
