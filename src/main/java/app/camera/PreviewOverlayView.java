/*
 * Behaves according to the constructor that built it. The Context constructor sets mode 0, where
 * each drawable-state change asks the host overlay to redraw on the next animation frame. The
 * MainActivity constructor sets mode 1 and turns drawing on, so onDraw is called.
 */
package app.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.mm.camera.MainActivity;

public final class PreviewOverlayView extends View {
	public final int mode;
	public final CameraOverlayView host;

	public PreviewOverlayView(CameraOverlayView host, Context context) {
		super(context);
		this.mode = 0;
		this.host = host;
	}

	@Override
	public void drawableStateChanged() {
		switch (mode) {
			case 0: {
				super.drawableStateChanged();
				host.postInvalidateOnAnimation();
			}
			break;
			default: {
				super.drawableStateChanged();
			}
			break;
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		switch (mode) {
			case 0: {
				super.onDraw(canvas);
			}
			break;
			default: {
				super.onDraw(canvas);
				getWidth();
				getHeight();
			}
			break;
		}
	}

	public PreviewOverlayView(CameraOverlayView host, MainActivity context) {
		super(context);
		this.mode = 1;
		this.host = host;
		new Paint(3);
		setWillNotDraw(false);
	}
}
