/*
 * Receives a result with its value, a cancellation, a message, or completion.
 */
package app.editor;

public interface ResultCallback {
    public void deliver(String result, CompactValue value, boolean applied);

    public void cancel();

    public void report(String message);

    public void finish();
}
