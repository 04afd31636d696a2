package app.camera;

/**
 * Receives a loaded catalog on the UI thread (ActionRunnable kind 0 through j_2 kind 11): the pro
 * screen's commerce offers, an app.billing.CatalogResult.
 */
public interface CompletionCallback {
    void onComplete(Object catalog);
}
