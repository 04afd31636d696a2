/*
 * An immutable option entry. The identifier is checked by CompactStateBridge.requireCleanString, a
 * null label falls back to the identifier, and a negative sortOrder is clamped to 0.
 */
package app.editor;

import com.mm.camera.editor.CompactStateBridge;

public final class ToolOption {
  public final String identifier;
  public final String label;
  public final boolean selectable;
  public final int sortOrder;

  public ToolOption(String identifier, String label, boolean selectable, int sortOrder) {
    CompactStateBridge.requireCleanString(identifier, "option identifier");
    this.identifier = identifier;
    this.label = label == null ? identifier : label;
    this.selectable = selectable;
    this.sortOrder = Math.max(0, sortOrder);
  }
}
