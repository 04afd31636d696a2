/*
 * Receives a URI once it is ready, and the handler may fail with an IOException.
 */
package app.camera;

import android.net.Uri;

public interface UriCallback {
    void onUriReady(Uri uri) throws java.io.IOException;
}
