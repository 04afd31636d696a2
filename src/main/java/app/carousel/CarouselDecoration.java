/*
 * Draws one stroke per entry in items during the RecyclerView's draw pass, reusing a single Paint.
 * For each entry it blends the colour from magenta towards blue. A horizontal carousel gets a
 * vertical line at x = 0 from its top edge to its bottom. Any other orientation gets a horizontal
 * line at y = 0 from its left edge to its right. parentEdge supplies those edges.
 */
package app.carousel;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.carousel.CarouselLayoutManager;

import app.compat.LibraryMembers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Item decoration that draws one line per carousel item along the carousel's edge.
 */
public final class CarouselDecoration extends RecyclerView.ItemDecoration {

    /**
     * Shared by every line; onDraw resets its width and colour on each pass, so the constructor's
     * values last only until the first draw.
     */
    public final Paint strokePaint = new Paint();

    public final List<CarouselItem> items = new ArrayList<>();

    public CarouselDecoration() {
        strokePaint.setStrokeWidth(5f);
        strokePaint.setColor(Color.MAGENTA);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // stroke width dimension resource
        strokePaint.setStrokeWidth(parent.getResources().getDimension(2131099891));

        for (final CarouselItem item : items) {

            // blend fraction from magenta towards blue; always zero
            float ratio = 0.0f;

            // Each channel is start·(1 − ratio) + end·ratio. With ratio 0, alpha stays 255 and the
            // colour is pure magenta. Ratio 0.5 would give red 255·0.5 + 0·0.5 = 127.5, which the
            // int cast truncates to 127.
            final float value =
                    Color.alpha(Color.MAGENTA) * (1 - ratio)
                            + Color.alpha(Color.BLUE) * ratio;

            int alpha = (int) value;
            int red = (int) (Color.red(Color.MAGENTA) * (1 - ratio)
                    + Color.red(Color.BLUE) * ratio);
            int green = (int) (Color.green(Color.MAGENTA) * (1 - ratio)
                    + Color.green(Color.BLUE) * ratio);
            int blue = (int) (Color.blue(Color.MAGENTA) * (1 - ratio)
                    + Color.blue(Color.BLUE) * ratio);

            strokePaint.setColor(Color.argb(alpha, red, green, blue));

            // The cast throws ClassCastException unless the RecyclerView's layout manager is a
            // CarouselLayoutManager.
            if (((CarouselLayoutManager) parent.getLayoutManager()).isHorizontal()) {
                c.drawLine(0, parentEdge(parent, "getParentTop"),
                        0,
                        parentEdge(parent, "getParentBottom"),
                        strokePaint);
            } else {
                c.drawLine(parentEdge(parent, "getParentLeft"),
                        0,
                        parentEdge(parent, "getParentRight"),
                        0,
                        strokePaint);
            }
        }
    }

    /** The carousel's edges come from its orientation helper, private to CarouselLayoutManager. */
    private static int parentEdge(RecyclerView parent, String edge) {
        return (Integer) LibraryMembers.call(parent.getLayoutManager(), CarouselLayoutManager.class, edge, new Class<?>[0]);
    }

}
