package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/** The detail screen's dialogs: plain platform alert dialogs. */
public final class DialogBuilder {
    private DialogBuilder() {
    }

    public static AlertDialog.Builder newBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }
}
