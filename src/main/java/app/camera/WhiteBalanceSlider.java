/*
 * Draws a two-axis white balance pad and turns touches into a colour temperature of 2000 to 10000
 * K along x and a tint from +150 at the top to -150 at the bottom along y. onTouchEvent starts a
 * drag only in the top 48 dp, and each down, move and up goes through updateFromTouch. That method
 * stores the values, refreshes the accessibility text and redraws. When an owner with a listener
 * is attached, it also writes the values to the activity's settings as custom mode and schedules a
 * delayed update. onSizeChanged rebuilds the two gradients that onDraw layers under a dashed
 * crosshair, the thumb and a value pill.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import app.input.CallbackDispatcher;

import com.mm.camera.MainActivity;

public final class WhiteBalanceSlider extends View {
    /**
     * Paint, path and rectangle are reused by every onDraw call.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG); public final Path roundPath = new Path(); public final RectF bounds = new RectF();
    public final android.graphics.Typeface labelTypeface = android.graphics.Typeface.create("sans-serif-rounded", android.graphics.Typeface.BOLD);
    public LinearGradient horizontalGradient; public LinearGradient verticalGradient;
    /**
     * temperature starts at 5500 K and tint at 0; density converts dp to pixels and is at least
     * 0.1.
     */
    public CallbackDispatcher owner; public boolean dragging; public float temperature = 5500f, tint, density;
    public DashPathEffect dashEffect;
    public WhiteBalanceSlider(MainActivity context) { super(context); density = Math.max(0.1f, context.getResources().getDisplayMetrics().density); setClickable(true); setFocusable(true); dashEffect = new DashPathEffect(new float[]{toPixels(2), toPixels(2)}, 0); setContentDescription(formatTemperature()); }
    /**
     * Rounds dp to whole pixels, e.g. 7 dp at density 2.75 is 19.25, rounded to 19.
     */
    public final int toPixels(float value) { return Math.round(value * density); }
    /**
     * Rounds both values half away from zero, e.g. 6123.5 K and tint -2.5 give "6124K -3".
     */
    public final String formatTemperature() { return (int) (temperature >= 0 ? Math.floor(temperature + 0.5f) : Math.ceil(temperature - 0.5f)) + "K " + (int) (tint >= 0 ? Math.floor(tint + 0.5f) : Math.ceil(tint - 0.5f)); }
    /**
     * Width and height are at least 1, so a view not yet laid out does not divide by zero. On a
     * 400 × 200 view a touch at (100, 50) gives 2000 + 0.25 × 8000 = 4000 K and a tint of 150 -
     * 0.25 × 300 = 75. Each pushed change bumps whiteBalanceUpdateToken and posts an update 80 ms
     * later carrying that token.
     */
    public final void updateFromTouch(float x, float y) { float w = Math.max(1f, getWidth()), h = Math.max(1f, getHeight()); float xValue = Fingerprints.clamp(x / w, 0f, 1f), yValue = Fingerprints.clamp(y / h, 0f, 1f); temperature = 2000f + xValue * 8000f; tint = 150f - yValue * 300f; setContentDescription(formatTemperature()); invalidate(); CallbackDispatcher callback = owner; if (callback != null) { final float finalTemperature = temperature, finalTint = tint; ControlListener listener = ((QuickControlsView) callback.target).listener; if (listener != null) { MainActivity activity = (MainActivity) ((UiContract) listener).delegate; activity.settings.setSelection("whiteBalanceMode", "custom"); activity.settings.setNumber(finalTemperature, "whiteBalanceTemperature"); activity.settings.setNumber(finalTint, "whiteBalanceTint"); View controls = activity.controlsView; if (controls != null && activity.cameraController != null) { int token = ++activity.whiteBalanceUpdateToken; controls.postDelayed(new ExposureUpdateTask(activity, token, 1), 80L); } activity.refreshControls(); activity.overlay.contextMenuView.setSelectedOption(-1); } } }
    /**
     * With a zero width or height both gradients are cleared, and onDraw then fills with no
     * shader.
     */
    public final void updateGradients(int width, int height) { if (width > 0 && height > 0) { horizontalGradient = new LinearGradient(0, 0, width, 0, new int[]{0xff00ffff, 0xffffffff, 0xffffff00, Color.rgb(255, 45, 85)}, new float[]{0f, 1f / 3f, 2f / 3f, 1f}, Shader.TileMode.CLAMP); verticalGradient = new LinearGradient(0, 0, 0, height, new int[]{Color.argb(128, 255, 255, 255), Color.TRANSPARENT, Color.argb(140, 52, 199, 89)}, new float[]{0f, .5f, 1f}, Shader.TileMode.CLAMP); } else { horizontalGradient = null; verticalGradient = null; } }
    /**
     * Inverts the touch mapping and clamps, so the thumb stays inside the pad: 4000 K with tint 75
     * sits a quarter of the way across and a quarter down. The rounded clip limits the gradients,
     * crosshair and thumb, and it is restored before the pill is drawn.
     */
    @Override public final void onDraw(Canvas canvas) { super.onDraw(canvas); RectF b = bounds; b.set(0, 0, getWidth(), getHeight()); int clip = canvas.save(); Path clipPath = roundPath; clipPath.reset(); clipPath.addRoundRect(b, toPixels(7), toPixels(7), Path.Direction.CW); canvas.clipPath(clipPath); paint.setShader(horizontalGradient); canvas.drawRect(b, paint); paint.setShader(verticalGradient); canvas.drawRect(b, paint); paint.setShader(null); float localX = (Fingerprints.clamp(temperature, 2000f, 10000f) - 2000f) / 8000f, localY = (150f - Fingerprints.clamp(tint, -150f, 150f)) / 300f; float cx = b.left + localX * Math.max(0f, b.width()), cy = b.top + localY * Math.max(0f, b.height()); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(toPixels(1)); paint.setStrokeCap(Paint.Cap.BUTT); paint.setColor(Color.argb(184, 0, 0, 0)); paint.setPathEffect(dashEffect); canvas.drawLine(cx, b.top, cx, b.bottom, paint); canvas.drawLine(b.left, cy, b.right, cy, paint); paint.setPathEffect(null); paint.setStyle(Paint.Style.FILL); paint.setColor(Color.BLACK); float radius = toPixels(22) / 2f; canvas.drawCircle(cx, cy, radius, paint); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(toPixels(2)); paint.setColor(Color.WHITE); canvas.drawCircle(cx, cy, radius - toPixels(1), paint); paint.setStyle(Paint.Style.FILL); canvas.restoreToCount(clip);
                        paint.setShader(null);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setTypeface(labelTypeface);
                        paint.setTextSize(10f * density);
                        paint.setTextAlign(Paint.Align.CENTER);
                        paint.setLetterSpacing(0f);
                        // The pill sits 3 dp from the top. It goes at the left edge when the
                        // temperature is at least 6000 K, which puts the thumb in the right half,
                        // and at the right edge otherwise.
                        String label = formatTemperature(); float pillPaddingX = toPixels(5), pillHeight = toPixels(16); float labelWidth = paint.measureText(label); float pillWidth = labelWidth + pillPaddingX * 2f; float neutralPillLeft = toPixels(3); float pillLeft = temperature >= 6000f ? neutralPillLeft : getWidth() - toPixels(3) - pillWidth; RectF pill = new RectF(pillLeft, neutralPillLeft, pillLeft + pillWidth, neutralPillLeft + pillHeight);
                        // Offsetting by half of ascent plus descent centres the text vertically in
                        // the pill.
                        paint.setColor(Color.argb(158, 0, 0, 0)); canvas.drawRoundRect(pill, pillHeight / 2f, pillHeight / 2f, paint); paint.setColor(Color.WHITE); Paint.FontMetrics fm = paint.getFontMetrics(); float textBaseline = pill.centerY() - (fm.ascent + fm.descent) / 2f; canvas.drawText(label, pill.centerX(), textBaseline, paint); }
    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) { super.onSizeChanged(width, height, oldWidth, oldHeight); updateGradients(width, height); }
    /**
     * Always reports the click as handled.
     */
    @Override public final boolean performClick() { super.performClick(); return true; }
    /**
     * A down outside the top 48 dp, or at a non-finite position, is refused so the gesture goes
     * elsewhere. An accepted drag stops the parent from intercepting until up or cancel. Up
     * applies the final position and fires performClick; cancel ends the drag without changing the
     * values.
     */
    @Override public final boolean onTouchEvent(MotionEvent event) { if (!isEnabled()) return false; switch (event.getActionMasked()) { case MotionEvent.ACTION_DOWN: float dp = event.getY() / density; if (!Float.isFinite(dp) || dp < 0f || dp > 48f) return false; dragging = true; getParent().requestDisallowInterceptTouchEvent(true); setPressed(true); updateFromTouch(event.getX(), event.getY()); return true; case MotionEvent.ACTION_MOVE: if (dragging) { updateFromTouch(event.getX(), event.getY()); return true; } return false; case MotionEvent.ACTION_UP: if (dragging) { updateFromTouch(event.getX(), event.getY()); dragging = false; setPressed(false); getParent().requestDisallowInterceptTouchEvent(false); super.performClick(); return true; } return false; case MotionEvent.ACTION_CANCEL: dragging = false; setPressed(false); getParent().requestDisallowInterceptTouchEvent(false); return true; default: return super.onTouchEvent(event); } } }
