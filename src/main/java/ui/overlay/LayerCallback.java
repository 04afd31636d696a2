/*
 * Window-insets animation callback tied to an OverlayHolder, acting on animations whose type mask
 * intersects 0x207. onPrepare increments a counter on every layer of the holder. onStart records
 * which sides change between the lower and upper bounds, and onProgress turns those records into
 * per-side fractions. onEnd drops the record and decrements the counters. Side flags live in
 * flagsByLayer, keyed by the animation object, so an animation contributes to onProgress only
 * after its onStart has run.
 */
package ui.overlay;

import Messages.ShapeFactory;

import android.graphics.RectF;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class LayerCallback extends WindowInsetsAnimationCompat.Callback {
    public final OverlayHolder owner;
    /**
     * Maps each running animation to its side bits: 1 left, 2 top, 4 right, 8 bottom.
     */
    public final HashMap flagsByLayer;

    @Override
    public final void onEnd(WindowInsetsAnimationCompat layer) {
        if ((layer.getTypeMask() & 0x207) != 0) {
            flagsByLayer.remove(layer);
            OverlayHolder holder = this.owner;
            for (int i = holder.layers.size() - 1; i >= 0; i--) {
                ReferenceCounter counter = (ReferenceCounter) holder.layers.get(i);
                // Only a counter that drops from a positive value to exactly 0 triggers the
                // children check. A counter already at 0 or below just goes further negative.
                int prev = counter.refCount;
                boolean wasPositive = prev > 0;
                int next = prev - 1;
                counter.refCount = next;
                if (wasPositive && next == 0) {
                    ArrayList children = counter.children;
                    int j = children.size() - 1;
                    if (j >= 0) {
                        // A layer with any child makes errorAt throw out of the callback, so later
                        // layers in the loop are not decremented.
                        throw ShapeFactory.errorAt(j, children);
                    }
                }
            }
        }
    }

    @Override
    public final void onPrepare(WindowInsetsAnimationCompat layer) {
        if ((layer.getTypeMask() & 0x207) != 0) {
            OverlayHolder holder = this.owner;
            for (int i = holder.layers.size() - 1; i >= 0; i--) {
                ReferenceCounter counter = (ReferenceCounter) holder.layers.get(i);
                counter.refCount++;
            }
        }
    }

    @Override
    public final WindowInsetsCompat onProgress(WindowInsetsCompat initial, List list) {
        // Every side starts at 1 and is replaced by an animation's interpolated fraction only
        // where its bit is set. The loop runs backward, so with several animations the one nearest
        // index 0 writes last and wins.
        RectF bounds = new RectF(1.0F, 1.0F, 1.0F, 1.0F);
        for (int i = list.size() - 1; i >= 0; i--) {
            WindowInsetsAnimationCompat layer = (WindowInsetsAnimationCompat) list.get(i);
            Integer squareFlags = (Integer) flagsByLayer.get(layer);
            if (squareFlags != null) {
                int flags = squareFlags;
                float radius = layer.getInterpolatedFraction();
                // For example, flags 10 with a fraction of 0.25 leaves bounds at (1, 0.25, 1,
                // 0.25).
                if ((flags & 1) != 0) bounds.left = radius;
                if ((flags & 2) != 0) bounds.top = radius;
                if ((flags & 4) != 0) bounds.right = radius;
                if ((flags & 8) != 0) bounds.bottom = radius;
            }
        }
        OverlayHolder holder = this.owner;
        holder.getClass();
        // 519 is 0x207 in decimal, the same mask the other callbacks test.
        Insets.max(initial.getInsets(519), initial.getInsets(64));
        ArrayList layers = holder.layers;
        for (int i = layers.size() - 1; i >= 0; --i) {
            ArrayList children = ((ReferenceCounter) layers.get(i)).children;
            int j = children.size() - 1;
            if (j >= 0) {
                throw ShapeFactory.errorAt(j, children);
            }
        }
        // The incoming insets are returned unchanged.
        return initial;
    }

    @Override
    public final WindowInsetsAnimationCompat.BoundsCompat onStart(WindowInsetsAnimationCompat layer, WindowInsetsAnimationCompat.BoundsCompat graph) {
        if ((layer.getTypeMask() & 0x207) != 0) {
            Insets prev = graph.getLowerBound();
            // Each side that differs between the lower and the upper bound sets its bit. If only
            // top and bottom differ, flags is 2 | 8 = 10.
            boolean changedLeft = prev.left != graph.getUpperBound().left;
            int flags = changedLeft ? 1 : 0;
            if (prev.top != graph.getUpperBound().top) flags |= 2;
            if (prev.right != graph.getUpperBound().right) flags |= 4;
            if (prev.bottom != graph.getUpperBound().bottom) flags |= 8;
            flagsByLayer.put(layer, flags);
        }
        return graph;
    }

    public LayerCallback(OverlayHolder owner) {
        super(0);
        this.owner = owner;
        this.flagsByLayer = new HashMap();
    }
}
