// Stand-in under the name the code uses for the base of its RecyclerView view holders
// (RecyclerView.ViewHolder, androidx.recyclerview 1.3.2, served; see Z.ViewHolder).
package AnimatorListeners;

import android.view.View;

public class ViewHolder extends Z.a0_2 {
    public ViewHolder(View itemView) {
        super(itemView);
    }
}
