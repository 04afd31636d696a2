/*
 * Strings, values, toggles, colors and texts are shallow copies that keep insertion order; options
 * also copies each list value.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable snapshot of a StudioState (the studio's compact panel state), copied in the constructor, so later changes to the
 * state's maps do not show here.
 */
public final class StickerConfig {
    public final String panel;
    public final String secondary;
    public final String backend;
    public final String quickAction;
    public final String document;
    public final Map strings;
    public final Map values;
    public final Map toggles;
    public final Map colors;
    public final Map texts;
    public final Map options;
    public final String selectedLayerID;
    public final boolean canRedo;
    public final boolean canUndo;
    public StickerConfig(StudioState state) {
        super();
        panel = state.panel;
        secondary = state.secondary;
        backend = state.backend;
        quickAction = state.quickAction;
        document = state.document;
        // The entries are copied, but the value objects are shared with the state.
        strings = Collections.unmodifiableMap(new LinkedHashMap(state.strings));
        values = Collections.unmodifiableMap(new LinkedHashMap(state.values));
        toggles = Collections.unmodifiableMap(new LinkedHashMap(state.toggles));
        colors = Collections.unmodifiableMap(new LinkedHashMap(state.colors));
        texts = Collections.unmodifiableMap(new LinkedHashMap(state.texts));
        // Each options value is cast to Collection, so a non-collection value throws
        // ClassCastException, and a null value fails when it is copied into the ArrayList. Both
        // the map and every list are read-only.
        Map copy = new LinkedHashMap();
        for (Map.Entry entry : (java.util.Set<Map.Entry>) state.options.entrySet()) {
            copy.put(
                    entry.getKey(),
                    Collections.unmodifiableList(new ArrayList((Collection) entry.getValue()))
            );
        }
        options = Collections.unmodifiableMap(copy);
        selectedLayerID = state.selectedLayerID;
        canRedo = state.canRedo;
        canUndo = state.canUndo;
    }
}
