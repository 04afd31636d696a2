package text;

/** String building helpers of the studio. */
public final class StringUtil {
    private StringUtil() {}

    /** A builder holding the parts in order, for callers that append more. */
    public static StringBuilder builder(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) builder.append(part);
        return builder;
    }
}
