package app.camera;

import android.net.Uri;

/**
 * Two roles: a MediaStore insert callback that fills a shared Uri array (slot, uris), and the
 * reference crop stage that ColorTools.buildCropStageFromNode resolves (settings, input rectangle,
 * output size and parameter hash).
 */
public final class UriSlot implements UriCallback {

    public final int slot;
    public final Uri[] uris;
    public final CropSettings settings;
    public final DoubleRect inputRect;
    public final int outputWidth;
    public final int outputHeight;
    public final String parameterHash;

    public UriSlot(Uri[] uris, int slot) {
        this.slot = slot;
        this.uris = uris;
        this.settings = null;
        this.inputRect = null;
        this.outputWidth = 0;
        this.outputHeight = 0;
        this.parameterHash = null;
    }

    public UriSlot(CropSettings settings, DoubleRect inputRect, int outputWidth, int outputHeight, String parameterHash) {
        this.slot = -1;
        this.uris = null;
        this.settings = settings;
        this.inputRect = inputRect;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.parameterHash = parameterHash;
    }

    @Override
    public void onUriReady(Uri uri) {
        final Uri[] uris = this.uris;
        // Only index 0 of the shared array is written, whatever slot holds.
        uris[0] = uri;
    }

}
