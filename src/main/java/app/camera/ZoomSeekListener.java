/*
 * One listener serves two seek bars: mode 0 sets exposure compensation and any other mode sets
 * zoom. Only changes made by the user are applied, and only while previewReady is false and shot
 * settings exist. Touch start and stop do nothing in either mode.
 */
package app.camera;

import android.widget.SeekBar;

import com.mm.camera.MainActivity;

import java.util.Locale;

public final class ZoomSeekListener implements SeekBar.OnSeekBarChangeListener {
    public final MainActivity activity;
    public final int mode;

    public ZoomSeekListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (mode) {
            case 0: handleProgress(seekBar, progress, fromUser); break;
            default: handleChange(seekBar, progress, fromUser);
        }
    }

    private void handleProgress(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            MainActivity activity = this.activity;
            if (!activity.previewReady && activity.shotSettings != null) {
                EvRange range = CameraUtils.exposureRange(activity.shotSettings);
                if (range.visible) {
                    // Progress is offset by columns and clamped to [columns, rows], then scaled;
                    // with columns −6, rows 6, scale 0.5 and progress 8, −6 + 8 = 2 gives 1.0.
                    float value = !range.visible
                            ? 0f
                            : range.scale * Math.max(range.columns,
                            Math.min(range.rows, range.columns + progress));
                    activity.applyExposureCompensation(value, false);
                    if (activity.previewView != null && activity.activeSession != null) {
                        // Each step gets a new request id, which is handed to the refresh task run
                        // after an 80 ms delay.
                        int i = ++activity.exposureRequestId;
                        activity.previewView.postDelayed(new ActivityRefreshTask(activity, i, 0), 80L);
                    }
                    // The text uses Locale.US with a forced sign, for example "+1.0".
                    activity.exposureValueText.setText(String.format(Locale.US, "%+.1f", value));
                }
            }
        }
    }

    private void handleChange(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            CameraSessionBase activity = this.activity;
            if (!activity.previewReady && activity.shotSettings != null) {
                // Progress is divided by 1000 before interpolation, so 500 passes 0.5; the zoom
                // label uses one decimal, such as "2.0x".
                float value = ConstantLookups.interpolateFloat(activity.shotSettings.maxZoom, 1f, progress / 1000f, 1f);
                activity.frameSink.setZoom(value);
                activity.infoText.setText(String.format(Locale.US, "%.1fx", value));
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0: handleStart(seekBar); break;
            default: handleStart(seekBar);
        }
    }

    /**
     * Empty on purpose: touch start needs no action in either mode.
     */
    private void handleStart(SeekBar seekBar) {}

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        switch (mode) {
            case 0: handleStop(seekBar); break;
            default: handleStop(seekBar);
        }
    }

    /**
     * Touch stop likewise does nothing, so the last value set during the drag stays in place.
     */
    private void handleStop(SeekBar seekBar) {}
}
