/*
 * Receives the entitlement state from EntitlementTask, which is null when no state was obtained.
 */
package app.activation;

import app.catalog.CameraCatalog;

public interface EntitlementCallback {
    void onResult(CameraCatalog state);
}
