/*
 * Holds final fields that describe an effect set: its target bindings, dimensions, labels and
 * layer position. It also keeps an enum-keyed lookup from toolbar shortcut to binding, which
 * answers whether a shortcut is enabled.
 */
package app.camera;

import util.ListUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class EffectSet {

    public final List<TargetBinding> items;
    public final List<Integer> secondaryItems;

    public final int width, height;
    public final String name;
    public final boolean enabled;
    public final String label;

    public final int layerCount;
    
    public final int layerIndex;
    
    public final String tag;

    public final Map<ToolbarShortcut, TargetBinding> byKind;

    public EffectSet(
            ArrayList<TargetBinding> items, 
            List<Integer> secondaryItems,
            int width, 
            int height, 
            String name, 
            boolean enabled, 
            String label,
            int layerCount, 
            int layerIndex,
            String tag) {
        this.items = ListUtil.copyList(items);
        this.secondaryItems = ListUtil.copyList(secondaryItems);
        this.width = width;
        this.height = height;
        this.name = name;
        this.enabled = enabled;
        this.label = label;
        this.layerCount = layerCount;
        this.layerIndex = layerIndex;
        this.tag = tag;

        // The lookup is built from the items argument. If two bindings share a target, the later
        // one in list order is kept.
        EnumMap<ToolbarShortcut, TargetBinding> index = new EnumMap<>(ToolbarShortcut.class);
        for (TargetBinding item : items) {
            index.put(item.target, item);
        }
        // The lookup is wrapped as unmodifiable, so callers cannot change it.
        byKind = Collections.unmodifiableMap(index);
    }

    public boolean isEnabled(ToolbarShortcut kind) {
        // A shortcut with no binding counts as disabled.
        TargetBinding item = byKind.get(kind);
        return item != null && item.enabled;
    }

}
