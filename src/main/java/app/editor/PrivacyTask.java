/*
 * Runs one step of the privacy editor's loading flow, chosen by the step number. Step 0 opens the
 * source file, checks its hash against the activity's, ensures the project record and builds an
 * upright preview. It then posts either a StudioTaskRunner carrying the result or a PrivacyTask
 * step 2 to the activity's main handler. Steps 1 and 2 show messages only while the activity and
 * its panel are alive, and any other step finishes the activity.
 */
package app.editor;

import android.graphics.Bitmap;
import android.os.Handler;

import com.mm.camera.editor.ImageStudioPrivacyActivity;

import java.io.IOException;

public final class PrivacyTask implements Runnable {
	public final int step;
    public final ImageStudioPrivacyActivity activity;

    public PrivacyTask(ImageStudioPrivacyActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }
	
	@Override
public final void run() {
        ImageStudioPrivacyActivity activity = this.activity;
        switch(this.step) {
            case 0: {
                // Loads the source image off the main thread and hands the preview over; on failure reports an error.
                Handler handler = activity.mainHandler;
                Bitmap bitmap = null;
                Bitmap bitmap2 = null;
                try {
                    EditorSource editorSource = EditorSource.createPhoto(activity, activity.sourceFile.getAbsolutePath(), null, null);
                    // A file whose hash no longer matches the stored one is treated as a failure
                    // and goes to step 2.
                    if(!activity.sourceSha256.equals(editorSource.hash)) {
                        throw new IOException("Image Studio source hash no longer matches");
                    }

                    long now = System.currentTimeMillis();
                    ImageStudioProject project = activity.projectStore.ensurePrivacyProject(activity.projectId, activity.launchSource, activity.quickAction, activity.sourceFile.getAbsolutePath(), activity.sourceSha256, editorSource.getScaledWidth(), editorSource.getScaledHeight(), now);
                    bitmap2 = editorSource.createPreview(activity, 1600);
                    bitmap = PrivacyRenderer.orientBitmap(editorSource.rotation, bitmap2);
                    // If orienting produced a new bitmap, the unrotated one is recycled at once;
                    // if not, bitmap2 is cleared so only bitmap owns the pixels and the cleanup
                    // below handles it once.
                    if(bitmap != bitmap2) {
                        bitmap2.recycle();
                    } else {
                        bitmap2 = null;
                    }

                    handler.post(new StudioTaskRunner(activity, bitmap, project, 24));
                    return;
                }
                catch(Exception e) {
                }
                if(bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }

                if(bitmap2 != null && !bitmap2.isRecycled()) {
                    bitmap2.recycle();
                }

                handler.post(new PrivacyTask(activity, 2));
                break;
            }
            case 1: {
                // Does nothing once the activity is destroyed or its panel is gone.
                if(activity.destroyed || activity.privacyPanel == null) {
                    return;
                }

                activity.privacyPanel.showToast(activity.getString(2131690021));
                break;
            }
            case 2: {
                int defaultFlags = ImageStudioPrivacyActivity.DEFAULT_FLAGS;
                if(activity.destroyed || activity.privacyPanel == null) {
                    return;
                }

                // Clears the busy state before the failure message, so the panel is usable again.
                activity.privacyPanel.setBusy(null, false);
                activity.privacyPanel.showToast(activity.getString(2131690018));
                return;
            }
            default: {
                activity.finish();
                break;
            }
        }
    }
	}
