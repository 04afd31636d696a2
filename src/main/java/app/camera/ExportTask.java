package app.camera;

import com.mm.camera.editor.ImageStudioOutputActivity;

import app.editor.ActionRunnable;
import app.editor.ExportOptions;

/**
 * Background export of the output screen (kind 3): runs the batch export with the chosen
 * settings and, when it fails, posts the failure to the screen. share tells whether the files
 * go to the share sheet or are published to media.
 */
public final class ExportTask implements Runnable {
    public final Object target;
    public final Object options;
    public final Object extra;
    public final int kind;

    public ExportTask(ImageStudioOutputActivity activity, ExportOptions options, boolean share, int kind) {
        this.target = activity;
        this.options = options;
        this.extra = share;
        this.kind = kind;
    }

    /**
     * Kind 0 (core.RecordingStartCallback, UI thread): the filtered recording's first frame came
     * with the camera's settings (metadata); resumed tells whether the screen was in front then.
     */
    public ExportTask(CameraBaseActivity activity, boolean resumed, CaptureMetadata metadata, int kind) {
        this.target = activity;
        this.options = metadata;
        this.extra = resumed;
        this.kind = kind;
    }

    /** Kind 1 (the negative-mode guide's Continue): the mode is turned on with Pro, else the Pro screen opens. */
    public ExportTask(com.mm.camera.MainActivity activity, boolean paid, CameraModel camera, int kind) {
        this.target = activity;
        this.options = camera;
        this.extra = paid;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            com.mm.camera.MainActivity activity = (com.mm.camera.MainActivity) target;
            if ((Boolean) extra) activity.openNegativeMode(((CameraModel) options).id);
            else activity.startActivity(new android.content.Intent(activity, com.mm.camera.ProActivity.class));
            return;
        }
        if (kind == 0) {
            // The settings go with the recording's config, which the video is published with;
            // a screen in front shows the recording state.
            CameraController controller = target instanceof com.mm.camera.MainActivity
                    ? ((com.mm.camera.MainActivity) target).cameraController : null;
            CaptureConfig config = target instanceof com.mm.camera.MainActivity
                    ? ((com.mm.camera.MainActivity) target).pendingVideoConfig : null;
            if (config != null) {
                config.cameraMetadata = (CaptureMetadata) options;
            }
            if ((Boolean) extra && controller != null) {
                controller.updateControls();
            }
            return;
        }
        if (kind != 3) throw new IllegalStateException("Unknown export task " + kind);
        ImageStudioOutputActivity activity = (ImageStudioOutputActivity) target;
        try {
            activity.runExport((ExportOptions) options, (Boolean) extra);
        } catch (Exception failure) {
            activity.handler.post(new ActionRunnable(3, activity, failure));
        }
    }
}
