/*
 * Forwards callbacks to a FeedbackActivity. New bounds become padding on its root layout. A
 * failure call without an exception triggers FeedbackClient.sendIfDue, and one with an exception
 * resets latestVisibleId to 0.
 */
package app.camera;

import com.mm.camera.FeedbackActivity;

public final class FeedbackCallback implements BoundsListener, ErrorCallback {
    public final FeedbackActivity container;

    public FeedbackCallback(FeedbackActivity feedbackActivity) {
        this.container = feedbackActivity;
    }

    @Override
    public void onBoundsChanged(int i, int i2, int i3, int i4) {
        this.container.rootLayout.setPadding(i, i2, i3, i4);
    }

    @Override
    public void onFailure(Object obj, Exception e) {
        FeedbackActivity feedbackActivity = this.container;
        if (e == null) {
            int i = FeedbackActivity.NONE_CODE;
            FeedbackClient.sendIfDue(feedbackActivity, true, null);
            return;
        }
        feedbackActivity.latestVisibleId = 0L;
    }
}
