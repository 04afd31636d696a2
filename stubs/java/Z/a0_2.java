// Stand-in under the second minified name the code uses for RecyclerView.ViewHolder (see Z.ViewHolder).
package Z;

import android.view.View;

public class a0_2 extends ViewHolder {
    public a0_2(View itemView) {
        super(itemView);
    }
}
