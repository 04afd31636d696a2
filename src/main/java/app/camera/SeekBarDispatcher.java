/*
 * One SeekBar listener shared by three screens, with kind selecting the target: 0 drives video
 * playback scrubbing, 1 maps a quick-control bar onto a value and forwards it to the main
 * activity's accessory or exposure handling, and any other value sets a watermark's timestamp
 * opacity. The target is cast to the type kind implies, so pairing a kind with another target type
 * throws ClassCastException.
 */
package app.camera;

import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import Messages.ShapeFactory;

import com.mm.camera.MainActivity;
import com.mm.camera.VideoPlaybackActivity;

import java.util.AbstractMap;
import java.util.LinkedHashMap;

public final class SeekBarDispatcher implements SeekBar.OnSeekBarChangeListener {

    public final KeyEvent.Callback target;
    public final int kind;

    public SeekBarDispatcher(final KeyEvent.Callback target, final int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
        switch (kind) {
            case 0: {
                // Only the time label follows the drag; the actual seek happens once, in
                // onStopTrackingTouch.
                if (fromUser) {
                    final VideoPlaybackActivity host = (VideoPlaybackActivity) target;
                    host.currentTimeView.setText(VideoPlaybackActivity.formatTime(progress));
                }
                return;
            }
            case 1: {
                final QuickControlsView host = (QuickControlsView) target;
                // While updatingProgress is set, position changes the control makes itself are
                // ignored.
                if (!host.updatingProgress) {
                    // Progress maps linearly into minValue..maxValue; e.g. progress 25 of seekMax
                    // 100 with range -2..2 gives -2 + 0.25 × 4 = -1 before snapping. Math.max(1,
                    // ...) avoids dividing by zero when seekMax is 0.
                    final float fraction = (float) progress / (float) Math.max(1, host.seekMax);
                    host.progress = host.snapToStep(host.minValue + fraction * (host.maxValue - host.minValue));
                    host.updateValueText();
                    final ControlListener listener = host.listener;
                    if (listener != null) {
                        final ControlKind controlTarget = host.mode;
                        final float value = host.progress;
                        final UiContract mainListener = (UiContract) listener;
                        // The stored value and text update on any change, but only user drags
                        // reach the activity.
                        if (fromUser) {
                            final MainActivity activity = (MainActivity) mainListener.delegate;
                            if (controlTarget == ControlKind.ACCESSORY) {
                                final AccessorySelection selection = activity.getSelectedAccessory();
                                if (selection != null && activity.lensSettings != null && Float.isFinite(value)) {
                                    final String accessoryId = selection.id;
                                    final AccessoryState state = (AccessoryState) activity.findAccessory(accessoryId).state;
                                    final String effect = state.effect;
                                    // Only the flash_color effect has an intensity adjusted here;
                                    // other effects ignore the bar.
                                    if ("flash_color".equals(effect)) {
                                        // Rounded and clamped to 0..100, e.g. 104.6 becomes 100;
                                        // nothing is saved when it equals the current intensity.
                                        final int intensity = Math.max(0, Math.min(100, Math.round(value)));
                                        if (intensity != state.intensity) {
                                            // The whole settings map is copied, one entry
                                            // replaced, and saved back before the activity
                                            // reapplies it.
                                            final AbstractMap map = new LinkedHashMap<>(activity.lensSettings.getAllSettings());
                                            map.put(ShapeFactory.join(accessoryId, ".lens_intensity_", effect), Integer.toString(intensity));
                                            activity.lensSettings.saveSettings(map);
                                            activity.applyLensSettings();
                                        }
                                    }
                                }
                            } else {
                                final ExposureController controller = activity.exposureController;
                                // Exposure is set only when a camera session exists, this control
                                // is the exposure one and the controller reports ready.
                                if (controller != null && activity.cameraSession != null
                                        && controlTarget == ControlKind.EXPOSURE && controller.isReady()) {
                                    activity.setExposure(value, false);
                                    final View preview = activity.previewView;
                                    if (preview != null && activity.exposureIndicator != null) {
                                        // The token lets a later change supersede a pending update.
                                        final int token = ++activity.exposureUpdateToken;
                                        // Posted to the preview view to run 80 ms later.
                                        preview.postDelayed(new ExposureUpdateTask(activity, token, 0), 80L);
                                    }
                                    activity.updateControls();
                                }
                            }
                        }
                    }
                }
                return;
            }
            default: {
                if (fromUser) {
                    final WatermarkSettingsView host = (WatermarkSettingsView) target;
                    host.settings.setNumber(progress, "timestampOpacity");
                    host.onSettingChanged();
                }
                return;
            }
        }
    }

    @Override
    public final void onStartTrackingTouch(final SeekBar bar) {
        switch (kind) {
            case 0: {
                final VideoPlaybackActivity host = (VideoPlaybackActivity) target;
                // Marks a drag in progress for the playback activity; other kinds ignore touch
                // start and stop.
                host.userSeeking = true;
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public final void onStopTrackingTouch(final SeekBar bar) {
        switch (kind) {
            case 0: {
                final VideoPlaybackActivity host = (VideoPlaybackActivity) target;
                // The player seeks to the bar position only once prepared; userSeeking is cleared
                // either way.
                if (host.prepared) {
                    host.videoSurface.video.seekTo(bar.getProgress());
                }
                host.userSeeking = false;
                return;
            }
            default: {
                return;
            }
        }
    }

}
