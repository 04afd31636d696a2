/*
 * Runnable whose mode picks one step of loading the design screen. Mode 0 re-decodes and checks
 * the source photo, ensures the design project exists and builds an oriented preview, then posts
 * the result through StudioTaskRunner to the activity's handler. If mode 0 fails, it recycles any
 * partial bitmaps and posts mode 2. Modes 1 and 2 only show a message on the workspace, and do
 * nothing once the activity is destroyed or has no workspace. Any other mode finishes the
 * activity.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.Handler;

import com.mm.camera.editor.ImageStudioDesignActivity;

import java.io.IOException;

public final class DesignExportTask implements Runnable {
    public final int mode;
    public final ImageStudioDesignActivity activity;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                ImageStudioDesignActivity activity = this.activity;
                Handler handler = activity.handler;
                Bitmap bitmap = null;
                Bitmap bitmap2 = null;
                try {
                    EditorSource editorSource = EditorSource.createPhoto(activity, activity.sourceFile.getAbsolutePath(), null, null);
                    // The source is hashed again and compared with the hash recorded at launch. If
                    // the file changed since then, this throws into the failure path instead of
                    // opening a different image.
                    if (!activity.sourceSha256.equals(editorSource.hash)) {
                        throw new IOException("Design source hash changed");
                    }
                    ImageStudioProject imageStudioProject = activity.store.ensureDesignProject(activity.projectId, activity.launchSource, activity.quickAction, activity.sourceFile.getAbsolutePath(), activity.sourceSha256, editorSource.getScaledWidth(), editorSource.getScaledHeight(), System.currentTimeMillis(), activity.getString(2131689826));
                    // The preview is decoded with size argument 1600. orientBitmap may return the
                    // same bitmap or a new one, so the unrotated copy is recycled only when the
                    // two differ.
                    bitmap2 = editorSource.createPreview(activity, 1600);
                    bitmap = PrivacyRenderer.orientBitmap(editorSource.rotation, bitmap2);
                    if (bitmap != bitmap2) {
                        bitmap2.recycle();
                    }
                    // Clearing bitmap2 hands ownership of the preview to bitmap and the posted
                    // task, so bitmap2 can no longer be recycled separately.
                    bitmap2 = null;
                    handler.post(new StudioTaskRunner(activity, bitmap, imageStudioProject, 7));
                    return;
                } catch (Exception exception) {
                    // falls through to cleanup and the failure notice
                }
                // This cleanup is reached only on failure. The isRecycled checks skip a bitmap
                // that was already recycled or that is the same object as the other one.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                if (bitmap2 != null && !bitmap2.isRecycled()) {
                    bitmap2.recycle();
                }
                // Failure posts mode 2, which clears the busy indicator and shows the failure
                // message.
                handler.post(new DesignExportTask(activity, 2));
                return;
            }
            case 1: {
                ImageStudioDesignActivity activity = this.activity;
                if (activity.destroyed || activity.workspace == null) return;
                activity.workspace.showMessage(activity.getString(2131689844));
                return;
            }
            case 2: {
                ImageStudioDesignActivity activity = this.activity;
                if (activity.destroyed || activity.workspace == null) return;
                // Mode 2 is the failure notice posted by mode 0. It clears the busy state before
                // showing the message so the overlay does not hide it.
                activity.workspace.setBusy(null, false);
                activity.workspace.showMessage(activity.getString(2131689840));
                return;
            }
            default:
                // Every mode other than 0, 1 and 2 closes the activity.
                this.activity.finish();
                return;
        }
    }

    public DesignExportTask(ImageStudioDesignActivity imageStudioDesignActivity, int n) {
        this.mode = n;
        this.activity = imageStudioDesignActivity;
    }
}
