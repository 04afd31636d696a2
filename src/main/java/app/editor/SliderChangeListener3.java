/*
 * Turns slider movement on the cutout editor's panel into new background states. Mode 0 maps
 * progress through stateForProgress, and any other mode drives brightness. While the thumb moves,
 * states go to the listener with false; on release the final state is sent with true.
 */
package app.editor;

import android.widget.SeekBar;

import java.util.Locale;

public final class SliderChangeListener3 implements SeekBar.OnSeekBarChangeListener {
    public final int mode;
    public final EditorPage controlPanel;
    public final EditorEventAdapter listener;

    public SliderChangeListener3(EditorPage controlPanel, EditorEventAdapter listener, int mode) {
        this.mode = mode;
        this.controlPanel = controlPanel;
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code while the panel syncs its controls have fromUser false or
        // updatingState set, so they are not sent back as edits.
        if (!fromUser || controlPanel.updatingState || !controlPanel.canEdit()) {
            return;
        }
        if (mode == 0) {
            listener.applyState(EditorPage.stateForProgress(controlPanel, progress), false);
            controlPanel.updateParameterLabel(progress);
            return;
        }
        // Maps progress onto a range centred on 500. Example: progress 750 gives 0.5, labelled
        // "+50%"; progress 250 gives -0.5, labelled "-50%".
        final double brightness = progress / 500.0 - 1.0;
        final BackgroundConfig next = controlPanel.state
                .withBrightness(brightness);
        listener.applyState(next, false);
        controlPanel.brightnessValue.setText(String.format(
                Locale.US, "%+.0f%%", brightness * 100.0));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Unlike onProgressChanged, this does not check updatingState, so it sends the final state
        // whenever editing is allowed.
        if (!controlPanel.canEdit()) {
            return;
        }
        if (mode == 0) {
            listener.applyState(EditorPage.stateForProgress(controlPanel, seekBar.getProgress()), true);
            return;
        }
        listener.applyState(controlPanel.state
                .withBrightness(seekBar.getProgress() / 500.0 - 1.0), true);
    }
}
