package androidx.emoji2.text;

import android.app.Activity;

import app.camera.TrialPreviewDialog;

import java.io.File;

/**
 * UI-thread task of the ordered stills export (kind 20): a trial export is shown in the trial
 * preview instead of being saved.
 */
public final class AnalyticsServiceImpl implements Runnable {
    public final Activity activity;
    public final File output;
    public final String label;
    public final int kind;

    public AnalyticsServiceImpl(Activity activity, File output, String label, int kind) {
        this.activity = activity;
        this.output = output;
        this.label = label;
        this.kind = kind;
    }

    @Override
    public void run() {
        // A closing screen shows no dialog.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        TrialPreviewDialog.forVideo(activity, label, output, null).show();
    }
}
