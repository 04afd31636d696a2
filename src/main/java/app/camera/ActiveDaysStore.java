package app.camera;

import android.content.Context;

/** The set of days (yyyy-MM-dd) the app was opened on; LOCK guards its read-modify-write. */
public final class ActiveDaysStore {
    public static final Object LOCK = new Object();
    public final Object preferences;

    public ActiveDaysStore(Context context) {
        this.preferences = context.getSharedPreferences("mm-active-days-v1", Context.MODE_PRIVATE);
    }
}
