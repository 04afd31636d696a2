/*
 * Immutable pair of a source Uri and a result Uri, with no checks on either.
 */
package app.camera;

import android.net.Uri;

public final class UriPair {
    public final Uri sourceUri;
    public final Uri resultUri;

    public UriPair(Uri sourceUri, Uri resultUri) {
        this.sourceUri = sourceUri;
        this.resultUri = resultUri;
    }
}
