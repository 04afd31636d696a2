package app.camera;

import android.net.Uri;

public final class UriSlot implements UriCallback {

    public final int slot;
    public final Uri[] uris;

    public UriSlot(Uri[] uris, int slot) {
        this.slot = slot;
        this.uris = uris;
    }

    @Override
    public void onUriReady(Uri uri) {
        final Uri[] uris = this.uris;
        // Only index 0 of the shared array is written, whatever slot holds.
        uris[0] = uri;
    }

}
