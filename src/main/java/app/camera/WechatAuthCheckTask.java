/*
 * Checks a pending authorization for a BillingController in two stages that share one class. Kind
 * 0 only re-posts this task as kind 1 onto the host activity's UI thread, and kind 1 does the
 * check there.
 */
package app.camera;

import android.app.Activity;

public final class WechatAuthCheckTask implements Runnable {
    public final int kind;
    public final BillingController host;

    public WechatAuthCheckTask(BillingController host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BillingController host = this.host;
                // Posting a fresh kind-1 task makes the check itself run through runOnUiThread,
                // whatever thread ran kind 0.
                WechatAuthCheckTask task = new WechatAuthCheckTask(host, 1);
                host.activity.runOnUiThread(task);
                return;
            default:
                BillingController host2 = this.host;
                Activity activity = host2.activity;
                // Nothing happens without window focus. A nonzero result from cancelBindingPoll
                // clears the pending auth and reports failure. Zero returns silently.
                if (activity.hasWindowFocus()) {
                    // cancelBindingPoll is called with false, and its int result becomes the
                    // failure reason passed to failWithReason.
                    int authResult = host2.cancelBindingPoll(false);
                    if (authResult != 0) {
                        BillingPrefs.clearPendingWechatAuth(activity);
                        host2.failWithReason(authResult, "wechat_authorization_failed");
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
