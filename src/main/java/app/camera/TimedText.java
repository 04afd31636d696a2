/*
 * Immutable pair of a long timestamp and a string of text.
 */
package app.camera;

public final class TimedText {
    public final long timestamp;
    public final String text;

    public TimedText(long timestamp, String text) {
        this.timestamp = timestamp;
        this.text = text;
    }
}
