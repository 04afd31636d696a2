package app.editor;

import java.util.LinkedHashMap;

/**
 * Mutable per-studio holder. Key, kind and source are fixed at construction. The six maps keep
 * insertion order.
 */
public final class StudioState {
  public final String key;
  public final String kind;
  public final String source;
  public String title;
  public String subtitle;
  public boolean visible;
  public boolean enabled;
  public String description;
  public final LinkedHashMap layers = new LinkedHashMap();
  public final LinkedHashMap filters = new LinkedHashMap();
  public final LinkedHashMap overlays = new LinkedHashMap();
  public final LinkedHashMap textItems = new LinkedHashMap();
  public final LinkedHashMap stickers = new LinkedHashMap();
  public final LinkedHashMap shapes = new LinkedHashMap();

  public StudioState(String key, String kind, String source) {
    this.key = key;
    this.kind = kind;
    this.source = source;
  }
}
