/*
 * Pairs a collage project state with an integer index and a thread-safe applied flag that starts
 * out false.
 */
package com.mm.camera.editor;

import java.util.concurrent.atomic.AtomicBoolean;

public final class EditSnapshot {

    public final int index;
    public final ImageStudioCollageProject.State state;
    public final AtomicBoolean applied = new AtomicBoolean();

    public EditSnapshot(int index, ImageStudioCollageProject.State state) {
        this.index = index;
        this.state = state;
    }
}
