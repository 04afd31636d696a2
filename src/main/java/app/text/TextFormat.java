package app.text;

/** String building used for view tags and asset paths. */
public final class TextFormat {
    private TextFormat() {
    }

    /** prefix followed by the index, such as "photo.editor.curve.channel.2". */
    public static String withIndex(int index, String prefix) {
        return prefix + index;
    }

    public static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) builder.append(part);
        return builder.toString();
    }
}
