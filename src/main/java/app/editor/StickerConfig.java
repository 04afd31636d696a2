package app.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An immutable snapshot of a StudioState, copied in the constructor, so later changes to the
 * state's maps do not show here.
 */
public final class StickerConfig {
    public final String name;
    public final String subtitle;
    public final String iconKey;
    public final String previewKey;
    public final String swatchKey;
    public final Map attributes;
    public final Map parameters;
    public final Map options;
    public final Map labels;
    public final Map extras;
    public final Map groupedValues;
    public final String assetName;
    public final boolean visible;
    public final boolean selectable;
    public StickerConfig(StudioState state) {
        super();
        name = state.key;
        subtitle = state.kind;
        iconKey = state.source;
        previewKey = state.title;
        swatchKey = state.subtitle;
        // LinkedHashMap copies keep the source iteration order. A null source map throws
        // NullPointerException.
        attributes = Collections.unmodifiableMap(new LinkedHashMap(state.layers));
        parameters = Collections.unmodifiableMap(new LinkedHashMap(state.filters));
        options = Collections.unmodifiableMap(new LinkedHashMap(state.overlays));
        labels = Collections.unmodifiableMap(new LinkedHashMap(state.textItems));
        extras = Collections.unmodifiableMap(new LinkedHashMap(state.stickers));
        Map copy = new LinkedHashMap();
        // Each grouped value is copied into an unmodifiable list, so the lists are frozen one
        // level deep as well.
        for (Map.Entry entry : state.shapes.entrySet()) {
            copy.put(
                    entry.getKey(),
                    Collections.unmodifiableList(new ArrayList((Collection) entry.getValue()))
            );
        }
        groupedValues = Collections.unmodifiableMap(copy);
        assetName = state.description;
        visible = state.enabled;
        selectable = state.visible;
    }
}
