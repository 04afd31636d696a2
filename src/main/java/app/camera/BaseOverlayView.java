package app.camera;

import android.graphics.Paint;
import android.view.View;

import com.mm.camera.CameraPickerActivity;

/**
 * Base for overlay views drawn over the camera picker that take no touch,
 * focus or accessibility.
 */
public abstract class BaseOverlayView extends View {

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final float density;

    public BaseOverlayView(CameraPickerActivity context) {
        super(context);
        // Read once at construction; a later configuration change does not update it.
        this.density = getResources().getDisplayMetrics().density;
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
}
