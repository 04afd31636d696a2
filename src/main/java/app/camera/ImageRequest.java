/*
 * Pairs an ImageView with the URL and cache key to load into it, plus mutable loaded and cancelled
 * flags that start false.
 */
package app.camera;

import android.widget.ImageView;

public final class ImageRequest {
    public final ImageView target;
    public final String url;
    public final String cacheKey;
    public boolean loaded;
    public boolean cancelled;

    public ImageRequest(ImageView target, String url, String cacheKey) {
        this.target = target;
        this.url = url;
        this.cacheKey = cacheKey;
    }
}
