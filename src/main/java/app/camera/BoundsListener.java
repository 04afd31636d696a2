/*
 * Callback that receives the new image size and natural size after the bounds change.
 */
package app.camera;

public interface BoundsListener {
        void onBoundsChanged(int newImageWidth, int newImageHeight,
                             int newNaturalWidth, int newNaturalHeight);
    }
