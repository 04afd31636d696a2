/*
 * Runs a collage editor that places input bitmaps on a fixed 2048×3072 virtual canvas and shows
 * that canvas in a centred 2:3 rectangle over a cover-scaled background bitmap. setContent
 * installs the background, the inputs, four crop values per input and the placement list.
 * placementRect turns a placement into canvas coordinates, and both onDraw and the touch hit test
 * use it, so what is drawn and what is selected agree. Touch gestures replace the selected entry
 * in placements with a withTransform copy: one finger moves its anchor, and two fingers scale and
 * rotate it.
 */
package app.camera;

import com.mm.camera.R;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.mm.camera.filtercore.MMFilterCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class CollageView extends View {
    /**
     * Virtual canvas size; anchors are fractions of these values, and placementRect returns
     * rectangles in these units.
     */
    private static final float CANVAS_WIDTH = 2048f;
    private static final float CANVAS_HEIGHT = 3072f;
    private static final float PORTRAIT_ASPECT = 2f / 3f; // width / height for portrait preview.

    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Bitmap sourceBitmap;
    public List inputBitmaps = Collections.emptyList();
    public final ArrayList placements = new ArrayList();
    /**
     * Holds four floats per input, read at inputIndex * 4 as crop left, top, width and height,
     * each multiplied by the bitmap's width or height and the placement scale.
     */
    public float[] inputSizes = new float[0];
    /**
     * -1 means nothing is selected; otherwise this is an index into placements, outlined when
     * drawn and changed by gestures.
     */
    public int selectedIndex = -1;
    public float lastTouchX, lastTouchY;
    /**
     * Baseline for a two-finger gesture, captured on ACTION_POINTER_DOWN; a pinchStartDistance of
     * 0 means no pinch is active.
     */
    public float pinchStartDistance, pinchStartAngle, pinchStartScale, pinchStartRotation;

    public CollageView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
        outlinePaint.setColor(Color.rgb(10, 132, 255));
        setContentDescription(context.getString(R.string.collage_preview_description));
    }

    public final void setContent(Bitmap source, List inputs, float[] sizes, List layout) {
        sourceBitmap = source;
        inputBitmaps = inputs;
        placements.clear();
        placements.addAll(layout);
        // The sizes are cloned, so later writes to the caller's array do not change what is drawn.
        inputSizes = sizes.clone();
        // An existing selection is kept but clamped to the last index, and with no selection the
        // last, topmost placement is chosen. For example, selection 5 with 3 placements becomes 2,
        // and an empty layout gives -1.
        selectedIndex = placements.isEmpty() ? -1 : Math.min(selectedIndex < 0 ? placements.size() - 1 : selectedIndex, placements.size() - 1);
        invalidate();
    }

    public final RectF displayRect() {
        float availableWidth = getWidth();
        float availableHeight = getHeight();
        float width = availableWidth;
        float height = availableHeight;
        // The 2:3 box is fitted inside the view. For a 1080×1920 view, 0.5625 is not above 0.667,
        // so the height becomes 1620 and the box's top is 150. Math.max avoids dividing by a zero
        // height before layout.
        if (availableWidth / Math.max(1f, availableHeight) > PORTRAIT_ASPECT) {
            width = availableHeight * PORTRAIT_ASPECT;
        } else {
            height = availableWidth / PORTRAIT_ASPECT;
        }
        return new RectF((getWidth() - width) * .5f, (getHeight() - height) * .5f,
                (getWidth() + width) * .5f, (getHeight() + height) * .5f);
    }

    public final RectF placementRect(MMFilterCore.CollagePlacement placement, Bitmap source) {
        int offset = placement.inputIndex * 4;
        float leftCrop = inputSizes[offset] * source.getWidth() * placement.scale;
        float topCrop = inputSizes[offset + 1] * source.getHeight() * placement.scale;
        float widthCrop = inputSizes[offset + 2] * source.getWidth() * placement.scale;
        float heightCrop = inputSizes[offset + 3] * source.getHeight() * placement.scale;
        // The anchor marks the centre of the crop, not of the bitmap. With a 1000 px wide source,
        // scale 1, crop left 0.25, crop width 0.5 and anchorX 0.5, left = 1024 - 250 - 250 = 524,
        // so the crop's centre lands on x = 1024.
        float left = placement.anchorX * CANVAS_WIDTH - leftCrop - widthCrop * .5f;
        float top = placement.anchorY * CANVAS_HEIGHT - topCrop - heightCrop * .5f;
        return new RectF(left, top,
                left + source.getWidth() * placement.scale,
                top + source.getHeight() * placement.scale);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF destination = displayRect();
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            // Taking the larger ratio makes the background cover the whole box, and the clip below
            // trims the overflow.
            float scale = Math.max(destination.width() / sourceBitmap.getWidth(),
                    destination.height() / sourceBitmap.getHeight());
            float width = sourceBitmap.getWidth() * scale;
            float height = sourceBitmap.getHeight() * scale;
            RectF background = new RectF(destination.centerX() - width * .5f, destination.centerY() - height * .5f,
                    destination.centerX() + width * .5f, destination.centerY() + height * .5f);
            canvas.save();
            canvas.clipRect(destination);
            canvas.drawBitmap(sourceBitmap, null, background, bitmapPaint);
            canvas.restore();
        }

        float displayXScale = destination.width() / CANVAS_WIDTH;
        float displayYScale = destination.height() / CANVAS_HEIGHT;
        // Placements are drawn in list order, so later ones appear on top; the touch loop walks
        // backwards to match.
        for (int i = 0; i < placements.size(); i++) {
            MMFilterCore.CollagePlacement placement = (MMFilterCore.CollagePlacement) placements.get(i);
            if (placement.inputIndex < 0 || placement.inputIndex >= inputBitmaps.size()) continue;
            Bitmap input = (Bitmap) inputBitmaps.get(placement.inputIndex);
            RectF rect = placementRect(placement, input);
            canvas.save();
            // Moves the origin to the rectangle's centre in view pixels, then rotates and scales
            // about it, so each bitmap is drawn centred at its own origin.
            canvas.translate(destination.left + (rect.left + rect.width() * .5f) * displayXScale,
                    destination.top + (rect.top + rect.height() * .5f) * displayYScale);
            canvas.rotate(placement.rotationDegrees);
            canvas.scale(placement.scale * displayXScale, placement.scale * displayYScale);
            canvas.drawBitmap(input, -input.getWidth() * .5f, -input.getHeight() * .5f, bitmapPaint);
            canvas.restore();
            // The outline is the unrotated placement rectangle mapped to view space.
            if (i == selectedIndex) {
                RectF displayed = new RectF(destination.left + rect.left * displayXScale,
                        destination.top + rect.top * displayYScale,
                        destination.left + rect.right * displayXScale,
                        destination.top + rect.bottom * displayYScale);
                canvas.drawRect(displayed, outlinePaint);
            }
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false when there are no placements leaves the gesture unconsumed.
        if (placements.isEmpty()) return false;
        RectF display = displayRect();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchX = event.getX();
                lastTouchY = event.getY();
                // Converts view pixels into virtual canvas units so they can be compared with
                // placementRect results.
                float contentX = (lastTouchX - display.left) * CANVAS_WIDTH / Math.max(1f, display.width());
                float contentY = (lastTouchY - display.top) * CANVAS_HEIGHT / Math.max(1f, display.height());
                selectedIndex = -1;
                // Topmost placement under the finger wins.
                for (int i = placements.size() - 1; i >= 0; i--) {
                    MMFilterCore.CollagePlacement placement = (MMFilterCore.CollagePlacement) placements.get(i);
                    RectF rect = placementRect(placement, (Bitmap) inputBitmaps.get(placement.inputIndex));
                    // The hit test uses the axis-aligned rectangle, and rotation is not taken into
                    // account.
                    if (rect.contains(contentX, contentY)) {
                        selectedIndex = i;
                        break;
                    }
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A baseline is recorded only when a placement is selected; otherwise ACTION_MOVE
                // returns early.
                if (event.getPointerCount() >= 2 && selectedIndex >= 0) {
                    pinchStartDistance = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                    pinchStartAngle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                            event.getX(1) - event.getX(0)));
                    MMFilterCore.CollagePlacement placement = (MMFilterCore.CollagePlacement) placements.get(selectedIndex);
                    pinchStartScale = placement.scale;
                    pinchStartRotation = placement.rotationDegrees;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (selectedIndex < 0) return true;
                MMFilterCore.CollagePlacement current = (MMFilterCore.CollagePlacement) placements.get(selectedIndex);
                // Scaling is relative to the baseline distance, so a positive pinchStartDistance
                // is required, which also guards against dividing by zero.
                if (event.getPointerCount() >= 2 && pinchStartDistance > 0f) {
                    float distance = (float) Math.hypot(event.getX(1) - event.getX(0), event.getY(1) - event.getY(0));
                    float scale = distance / pinchStartDistance;
                    Bitmap input = (Bitmap) inputBitmaps.get(current.inputIndex);
                    // Caps the scaled bitmap at twice the canvas size. For a 2048×1536 input, the
                    // maximum is min(2, 4) = 2, and the minimum is always 0.02.
                    float maximum = Math.min(4096f / input.getWidth(), 6144f / input.getHeight());
                    scale = Math.max(.02f, Math.min(maximum, pinchStartScale * scale));
                    float angle = pinchStartRotation + (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
                            event.getX(1) - event.getX(0))) - pinchStartAngle;
                    // Clamps the accumulated rotation to one full turn either way.
                    angle = Math.max(-360f, Math.min(360f, angle));
                    placements.set(selectedIndex, current.withTransform(current.anchorX, current.anchorY, scale, angle));
                } else {
                    // The finger's movement becomes a fraction of the displayed box, which matches
                    // the anchor's 0–1 range, and the result is clamped to stay on the canvas.
                    float deltaX = (event.getX() - lastTouchX) / Math.max(1f, display.width());
                    float deltaY = (event.getY() - lastTouchY) / Math.max(1f, display.height());
                    float anchorX = Math.max(0f, Math.min(1f, current.anchorX + deltaX));
                    float anchorY = Math.max(0f, Math.min(1f, current.anchorY + deltaY));
                    placements.set(selectedIndex, current.withTransform(anchorX, anchorY, current.scale,
                            current.rotationDegrees));
                    // lastTouch is updated only while dragging. That is why ACTION_POINTER_UP
                    // resets it, so the drag does not jump when one finger lifts.
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The drag continues from the finger that stays down.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastTouchX = event.getX(remaining);
                lastTouchY = event.getY(remaining);
                return true;
            case MotionEvent.ACTION_UP:
                // Clearing the baseline makes the next ACTION_MOVE drag unless a new pinch
                // baseline is recorded.
                pinchStartDistance = 0f;
                return true;
            case MotionEvent.ACTION_CANCEL:
                pinchStartDistance = 0f;
                return true;
        }
        return true;
    }
}
