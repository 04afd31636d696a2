/*
 * Mutable render state; bitmap and state are volatile, so other threads see their latest
 * references.
 */
package app.camera;

import android.graphics.Bitmap;

public abstract class RenderSlot {
    public FilteredRecorder config;
    public boolean dirty;
    public int generation;
    public volatile Bitmap bitmap;
    public volatile CaptureMetadata state;
}
