package app.transfer;

import android.text.InputType;
import android.widget.EditText;

/** Input helpers shared by the text fields. */
public final class InputUtils {
    private InputUtils() {
    }

    /** A field takes typed text unless its input type is TYPE_NULL (a pick-only dropdown). */
    public static boolean isEditable(EditText field) {
        return field.getInputType() != InputType.TYPE_NULL;
    }
}
