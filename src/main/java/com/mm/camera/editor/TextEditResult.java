/*
 * Bundles the controller view, a copy of its state taken when text editing began, and the editor
 * dialog, for the poster text panel.
 */
package com.mm.camera.editor;

import android.app.Dialog;

public final class TextEditResult {

    public final ImageStudioCollageView controller;
    public final ImageStudioCollageProject.State state;
    public final Dialog dialog;

    public TextEditResult(ImageStudioCollageView controller, ImageStudioCollageProject.State state, Dialog dialog) {
        this.controller = controller;
        this.state = state;
        this.dialog = dialog;
    }
}
