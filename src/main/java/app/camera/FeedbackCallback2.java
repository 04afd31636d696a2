/*
 * Finishes a feedback submission for a FeedbackActivity, and is called with a null exception on
 * success. It always clears the activity's uploading flag, then does nothing more unless requestId
 * still equals the activity's current generation. When it matches, the form inputs are re-enabled
 * and the status text is hidden. A non-null exception is shown as an error; otherwise the attached
 * files and the draft are deleted, thread state is reset when offset is zero, and the detail view
 * opens.
 */
package app.camera;

import android.view.View;
import android.widget.Spinner;

import com.mm.camera.FeedbackActivity;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackCallback2 implements ErrorCallback {
    public final FeedbackActivity activity;
    public final JSONArray files;
    public final long offset;
    public final long requestId;

    public FeedbackCallback2(FeedbackActivity feedbackActivity, long requestId, JSONArray files, long offset) {
        this.activity = feedbackActivity;
        this.requestId = requestId;
        this.files = files;
        this.offset = offset;
    }

    @Override
    public final void onFailure(Object obj, Exception exc) {
        JSONObject response = (JSONObject) obj;
        FeedbackActivity feedbackActivity = this.activity;
        // The flag is cleared before the generation check, so a stale reply still releases it.
        feedbackActivity.uploading = false;
        long generation = feedbackActivity.generation;
        // A different generation means a newer request exists, so this stale result must not touch
        // the form or the draft.
        if (this.requestId != generation) {
            return;
        }
        feedbackActivity.descriptionInput.setEnabled(true);
        View view = feedbackActivity.contactInput;
        if (view != null) {
            view.setEnabled(true);
        }
        Spinner spinner = feedbackActivity.categorySpinner;
        if (spinner != null) {
            spinner.setEnabled(true);
        }
        feedbackActivity.statusText.setVisibility(View.GONE);
        if (exc != null) {
            feedbackActivity.showError(exc);
        } else {
            // Each array entry's "file" name is resolved against draftDir and deleted, and a
            // failed delete is ignored.
            for (int i = 0; i < this.files.length(); i++) {
                new File(feedbackActivity.draftDir, this.files.optJSONObject(i).optString("file")).delete();
            }
            feedbackActivity.draftFile().delete();
            feedbackActivity.draft = null;
            // Offset zero starts a new thread: the reply becomes the thread detail, its "id"
            // becomes the thread id (optLong gives 0 if absent), and old replies are cleared.
            if (this.offset == 0) {
                feedbackActivity.threadId = response.optLong("id");
                feedbackActivity.threadDetail = response;
                feedbackActivity.replies.clear();
            }
            feedbackActivity.openDetail();
        }
    }
}
