package support;

/**
 * Message text helpers.
 */
public final class Messages {
    private Messages() {
    }

    /** The three parts joined, e.g. "Invalid More ", "x", " identifier". */
    public static String format(String first, String second, String third) {
        return first + second + third;
    }
}
