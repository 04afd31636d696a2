package app.text;

import android.content.res.Resources;

/**
 * A text shown by the migration scene, resolved when it is drawn: a string resource with its
 * format arguments, or, with resource id 0, the literal text given as the only argument (no
 * argument is the empty text).
 */
public final class TextRef {
    public final int resId;
    public final Object[] args;

    public TextRef(int resId, Object... args) {
        this.resId = resId;
        this.args = args;
    }

    public static TextRef of(int resId) {
        return new TextRef(resId);
    }

    public String resolve(Resources resources) {
        if (resId != 0) {
            return resources.getString(resId, args);
        }
        return args.length == 0 ? "" : String.valueOf(args[0]);
    }
}
