package json;

import I1.q_2;

/**
 * Parses JSON text into the app's JSON tree; malformed text fails with a RuntimeException.
 */
public final class JsonText {
    private JsonText() {
    }

    public static q_2 parse(String text) {
        return w0.a_2.q(text);
    }
}
