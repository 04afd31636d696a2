/*
 * An AutoCloseable that also reports a timestamp as a long.
 */
package app.editor;

public interface TimedResource extends AutoCloseable {
    long getTimestamp();
}
