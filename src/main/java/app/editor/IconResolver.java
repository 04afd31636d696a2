/*
 * Maps an action identifier to the name of its icon.
 */
package app.editor;

public interface IconResolver {
    String iconFor(String actionId);
}
