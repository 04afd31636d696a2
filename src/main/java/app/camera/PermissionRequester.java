/*
 * Handles permission requests either by attaching a PermissionBannerView overlay to the activity
 * or by posting the result through dispatchPermissionResult. Per-activity state sits in static
 * maps, each guarded by its own monitor. requestPermissions filters repeats through
 * requestedPermissions and requestCodes, picks a banner type, and records each new banner in
 * pendingRequests with a pre-draw listener. The dismiss methods undo a banner: they mark it
 * dismissed, unhook the listener and detach the view.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import app.camera.async.TaskRunnable;

import java.util.HashSet;
import java.util.WeakHashMap;

public abstract class PermissionRequester {
    /**
     * Weak keys let an entry go once its Activity is otherwise unreachable, and at most one banner
     * is kept per activity.
     */
    public static final WeakHashMap<Activity, OverlayRequest> pendingRequests = new WeakHashMap();

    public static final WeakHashMap<Activity, Integer> requestCodes = new WeakHashMap();

    /**
     * Shared across all activities. Once a name is here, later requests containing it skip the
     * banner and are dispatched directly.
     */
    public static final HashSet<String> requestedPermissions = new HashSet();

    public static boolean hasPendingRequest(Activity activity) {
        synchronized (requestCodes) {
            return requestCodes.containsKey(activity);
        }
    }

    /**
     * Drops the activity's code and banner whatever their request code. Each map is locked
     * separately, and the view work runs after both locks are released.
     */
    public static void dismissOverlay(LocalizedActivity localizedActivity) {
        synchronized (requestCodes) {
            requestCodes.remove(localizedActivity);
        }

        OverlayRequest overlayRequest;
        synchronized (pendingRequests) {
            overlayRequest = (OverlayRequest)pendingRequests.remove(localizedActivity);
        }

        if (overlayRequest != null) {
            overlayRequest.dismissed = true;
            View banner = overlayRequest.bannerView;
            // The listener is removed only while the observer is alive, since calls on a dead
            // ViewTreeObserver throw IllegalStateException.
            if (overlayRequest.preDrawListener != null) {
                ViewTreeObserver observer = banner.getViewTreeObserver();
                if (observer.isAlive()) {
                    observer.removeOnPreDrawListener(overlayRequest.preDrawListener);
                }
                overlayRequest.preDrawListener = null;
            }
            ViewParent parent = banner.getParent();
            ViewGroup container = overlayRequest.container;
            if (parent == container) {
                container.removeView(banner);
            }
        }

    }

    /**
     * Like dismissOverlay, but each entry is removed only when its stored code equals requestCode;
     * a banner with another code stays attached.
     */
    public static void dismissOverlayFor(LocalizedActivity localizedActivity, int requestCode) {
        synchronized (requestCodes) {
            Integer num = (Integer)requestCodes.get(localizedActivity);
            if (num != null && num == requestCode) {
                requestCodes.remove(localizedActivity);
            }
        }

        OverlayRequest overlayRequest;
        synchronized (pendingRequests) {
            overlayRequest = (OverlayRequest)pendingRequests.get(localizedActivity);
            if (overlayRequest == null || overlayRequest.requestCode != requestCode) {
                return;
            }

            pendingRequests.remove(localizedActivity);
        }

        overlayRequest.dismissed = true;
        View banner = overlayRequest.bannerView;
        if (overlayRequest.preDrawListener != null) {
            ViewTreeObserver observer = banner.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.removeOnPreDrawListener(overlayRequest.preDrawListener);
            }
            overlayRequest.preDrawListener = null;
        }
        ViewParent parent = banner.getParent();
        ViewGroup container = overlayRequest.container;
        if (parent == container) {
            container.removeView(banner);
        }
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (activity == null || permissions.length == 0) {
            throw new IllegalArgumentException("A permission request requires an Activity and permission");
        }

        boolean alreadyRequested = false;
        // The check and the add share one lock, so each call adds all of its names or none. For
        // example, {CAMERA, RECORD_AUDIO} with CAMERA already recorded adds nothing and is
        // dispatched at once.
        synchronized (requestedPermissions) {
            for (String permission : permissions) {
                if (requestedPermissions.contains(permission)) {
                    alreadyRequested = true;
                    break;
                }
            }

            if (!alreadyRequested) {
                for (String permission : permissions) {
                    requestedPermissions.add(permission);
                }
            }
        }

        if (alreadyRequested) {
            dispatchPermissionResult(activity, permissions, requestCode);
            return;
        }

        // An outstanding code for the activity blocks a new banner. The same code is dropped
        // silently; a different code is dispatched immediately.
        synchronized (requestCodes) {
            Integer pendingCode = (Integer)requestCodes.get(activity);
            if (pendingCode != null) {
                if (pendingCode.intValue() != requestCode) {
                    dispatchPermissionResult(activity, permissions, requestCode);
                }
                return;
            }
        }

        // The banner explains the most important permission of the request.
        int bannerType = 0;
        // The camera check runs first whatever the array order, so {RECORD_AUDIO, CAMERA} gives
        // type 1. Permissions outside the four groups leave type 0 and get no banner.
        for (String permission : permissions) {
            if ("android.permission.CAMERA".equals(permission)) {
                bannerType = 1;
                break;
            }
        }

        if (bannerType == 0) {
            for (String permission : permissions) {
                if ("android.permission.RECORD_AUDIO".equals(permission)) {
                    bannerType = 2;
                    break;
                }
            }
        }

        if (bannerType == 0) {
            for (String permission : permissions) {
                if ("android.permission.ACCESS_FINE_LOCATION".equals(permission)
                        || "android.permission.ACCESS_COARSE_LOCATION".equals(permission)) {
                    bannerType = 3;
                    break;
                }
            }
        }

        if (bannerType == 0) {
            for (String permission : permissions) {
                if ("android.permission.WRITE_EXTERNAL_STORAGE".equals(permission)
                        || "android.permission.READ_EXTERNAL_STORAGE".equals(permission)) {
                    bannerType = 4;
                    break;
                }
            }
        }

        if (bannerType != 0 && !activity.isFinishing() && !activity.isDestroyed()) {
            FrameLayout content = (FrameLayout)activity.findViewById(android.R.id.content);
            if (content == null) {
                dispatchPermissionResult(activity, permissions, requestCode);
                return;
            }

            synchronized (pendingRequests) {
                OverlayRequest overlayRequest = (OverlayRequest)pendingRequests.get(activity);
                if (overlayRequest == null) {
                    PermissionBannerView banner = new PermissionBannerView(activity, bannerType);
                    // MATCH_PARENT width, WRAP_CONTENT height and Gravity.TOP, with 16dp side
                    // margins.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2, 48);
                    params.rightMargin = params.leftMargin = Math.round(dpToPx(activity, 16.0F));
                    banner.setElevation(dpToPx(activity, 24.0F));
                    content.addView(banner, params);
                    // The array is cloned, so later changes by the caller do not alter the stored
                    // request.
                    OverlayRequest created = new OverlayRequest(activity, content, banner, (String[])permissions.clone(), requestCode);
                    pendingRequests.put(activity, created);
                    created.preDrawListener = new ViewPreDrawListener(created);
                    banner.getViewTreeObserver().addOnPreDrawListener(created.preDrawListener);
                    banner.invalidate();
                    return;
                }

                // A banner already showing absorbs a request with the same code; a different code
                // is dispatched without a second banner.
                if (overlayRequest.requestCode != requestCode) {
                    dispatchPermissionResult(activity, permissions, requestCode);
                }
            }
            return;
        }

        dispatchPermissionResult(activity, permissions, requestCode);
    }

    public static void dispatchPermissionResult(final Activity activity, final String[] permissions, final int requestCode) {
        // Nothing is posted for a null, finishing or destroyed activity.
        if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
            activity.runOnUiThread(
                    new TaskRunnable(activity, requestCode, permissions, 13)
            );
        }
    }

    /**
     * For example, 16dp at density 2.75 gives 44.0, before the caller rounds it.
     */
    public static float dpToPx(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

}
