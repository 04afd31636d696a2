package app.camera.device;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the phone's hardware renderer (host runs only): on a device a TextureView gets its
 * SurfaceTexture when it is first drawn, and its listener hears onSurfaceTextureAvailable; the
 * host draws in software and never does. compose(root) does it for every TextureView under root
 * that has none yet, at the view's size (or 1080 x 1920 before layout).
 */
public final class InputDisplay {
    private InputDisplay() {
    }

    public static void compose(View root) {
        if (root instanceof TextureView) {
            TextureView view = (TextureView) root;
            if (!view.isAvailable()) {
                SurfaceTexture texture = new SurfaceTexture(0);
                view.setSurfaceTexture(texture);
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (listener != null) {
                    listener.onSurfaceTextureAvailable(texture,
                            view.getWidth() > 0 ? view.getWidth() : 1080, view.getHeight() > 0 ? view.getHeight() : 1920);
                }
            }
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                compose(group.getChildAt(i));
            }
        }
    }
}
