/*
 * Gives the overlay the collage view whose callbacks and dialog state it uses.
 */
package com.mm.camera.editor;

public final class EditorCallbackHolder {

    public final ImageStudioCollageView controller;

    public EditorCallbackHolder(ImageStudioCollageView controller) {
        this.controller = controller;
    }
}
