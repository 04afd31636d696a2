package app.text;

/** Builds a short text (a cache key or message) from parts, then more parts appended. */
public final class MessageBuilder {
    private final StringBuilder text = new StringBuilder();

    private MessageBuilder() {
    }

    public static MessageBuilder of(String... parts) {
        MessageBuilder builder = new MessageBuilder();
        for (String part : parts) builder.text.append(part);
        return builder;
    }

    public static MessageBuilder start(String... parts) {
        return of(parts);
    }

    public static MessageBuilder startWith(String... parts) {
        return of(parts);
    }

    public MessageBuilder append(Object value) {
        text.append(value);
        return this;
    }

    public MessageBuilder append(int value) {
        text.append(value);
        return this;
    }

    @Override
    public String toString() {
        return text.toString();
    }
}
