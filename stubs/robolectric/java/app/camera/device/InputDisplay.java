package app.camera.device;

import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the phone's hardware renderer (host runs only): on a device a TextureView gets its
 * SurfaceTexture when it is first drawn, and its listener hears onSurfaceTextureAvailable; the
 * host draws in software and never does. compose(root) does it for every TextureView under root
 * that has none yet, at the view's size (or 1080 x 1920 before layout). A frame that an app draws
 * on a TextureView's SurfaceTexture (an EGL swap on a window made from it, InputEncoderShadow$Egl)
 * is shown as the phone's renderer shows it: the view's listener hears onSurfaceTextureUpdated on
 * the main thread, once for the frames that arrived since the last one. The pixels are not kept:
 * the view's getBitmap gives black.
 */
public final class InputDisplay {
    private static final Set<TextureView> VIEWS = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private static final Set<SurfaceTexture> PENDING = ConcurrentHashMap.newKeySet();

    private InputDisplay() {
    }

    /** A frame was drawn on this SurfaceTexture: the attached TextureView showing it hears of it. */
    public static void frameDrawn(SurfaceTexture texture) {
        if (!PENDING.add(texture)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            PENDING.remove(texture);
            TextureView[] views;
            synchronized (VIEWS) {
                views = VIEWS.toArray(new TextureView[0]);
            }
            for (TextureView view : views) {
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (view.getSurfaceTexture() == texture && view.isAttachedToWindow() && listener != null) {
                    listener.onSurfaceTextureUpdated(texture);
                }
            }
        });
    }

    public static void compose(View root) {
        if (root instanceof TextureView) {
            TextureView view = (TextureView) root;
            VIEWS.add(view);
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
