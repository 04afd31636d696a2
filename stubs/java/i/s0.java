/* Stand-in: the drawable resolver that the code names i.s0, handing on to AndroidX core's ContextCompat. */
package i;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class s0 {
    public Drawable c(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
