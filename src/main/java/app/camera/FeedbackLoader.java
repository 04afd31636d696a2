/*
 * Handles the result of one feedback-thread list request for FeedbackActivity. Results whose
 * requestId no longer matches the activity's generation, or that arrive after the activity is
 * destroyed, are ignored. On error it shows the error and adds a retry button. On success it
 * merges rows into activity.threads, stores the next cursor and rebuilds the content layout: a
 * new-thread button, an empty notice or one button per thread, then a load-more button when a
 * cursor remains.
 */
package app.camera;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;

import com.mm.camera.FeedbackActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackLoader implements ErrorCallback {
    public final FeedbackActivity activity;
    public final long requestId;
    public final boolean append;

    public FeedbackLoader(FeedbackActivity activity, long requestId, boolean append) {
        this.activity = activity;
        this.requestId = requestId;
        this.append = append;
    }

    @Override
    public final void onFailure(Object r, Exception e) {
        JSONObject response = (JSONObject) r;
        // A newer request bumps generation, so older replies are dropped and cannot overwrite
        // newer rows.
        if (requestId != activity.generation || activity.isDestroyed()) return;
        activity.loading = false;
        activity.statusText.setVisibility(View.GONE);
        if (e != null) {
            activity.showError(e);
            // The retry keeps the same append mode; existing views are not removed first.
            activity.contentLayout.addView(activity.createButton("feedback.retry", new DeferredAction(activity, append, 0)));
            return;
        }
        activity.errorText.setVisibility(View.GONE);
        ArrayList<JSONObject> rows = activity.threads;
        // A first page replaces the list; a follow-up page appends to it.
        if (!append) rows.clear();
        JSONArray array = response.optJSONArray("rows");
        if (array != null) for (int i = 0; i < array.length(); ++i) rows.add(array.optJSONObject(i));
        // With org.json, a missing key yields null, but a JSON null value yields the string
        // "null", hence the extra check below.
        activity.pendingKey = response.optString("next_cursor", null);
        activity.contentLayout.removeAllViews();
        activity.contentLayout.addView(activity.createButton("feedback.new", new FeedbackTask(activity, 9)));
        if (rows.isEmpty()) activity.contentLayout.addView(activity.createTextView(16, -3355444, activity.localize("feedback.empty")));
        for (JSONObject threadData : rows) {
            Button button = activity.createButton("feedback.title", new ActionRunnable(1, activity, threadData));
            button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            button.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
            // Example: subject "Crash", unread 2, status "open" gives "Crash  ●" and then the
            // localized "feedback.status.open" on the next line.
            button.setText(threadData.optString("subject") + (threadData.optInt("unread_count") > 0 ? "  ●" : "") + "\n" + activity.localize("feedback.status." + threadData.optString("status")));
            activity.contentLayout.addView(button);
        }
        if (activity.pendingKey != null && !activity.pendingKey.equals("null"))
            activity.contentLayout.addView(activity.createButton("feedback.more", new FeedbackTask(activity, 10)));
    }
}
