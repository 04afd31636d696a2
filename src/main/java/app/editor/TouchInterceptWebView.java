/*
 * A WebView that declines touch gestures beginning outside both the cutout editor's canvas and the
 * controller's bounds.
 */
package app.editor;

import android.view.MotionEvent;
import android.webkit.WebView;

import com.mm.camera.editor.ImageStudioActivity;

public final class TouchInterceptWebView extends WebView {
    public final CutoutEditorController state;

    public TouchInterceptWebView(CutoutEditorController controller, ImageStudioActivity activity) {
        super(activity);
        this.state = controller;
    }

	/** Lets touches that start outside the editor and its bounds fall through to views below. */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
        CutoutEditorController state = this.state;
        // Returns false only for an ACTION_DOWN outside both rectangles while an editor view
        // exists; Android then sends the rest of that gesture elsewhere. With no editor view,
        // every event goes to the WebView.
        return state.editorView == null
                || event.getActionMasked() != MotionEvent.ACTION_DOWN
                || state.editorView.getCanvasRect().contains(event.getX(), event.getY())
                || state.bounds.contains(event.getX(), event.getY())
                ? super.onTouchEvent(event) : false;
    }
}
