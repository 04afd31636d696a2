/*
 * Empty marker interface with no members to implement.
 */
package app.editor;

public interface StudioTag {
}
