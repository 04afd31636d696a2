/*
 * Shows an M3D export's progress as a whole percentage after the processing label on the main
 * screen's status line. Only kind 0 does anything, and it stops early when the screen is
 * finishing, has no status text, or the exporter's host is a set AtomicBoolean.
 */
package app.camera;

import android.view.View;

import com.mm.camera.MainActivity;
import com.mm.camera.R;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/** UI-thread step of the M3D export. Kind 0 shows the export's progress on the status line. */
public final class ExportUiTask implements Runnable {
    public final MainActivity activity;
    public final MediaExporter exporter;
    public final double fraction;
    public final int kind;

    public ExportUiTask(MainActivity activity, MediaExporter exporter, double fraction, int kind) {
        this.activity = activity;
        this.exporter = exporter;
        this.fraction = fraction;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind != 0 || activity.isFinishing() || activity.statusText == null) {
            return;
        }
        // A cancelled export posts nothing more.
        if (exporter != null && exporter.host instanceof AtomicBoolean
                && ((AtomicBoolean) exporter.host).get()) {
            return;
        }
        // The fraction is clamped to 0..1 before scaling, so 0.456 gives 45.6, shown as 46%, and
        // 1.3 shows 100%.
        int percent = (int) Math.round(Math.max(0.0, Math.min(1.0, fraction)) * 100.0);
        activity.statusText.setVisibility(View.VISIBLE);
        activity.statusText.setText(String.format(Locale.getDefault(), "%s %d%%",
                activity.getString(R.string.processing), percent));
    }
}
