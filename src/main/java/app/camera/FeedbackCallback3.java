/*
 * Receives the result of a feedback-screen background job, given an optional error, and applies it
 * only if the activity's generation still matches the request id. Kind 0 delivers a preview bitmap
 * and needs the activity resumed as well; any other kind delivers uploaded file names, which are
 * added to the draft's pictures before the draft is saved and the pictures redrawn.
 */
package app.camera;

import android.graphics.Bitmap;
import android.view.View;

import com.mm.camera.FeedbackActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public final class FeedbackCallback3 implements ErrorCallback {
    public final int kind;
    public final FeedbackActivity activity;
    public final long requestId;

    public FeedbackCallback3(FeedbackActivity activity, long requestId, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.requestId = requestId;
    }

    @Override
    public final void onFailure(Object result, Exception error) {
        FeedbackActivity activity;
        switch(this.kind) {
        case 0:
            Bitmap bitmap = (Bitmap)result;
            activity = this.activity;
            // A stale request, where generation has moved on, or a paused activity, is ignored, so
            // an older preview cannot overwrite a newer one.
            if (this.requestId == activity.generation && activity.resumed) {
                if (error == null) {
                    activity.showPreview(bitmap);
                } else {
                    activity.showError(error);
                }
            }
            break;
        default:
            ArrayList<String> files = (ArrayList)result;
            activity = this.activity;
            // uploading is cleared before the generation check, so even a stale upload ends the
            // uploading state.
            activity.uploading = false;
            if (this.requestId == activity.generation) {
                activity.statusText.setVisibility(View.GONE);
                if (error != null) {
                    activity.showError(error);
                } else {
                    try {
                        // Each file name becomes a {"file": name} object appended to the draft's
                        // pictures array; an exception stops adding but the draft is still saved.
                        Iterator<String> iterator = files.iterator();

                        while(iterator.hasNext()) {
                            String file = iterator.next();
                            activity.draft.optJSONArray("pictures").put(new JSONObject().put("file", file));
                        }
                    } catch (Exception ignored) {
                        // the draft is saved with whatever pictures were added
                    }

                    activity.saveDraft();
                    activity.renderPictures();
                }
            }
        }

    }
}
