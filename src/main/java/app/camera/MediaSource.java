/*
 * Holds a source, edit and share flags and a payload, built either from a Uri with a string
 * payload or from two Dimensions arrays that are cloned so later writes to the caller's arrays
 * don't show through.
 */
package app.camera;

import android.net.Uri;

import java.io.Serializable;

public final class MediaSource {
    public final Object source;
    public final boolean allowEdit;
    public final boolean allowShare;
    public final Serializable payload;

    public MediaSource(Uri source, boolean allowEdit, boolean allowShare, String payload) {
        this.source = source;
        this.allowEdit = allowEdit;
        this.allowShare = allowShare;
        this.payload = payload;
    }

    public MediaSource(boolean allowEdit, boolean allowShare, Dimensions[] source, Dimensions[] payload) {
        this.allowEdit = allowEdit;
        this.allowShare = allowShare;
        // A null array becomes an empty one, so this constructor never leaves source or payload
        // null.
        this.source = source == null ? new Dimensions[0] : source.clone();
        this.payload = payload == null ? new Dimensions[0] : payload.clone();
    }
}
