package app.strings;

import android.content.Context;

/**
 * Looks up the app's texts by key: "image_studio.brush_color" is the string resource
 * image_studio_brush_color, in the context's language. A key or source text without such a
 * resource is shown as it is.
 */
public final class StringResources {
    private StringResources() {
    }

    public static String getString(Context context, String key) {
        if (key == null) {
            return "";
        }
        String name = key.replace('.', '_');
        // Resource names hold only letters, digits and underscores.
        if (name.isEmpty() || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            return key;
        }
        int identifier = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return identifier == 0 ? key : context.getString(identifier);
    }

    public static String get(Context context, String key) {
        return getString(context, key);
    }

    public static String lookup(Context context, String key) {
        return getString(context, key);
    }

    public static String localize(Context context, String key) {
        return getString(context, key);
    }

    public static String resolve(Context context, String text) {
        return getString(context, text);
    }
}
