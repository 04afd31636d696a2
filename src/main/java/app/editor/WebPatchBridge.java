/*
 * Receives calls from page script and forwards each one to the controller's main handler as a
 * task, so the work runs on the main thread. Each task carries the requestCounter value read when
 * the call arrived.
 */
package app.editor;

import android.webkit.JavascriptInterface;

import app.camera.async.TaskRunnable;

public final class WebPatchBridge {
    public final CutoutEditorController host;
    public WebPatchBridge(CutoutEditorController controller) { host = controller; }

    @JavascriptInterface
    public void displayPatch(int debounceVersion, int json, int requestId, int x, int y, int width, int content, String point) {
        // The counter is read on the calling thread before posting, so the task gets its value as
        // of the call.
        final int version = host.requestCounter;
        host.mainHandler.post(new CutoutReadyTask(this, version, debounceVersion, json, requestId, x, y, width, content, point));
    }

    @JavascriptInterface
    public void postMessage(String imageSource) { final int version = host.requestCounter; host.mainHandler.post(new TaskRunnable(this, imageSource, version, 20)); }
}
