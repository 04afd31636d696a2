package strings;

/** Joins message parts into one string. */
public final class TextConcat {
    private TextConcat() {}

    public static String join(String... parts) {
        StringBuilder text = new StringBuilder();
        for (String part : parts) text.append(part);
        return text.toString();
    }
}
