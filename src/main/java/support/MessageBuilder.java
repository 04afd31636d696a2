package support;

/**
 * Value lists of the app's numbered choices, kept as 1-based codes.
 */
public final class MessageBuilder {
    private MessageBuilder() {
    }

    /** The codes 1 to count, in order; e.g. 3 gives {1, 2, 3}. */
    public static int[] values(int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = i + 1;
        }
        return values;
    }
}
