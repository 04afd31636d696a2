/*
 * Carries one of two deliveries, picked by constructor and recorded in mode; payload, extra, flag
 * and requestId hold different values in each. Mode 0 hands a preview bitmap to the main
 * activity's overlay view only while requestId matches previewRequestCounter and the activity is
 * alive. Otherwise it recycles the bitmap. Mode 1 builds preview parameters for a studio history
 * entry and resolves their layer links. It then posts either the result or the IOException to the
 * activity's main handler as an ImageLoadResult.
 */
package app.camera;

import android.graphics.Bitmap;

import com.mm.camera.MainActivity;
import com.mm.camera.editor.ImageStudioActivity;

import app.editor.ImageLoadResult;
import app.editor.ImageOps;
import app.editor.ImageStudioWorkspace;
import app.editor.StudioHistoryEntry;
import app.editor.WorkspaceSession;

import java.io.IOException;

public final class BitmapDeliveryTask implements Runnable {
    public final int mode;
    public final LocalizedActivity host;
    public final int requestId;
    public final Object payload;
    public final boolean flag;
    public final Object extra;

    public BitmapDeliveryTask(MainActivity host, int requestId, Bitmap bitmap, boolean flag, String error) {
        mode = 0;
        this.host = host;
        this.requestId = requestId;
        payload = bitmap;
        this.flag = flag;
        extra = error;
    }

    public BitmapDeliveryTask(ImageStudioActivity host, StudioHistoryEntry item, ImageStudioWorkspace workspace, int token, boolean hiRes) {
        mode = 1;
        this.host = host;
        this.payload = item;
        this.extra = workspace;
        this.requestId = token;
        this.flag = hiRes;
    }

    @Override
    public final void run() {
        LocalizedActivity host = this.host;
        Object extra = this.extra;
        Object payload = this.payload;
        switch (mode) {
            case 0 -> {
                MainActivity activity = (MainActivity) host;
                Bitmap bitmap = (Bitmap) payload;
                // Comparing with previewRequestCounter drops superseded work: if the task for
                // request 5 runs after the counter has moved to 6, the bitmap is recycled instead
                // of shown.
                if (activity.previewRequestCounter.get() == requestId && !activity.isFinishing() && !activity.isDestroyed()) {
                    CameraOverlayView rawPicker = activity.overlayView;
                    if (rawPicker != null) {
                        // A null bitmap is forwarded only when flag is set, so the error string in
                        // extra can still reach the overlay.
                        if (bitmap == null && !flag) return;
                        rawPicker.setPreviewBitmap(bitmap, (String) extra);
                        return;
                    }
                }
                // Stale or undeliverable previews are released here
                if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
            }

            default -> {
                ImageStudioActivity activity = (ImageStudioActivity) host;
                WorkspaceSession previewParams = null;
                IOException failure = null;
                try {
                    previewParams = ImageOps.resolveLayerLinks(activity.buildPreviewParams((StudioHistoryEntry) payload, (ImageStudioWorkspace) extra));
                    failure = null;
                }
                catch (IOException resolveFailure) {
                    previewParams = null;
                    failure = resolveFailure;
                }

                activity.mainHandler.post(new ImageLoadResult(activity, requestId, (StudioHistoryEntry) payload, previewParams, flag, failure));
            }
        }
    }
}
