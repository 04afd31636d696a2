package app.camera;

import com.mm.camera.MainActivity;

/** Where the M3D export reports its progress: the camera screen and the export it shows. */
public final class ExportProgress {
    public final Object activity;
    public final Object exporter;

    public ExportProgress(MainActivity activity, MediaExporter exporter) {
        this.activity = activity;
        this.exporter = exporter;
    }
}
