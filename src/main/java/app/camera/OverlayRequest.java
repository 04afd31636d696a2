package app.camera;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pending permission request with its purpose banner: the banner is shown over the activity's
 * content, and the request is issued once the banner has been laid out (first pre-draw).
 */
public final class OverlayRequest {
    public final Activity activity;

    public final ViewGroup container;

    public final View bannerView;

    public final String[] permissions;

    public final int requestCode;

    /** Set when the overlay is dismissed; the request is then never issued. */
    public boolean dismissed;

    /** Set once the permission request has been issued. */
    public boolean requested;

    public ViewPreDrawListener preDrawListener;

    public OverlayRequest(Activity activity, ViewGroup container, View bannerView, String[] permissions, int requestCode) {
        this.activity = activity;
        this.container = container;
        this.bannerView = bannerView;
        this.permissions = permissions;
        this.requestCode = requestCode;
    }
}
