// Stand-in under the minified name the code uses for RecyclerView.ItemDecoration (androidx.recyclerview 1.3.2,
// served): b is the draw pass under the items.
package Z;

import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

public abstract class H_2 extends RecyclerView.ItemDecoration {
    /** Draws under the items. */
    public void b(Canvas canvas, RecyclerView parent) {
    }

    @Override
    public final void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        b(canvas, parent);
    }
}
