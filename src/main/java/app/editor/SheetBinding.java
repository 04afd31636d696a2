package app.editor;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * Bundles the sheet view, its scene and the listener into one sheet callback.
 */
public final class SheetBinding extends BottomSheetBehavior.BottomSheetCallback {
    public final ToolboxSheetView sheet;
    public final Toolbox scene;
    public final ImportFinishedNotifier listener;

    public SheetBinding(ToolboxSheetView sheet, Toolbox scene, ImportFinishedNotifier listener) {
        this.sheet = sheet;
        this.scene = scene;
        this.listener = listener;
    }

    @Override
    public void onStateChanged(View bottomSheet, int newState) {
        // A hidden sheet (state 5) closes the toolbox; the listener finishes the screen when no
        // project is open.
        if (newState == 5) {
            listener.run();
        }
    }

    @Override
    public void onSlide(View bottomSheet, float slideOffset) {
        // The scrim fades out as the sheet slides below its resting height.
        float visible = Math.max(0f, Math.min(1f, 1f + slideOffset));
        sheet.scrim.setAlpha(0.86f * visible);
    }
}
