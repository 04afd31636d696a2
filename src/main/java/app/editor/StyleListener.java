/*
 * Callback for a continuous style value, with optional reset, clear and ignore hooks.
 */
package app.editor;

public interface StyleListener
{
    void onValueChanged(double value, boolean commit);

    default void onReset() {}

    default void onClear() {}

    default boolean isIgnored()
    {
        return false;
    }
}
