// Stand-in under the minified name the code uses for RecyclerView.LayoutParams (androidx.recyclerview 1.3.2, served).
package Z;

import androidx.recyclerview.widget.RecyclerView;

public class LayoutParams extends RecyclerView.LayoutParams {
    public LayoutParams(int width, int height) {
        super(width, height);
    }
}
