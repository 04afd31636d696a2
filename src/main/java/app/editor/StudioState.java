package app.editor;

import java.util.LinkedHashMap;

/**
 * Mutable builder of a compact panel state (the studio's EditBuilder / CompactStateBuilder). Panel,
 * secondary and backend are fixed at construction. The six maps keep insertion order.
 */
public final class StudioState {
  public final String panel;
  public final String secondary;
  public final String backend;
  public String quickAction;
  public String document;
  public boolean canUndo;
  public boolean canRedo;
  public String selectedLayerID;
  public final LinkedHashMap strings = new LinkedHashMap();
  public final LinkedHashMap values = new LinkedHashMap();
  public final LinkedHashMap toggles = new LinkedHashMap();
  public final LinkedHashMap colors = new LinkedHashMap();
  public final LinkedHashMap texts = new LinkedHashMap();
  public final LinkedHashMap options = new LinkedHashMap();

  public StudioState(String panel, String secondary, String backend) {
    this.panel = panel;
    this.secondary = secondary;
    this.backend = backend;
  }
}
