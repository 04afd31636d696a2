// AndroidX ProfileInstaller's empty diagnostics callback (its writeProfile(Context) default), under the name the
// app's startup task uses; profileinstaller keeps it internal.
package callbacks;

import java.io.Serializable;

import app.camera.async.DiagnosticsCallback;

public final class NoOpCallback implements DiagnosticsCallback {
    @Override
    public void onProfileCompressed() {
    }

    @Override
    public void onResultReceived(int code, Serializable extra) {
    }
}
