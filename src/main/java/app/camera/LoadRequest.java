/*
 * Holds the five references and the auto-refresh flag that make up one load request. They are set
 * once in the constructor and cannot be reassigned afterwards.
 */
package app.camera;

import app.camera.state.CaptureProfile;

public final class LoadRequest {
    public final BillingController source;
    public final CaptureProfile options;
    public final BillingProduct cache;
    public final SchemeRouteConfig callback;
    public final boolean autoRefresh;

    public LoadRequest(BillingController source, CaptureProfile options, BillingProduct cache, SchemeRouteConfig callback, boolean autoRefresh) {
        super();
        this.source = source;
        this.options = options;
        this.cache = cache;
        this.callback = callback;
        this.autoRefresh = autoRefresh;
    }
}
