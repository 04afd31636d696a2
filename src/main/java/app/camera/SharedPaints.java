package app.camera;

import android.graphics.Paint;

/**
 * One Paint shared by all callers. A setting changed by one affects every user.
 */
public abstract class SharedPaints {

    // anti-alias, bitmap filtering and dithering
    public static final Paint filteredPaint = new Paint(7);
}
