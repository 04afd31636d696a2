/*
 * An IllegalArgumentException whose message is msg followed by the value in brackets, such as "bad
 * size [abc]", with an optional cause.
 */
package app.editor;

public final class EditorArgumentException extends IllegalArgumentException {
    public EditorArgumentException(String value, String msg) {
        super(msg + " [" + value + "]");
    }

    public EditorArgumentException(String value, String msg, Exception e) {
        super(msg + " [" + value + "]", e);
    }
}
