package app.editor;

import android.graphics.Bitmap;
import android.view.View;

import com.mm.camera.editor.CollageEditor;
import com.mm.camera.editor.ImageStudioActivity;

/** An editor hosted inside the Image Studio workspace sheet. */
public interface EditorSession2 {
    View getView();

    /** Stops the editor's work and releases its bitmaps; later calls do nothing. */
    void release();

    void handleBack();

    /** True when the editor can take a request such as picking an image. */
    default boolean isReady() {
        return getView() != null;
    }

    /** Redraws the editor from its current state. */
    default void refresh() {
        View view = getView();
        if (view != null) view.invalidate();
    }

    /**
     * Opens the workspace editor for the session's quick action: collage layouts, cutout and
     * background actions, enhancements, or privacy masks. target is handed to that editor.
     */
    static EditorSession2 create(ImageStudioActivity activity, StudioHistoryEntry session, String target,
            Bitmap preview, StudioCallbacks callbacks) {
        switch (session.quickAction) {
            case "smartGrid":
            case "freeformCollage":
            case "posterTemplates":
            case "longStitch":
                return new CollageEditor(activity, session, preview, callbacks);
            case "personCutout":
            case "petProductCutout":
            case "transparentBackground":
            case "backgroundColor":
            case "blurredBackground":
                return new CutoutPresenter(activity, session, target, preview, callbacks);
            case "dehaze":
            case "lowLight":
            case "backlight":
            case "hdr":
            case "perspective":
            case "shadowCleanup":
                return new EnhancementController(activity, session, target, preview, callbacks);
            case "textDesign":
            case "stickersFrames":
                return new DesignRenderer2(activity, session, target, preview, callbacks);
            case "objectRemoval":
            case "mosaicMask":
            case "blurMask":
            case "brushMask":
                return new StudioSession(activity, session, target, preview, callbacks);
            default:
                throw new IllegalArgumentException("No workspace editor for ".concat(session.quickAction));
        }
    }
}
