/*
 * Keeps the currently registered auth and billing listeners in static fields and clears
 * pending-auth entries from one private preferences file. Each clear method removes a listener
 * only if it is still the registered one, so when an older listener unregisters, a newer one stays
 * in place.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;

public abstract class BillingPrefs {
    private static final String PREFS = "mm-domestic-billing-v1";
    private static final String KEY_PENDING_WECHAT_AUTH_APP_ID = "pendingWechatAuthAppId";
    private static final String KEY_PENDING_WECHAT_AUTH_STATE = "pendingWechatAuthState";
    public static LoadRequest activeAuthListener;
    public static PurchaseVerifier activeBillingListener;

    /**
     * Synchronized on the class and compared by identity: passing a listener that has already been
     * replaced leaves the field unchanged.
     */
    public static synchronized void clearAuthListener(LoadRequest listener) {
        if (activeAuthListener == listener) activeAuthListener = null;
    }

    public static synchronized void clearBillingListener(PurchaseVerifier listener) {
        if (activeBillingListener == listener) activeBillingListener = null;
    }

    /**
     * commit writes synchronously on the calling thread and removes both pending-auth keys in one
     * edit.
     */
    public static void clearPendingWechatAuth(Activity activity) {
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .remove(KEY_PENDING_WECHAT_AUTH_APP_ID)
                .remove(KEY_PENDING_WECHAT_AUTH_STATE)
                .commit();
    }

    /**
     * Removes a third key that is not among the constants, and uses apply, so the write finishes
     * asynchronously.
     */
    public static void clearPendingWechatAppId(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove("pendingWechatAppId")
                .apply();
    }

    /**
     * For example, "  ab " becomes "ab", while "   " and "" both become null.
     */
    public static String trimToNull(String value) {
        if (value == null) return null;
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
