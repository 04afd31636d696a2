/*
 * Forwards user-made seek bar changes to progressHandler and the final value on release to
 * commitHandler. Both are skipped while the owner has a pending refresh, is locked, or has no
 * state.
 */
package com.mm.camera.editor;

import android.widget.SeekBar;

import studio.SeekValueHandler;

public final class SeekBarChangeHandler implements SeekBar.OnSeekBarChangeListener {
    public final SeekValueHandler progressHandler;
    public final SeekValueHandler commitHandler;
    public final CollageEditorView2 owner;

    public SeekBarChangeHandler(CollageEditorView2 owner, SeekValueHandler progressHandler,
                                SeekValueHandler commitHandler) {
        this.owner = owner;
        this.progressHandler = progressHandler;
        this.commitHandler = commitHandler;
    }

    @Override public final void onStartTrackingTouch(SeekBar seekBar) {}

    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Progress set by code is ignored, but release has no such flag and commits whenever the
        // owner allows it.
        if (!fromUser || owner.pendingRefresh || owner.locked || owner.state == null) return;
        progressHandler.accept(progress);
    }

    @Override public final void onStopTrackingTouch(SeekBar seekBar) {
        if (owner.pendingRefresh || owner.locked || owner.state == null) return;
        commitHandler.accept(seekBar.getProgress());
    }
}
