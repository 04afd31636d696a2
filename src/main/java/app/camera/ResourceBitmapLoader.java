/*
 * Loads bitmaps from packaged resources through a process-wide cache keyed by normalized path.
 * Both lookup methods first map a caller's relative path to a checked key under
 * "CCDCamera/Resources/". load decodes on a cache miss and stores the result, while getCached only
 * reads the cache.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceBitmapLoader {
    /**
     * Static, so all loader instances share the same cached bitmaps.
     */
    public static final BitmapLruCache cache =
            new BitmapLruCache(32 * 1024, 0);

    public final Context context;

    public ResourceBitmapLoader(Context context) {
        // Only the application context is kept, so the loader does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public static Bitmap getCached(String path) {
        Bitmap bitmap = (Bitmap) cache.get(toCachePath(path));
        // A recycled bitmap counts as a miss.
        return bitmap == null || bitmap.isRecycled() ? null : bitmap;
    }

    public final Bitmap load(String fromPath) {
        // The path is checked outside the try, so an invalid path makes load throw
        // IllegalArgumentException instead of returning null.
        String resourcePath = toCachePath(fromPath);
        Bitmap cached = (Bitmap) cache.get(resourcePath);
        if (cached != null && !cached.isRecycled()) return cached;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decoding without density scaling keeps the image's pixel size the same on every screen
        // density.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        try (InputStream input = ProtectedResources.openResource(context, resourcePath)) {
            Bitmap loaded = BitmapFactory.decodeStream(input, null, options);
            if (loaded != null) cache.put(resourcePath, loaded);
            return loaded;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    // Normalizes a relative resource path under the resource root, rejecting traversal segments.
    public static String toCachePath(String fromPath) {
        // Absolute paths, trailing slashes and backslashes are rejected before any splitting.
        if (fromPath == null || fromPath.isEmpty() || fromPath.startsWith("/")
                || fromPath.endsWith("/") || fromPath.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("Invalid iOS resource path");
        }

        // The root prefix is optional on input; "Textures/a.jpg" and
        // "CCDCamera/Resources/Textures/a.jpg" normalize to the same key.
        String logical = fromPath.startsWith("CCDCamera/Resources/")
                ? fromPath.substring("CCDCamera/Resources/".length())
                : fromPath;
        // A limit of -1 keeps empty segments, so "a//b" and "a/./b" are rejected along with "..".
        for (String part : logical.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")) {
                throw new IllegalArgumentException("Invalid iOS resource path");
            }
        }

        // The root is added back, so every returned key starts with it exactly once after
        // stripping.
        return "CCDCamera/Resources/" + logical;
    }
}
