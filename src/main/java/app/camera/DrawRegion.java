/*
 * Pairs a mutable RectF, all zeros at first, with the PressableView it belongs to.
 */
package app.camera;

import android.graphics.RectF;

/**
 * PressableView に対応する描画領域の矩形を保持する。
 */
public final class DrawRegion {

    public final RectF bounds = new RectF();

    public final PressableView owner;

    public DrawRegion(PressableView owner) {
        this.owner = owner;
    }
}
