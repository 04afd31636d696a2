/*
 * Marks a feedback post as read up to a given reply. It POSTs a through_reply_id body to
 * /postId/read through FeedbackClient.requestJson and returns the JSON result. ActionRunnable kind
 * 2 runs JsonTask instances like this and posts the result or error to the main handler.
 */
package app.camera;

import com.mm.camera.FeedbackActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class MarkReadTask implements JsonTask {
    public final FeedbackActivity activity;
    public final long postId;
    public final long replyId;

    public MarkReadTask(FeedbackActivity activity, long postId, long replyId) {
        this.activity = activity;
        this.postId = postId;
        this.replyId = replyId;
    }

    @Override
    public final Object runTask() throws JSONException {
        FeedbackActivity activity = this.activity;
        activity.getClass();
        return FeedbackClient.requestJson(activity, "/" + this.postId + "/read", "POST", new JSONObject().put("through_reply_id", this.replyId), null);
    }
}
