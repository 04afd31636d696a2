/*
 * Holds two shared BitmapLruCache instances that differ only in the first constructor argument.
 */
package app.editor;

import app.camera.BitmapLruCache;

public abstract class TextureLimits {
    public static final BitmapLruCache smallLimit = new BitmapLruCache(12288, 7);
    public static final BitmapLruCache largeLimit = new BitmapLruCache(16384, 7);
}
