/*
 * Single-method callback that maps a double to a CompactValue.
 */
package app.editor;

public interface ValueMapper {
    CompactValue mapValue(double d);
}
