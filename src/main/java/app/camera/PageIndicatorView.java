/*
 * Draws a centred row of page dots for the camera picker, with the selected page opaque white and
 * the others translucent white. Nothing is drawn unless the view is visible, dots are enabled and
 * there are at least two pages.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.mm.camera.CameraPickerActivity;

public final class PageIndicatorView extends BaseOverlayView {
	public boolean visible;
	public int selectedIndex;
	public int pageCount;
	public boolean showDots;

	public PageIndicatorView(CameraPickerActivity context) {
		super(context);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (!visible) return;
		int count = pageCount;
		if (!showDots || count <= 1) return;
		float density = this.density;
		float spacing = density * 7.0f;
		float dotRadius = 3.5f * density;
		float totalWidth = ConstantLookups.scaleOffsetFloat(6.0f, density, count - 1, spacing * count);
		float startX = (getWidth() - totalWidth) / 2.0f;
		// The first dot's centre sits one radius in from the row's left edge. Centres then step 13
		// density units apart, so with density 2 they are 26 px apart.
		float x = startX + dotRadius;
		float y = density * 16.0f;
		for (int i = 0; i < pageCount; i++) {
			Paint paint = this.paint;
			paint.setColor(i == selectedIndex ? -1 : Color.argb(92, 255, 255, 255));
			canvas.drawCircle(x, y, dotRadius, paint);
			x += 13.0f * density;
		}
	}
}
