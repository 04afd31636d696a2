/*
 * Returns the frame closest to a time in microseconds from MediaMetadataRetriever, scaled to the
 * given width and height.
 */
package app.editor;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

public abstract class VideoFrames {

    public static Bitmap extractFrame(MediaMetadataRetriever retriever, long timeUs,
                                      int width, int height) {
        return retriever.getScaledFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST,
                width, height);
    }

}
