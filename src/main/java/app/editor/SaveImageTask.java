/*
 * Runs one of two output-screen jobs for ImageStudioOutputActivity, chosen by kind. Kind 0 reloads
 * the source photo, checks it against the project's recorded hash, and loads either the batch
 * project or the single-image output settings. It then builds an upright preview and posts it to
 * the activity's handler, and any failure along the way goes to reportFailure. Every other kind
 * shows a missing-output message when there is no preview.
 */
package app.editor;

import android.graphics.Bitmap;

import com.mm.camera.R;
import com.mm.camera.editor.ImageStudioOutputActivity;

import java.io.File;
import java.io.IOException;

public final class SaveImageTask implements Runnable {

    public final int kind;
    public final ImageStudioOutputActivity activity;

    public SaveImageTask(ImageStudioOutputActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                loadSource();
                return;
            default:
                // Any kind other than 0 only shows the message, and only when no preview exists.
                if (activity.outputPreview.preview == null) {
                    activity.outputPreview.showMessage(activity.getString(R.string.imagestudio_output_missing_title));
                }
                return;
        }
    }

    private void loadSource() {
        Bitmap rotated = null;
        try {
            EditorSource source = EditorSource.createPhoto(
                    activity,
                    activity.sourceFile.getAbsolutePath(),
                    null, null);
            // Stops when the file's hash no longer equals the recorded one.
            if (!activity.sourceSha256.equals(source.hash)) {
                throw new IOException("Image Studio source hash no longer matches the project");
            }
            if (activity.batchStore.hasProject(activity.projectId)) {
                ProjectStore store = activity.batchStore;
                OutputBatchProject loaded;
                // Loading and the identity check hold the store's lock together, so both see the
                // same project. The quick action and the first source's hash must both match.
                synchronized (store) {
                    loaded = store.loadBatchProject(activity.projectId);
                    if (!activity.quickAction.equals(loaded.quickAction)
                            || !activity.sourceSha256.equals(loaded.firstSource().sha256)) {
                        throw new IOException("Image Studio batch project identity is invalid");
                    }
                }
                activity.batch = loaded;
                activity.verifySourceIdentity(loaded);
                SourceImage src = activity.batch.firstSource();
                // The batch's first source path replaces sourceFile, and the batch settings
                // replace the activity's settings.
                activity.sourceFile = new File(src.sourcePath);
                activity.settings = activity.batch.settings;
            } else {
                // Without a batch, settings are loaded for the source's scaled size, project id
                // and hash.
                activity.settings = activity.store.loadOutputSettings(source.getScaledWidth(),
                        source.getScaledHeight(), activity.projectId, activity.sourceSha256);
            }

            Bitmap preview = source.createPreview(activity, 1200);
            float[] rm = BoundsMath.orientationValues(preview.getWidth(),
                    preview.getHeight(), source.rotation);
            android.graphics.Matrix mm = new android.graphics.Matrix();
            mm.setValues(rm);
            // Applies the orientation matrix so the preview is upright. createBitmap can return
            // the same bitmap when nothing changes, so the original is recycled only when a new
            // bitmap was made.
            rotated = Bitmap.createBitmap(preview, 0, 0, preview.getWidth(),
                    preview.getHeight(), mm, true);
            if (rotated != preview)
                preview.recycle();
            // The rotated bitmap goes to the handler with task code 22, to run later on the
            // handler's thread.
            activity.handler.post(new StudioTaskRunner(activity, rotated, source, 22));
        } catch (Exception e) {
            // On failure only the rotated bitmap is freed here, since it was never handed off.
            if (rotated != null)
                rotated.recycle();
            activity.reportFailure(e);
        }
    }
}
