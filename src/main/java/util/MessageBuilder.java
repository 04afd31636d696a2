package util;

/**
 * The code keeps some small enums as 1-based int codes (0 means none); ordinal turns such a code
 * into the 0-based position that a switch tests.
 */
public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static int ordinal(int code) {
        if (code == 0) throw new NullPointerException("No value for this enum code");
        return code - 1;
    }
}
