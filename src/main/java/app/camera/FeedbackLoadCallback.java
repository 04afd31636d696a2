/*
 * Applies the result of a feedback-thread load to FeedbackActivity. A result is used only if
 * requestId still equals the activity's generation and the activity is alive. An error is shown.
 * Otherwise the "feedback" object and the "messages" are merged into activity.replies, and the
 * view is redrawn. The initial and prepend flags decide whether replies are kept, replaced or
 * added in front.
 */
package app.camera;

import android.view.View;

import com.mm.camera.FeedbackActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackLoadCallback implements ErrorCallback {
    public final FeedbackActivity activity;
    public final long requestId;
    public final boolean initial;
    public final boolean prepend;

    public FeedbackLoadCallback(final FeedbackActivity activity, final long requestId, final boolean initial,
                         final boolean prepend) {
        this.activity = activity;
        this.requestId = requestId;
        this.initial = initial;
        this.prepend = prepend;
    }
    @Override
    public final void onFailure(final Object arg, final Exception error) {
        final JSONObject result = (JSONObject) arg;
        // A newer request changes generation, so a late answer to an older one returns here before
        // it touches loading or the list.
        if (requestId != activity.generation || activity.isDestroyed()) return;
        activity.loading = false;
        if (error != null) {
            activity.showError(error);
            return;
        }
        activity.errorText.setVisibility(View.GONE);
        activity.threadDetail = result.optJSONObject("feedback");
        // An initial load with no messages counts as unchanged and skips the redraw and scroll.
        // Every non-initial load counts as changed.
        boolean changed = !initial
                || (result.optJSONArray("messages") != null
                        && result.optJSONArray("messages").length() > 0);
        ArrayList<JSONObject> loaded = this.activity.replies;
        // A non-initial append replaces the whole list. Initial loads and prepends keep the
        // replies already loaded.
        if (!initial && !prepend) {
            loaded.clear();
        }
        JSONArray messages = result.optJSONArray("messages");
        ArrayList<JSONObject> fresh = new ArrayList<JSONObject>();
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            boolean duplicate = false;
            // A message whose id matches an already loaded reply is skipped. Messages within one
            // response are not compared with each other.
            for (JSONObject e : loaded) {
                if (e.optLong("id") == message.optLong("id")) {
                    duplicate = true;
                }
            }
            if (!duplicate) {
                fresh.add(message);
            }
        }
        if (prepend) {
            loaded.addAll(0, fresh);
        } else {
            loaded.addAll(fresh);
        }
        if (!initial) {
            try {
                this.activity.threadDetail.put("has_more",
                        result.optBoolean("has_more"));
            } catch (Exception ignored) {
            }
        }
        if (changed) {
            activity.renderDetail();
        }
        if (!prepend && changed) {
            activity.scrollView.post(new FeedbackTask(activity, 8));
        }
        activity.refreshVisibleItems();
    }
}
