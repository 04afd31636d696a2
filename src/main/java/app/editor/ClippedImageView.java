/*
 * An ImageView whose drawing can be confined to its own bounds, depending on a mode fixed at
 * construction.
 */
package app.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public final class ClippedImageView extends ImageView {
    public final int mode;

    public ClippedImageView(Context context, int mode) {
        super(context);
        this.mode = mode;
    }

    @Override
    public void onDraw(Canvas canvas) {
        switch (this.mode) {
            // Mode 1 clips to the view's rectangle before drawing. save and restoreToCount keep
            // that clip from affecting anything drawn on the canvas afterwards. Any other mode
            // draws without the extra clip.
            case 1:
                int save = canvas.save();
                canvas.clipRect(0, 0, getWidth(), getHeight());
                super.onDraw(canvas);
                canvas.restoreToCount(save);
                return;
            default:
                super.onDraw(canvas);
                return;
        }
    }
}
