/*
 * Immutable holder of a single collage editor view reference.
 */
package com.mm.camera.editor;

public final class StudioHandle {

    public final CollageEditorView studio;

    public StudioHandle(CollageEditorView studio) {
        this.studio = studio;
    }
}
