package app.camera;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outlines for clipping and shadows, by kind: 0 the view's rectangle, 6 a circle, the others a
 * rounded rectangle (1 a 12 dp banner card, 3 the camera preview layers with 8 dp corners, 4 an
 * option thumbnail with 6 dp corners).
 */
public final class ClipOutlineProvider extends ViewOutlineProvider {
    public final Object owner;
    public final int kind;

    public ClipOutlineProvider(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        int width = view.getWidth();
        int height = view.getHeight();
        float density = view.getResources().getDisplayMetrics().density;
        switch (kind) {
            case 0:
                outline.setRect(0, 0, width, height);
                return;
            case 6:
                outline.setOval(0, 0, width, height);
                return;
            case 1:
                outline.setRoundRect(0, 0, width, height, 12.0f * density);
                return;
            case 4:
                outline.setRoundRect(0, 0, width, height, 6.0f * density);
                return;
            default:
                outline.setRoundRect(0, 0, width, height, 8.0f * density);
        }
    }
}
