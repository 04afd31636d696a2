/*
 * Loading indicator that starts hidden. scheduleShow posts a runnable 180 ms later, and
 * hideSpinner cancels it, hides the view and logs how long it was visible. onDraw animates the
 * spinner by requesting another frame each time it draws.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import app.camera.ViewTaskRunnable;
import com.mm.camera.R;

public final class LoadingSpinnerView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public ViewTaskRunnable pendingShow;
    public boolean spinning;
    public long shownAtMs;

    public LoadingSpinnerView(Activity activity) {
        super(activity);
        setTag("editor.preview.progress");
        setContentDescription(activity.getString(R.string.image_studio_export_accessibility_loading));
        setClickable(false);
        setFocusable(false);
        setVisibility(View.GONE);
    }

    public void scheduleShow() {
        // The spinning flag stops repeat calls from posting a second runnable before hideSpinner
        // resets it.
        if (spinning) return;
        spinning = true;
        postDelayed(pendingShow = new ViewTaskRunnable(7, this), 180L);
    }

    public void hideSpinner() {
        // Logs only when shownAtMs is nonzero, then resets it so each showing is logged once.
        if (shownAtMs != 0) {
            Log.d(
                    "MMPhotoPreviewPerf",
                    "loadingVisibleMs=" + (SystemClock.elapsedRealtime() - shownAtMs));
            shownAtMs = 0;
        }
        spinning = false;
        if (pendingShow != null) {
            removeCallbacks(pendingShow);
            pendingShow = null;
        }
        setVisibility(View.GONE);
    }

    @Override
    public void onDetachedFromWindow() {
        // Hiding on detach removes the pending runnable so it cannot run after the view leaves the
        // window.
        hideSpinner();
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float width = getWidth();
        float height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(220, 28, 27, 31));
        canvas.drawRoundRect(0, 0, width, height, 8f * density, 8f * density, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.2f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
        float inset = 13f * density;
        // One full turn every 900 ms: at uptime 450 mod 900 the phase is 180, so the 265-degree
        // arc starts at 90 degrees.
        float phase = (SystemClock.uptimeMillis() % 900L) * 360f / 900f;
        canvas.drawArc(inset, inset, width - inset, height - inset, phase - 90f, 265f, false, paint);
        paint.setStyle(Paint.Style.FILL);
        // Requests the next frame about 32 ms later, so the arc keeps moving for as long as the
        // view is drawn.
        postInvalidateDelayed(32L);
    }
}
