/*
 * Receives collage editing events: committed and preview states (preview is ignored unless
 * overridden), text selection and its clearing, and the start and end of layer changes and edits.
 */
package com.mm.camera.editor;

public interface CollageChangeListener {
    void onStateCommitted(ImageStudioCollageProject.State updatedState);

    default void onStatePreview(ImageStudioCollageProject.State previewState) {
    }

    void onTextSelected(String textId);

    void onSelectionCleared();

    void onLayerChangeStart();

    void onLayerChangeEnd();

    void onEditStart();

    void onEditEnd();
}
