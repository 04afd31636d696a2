/*
 * Holds a read-only copy of one option's settings: key, title, choices, defaults, named groups of
 * lists, and the multiSelect and required flags. The constructor copies each map into a new
 * LinkedHashMap, which keeps insertion order, so later changes to the caller's maps don't show
 * through.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConfigSnapshot {

    public final Map choices;
    public final Map defaults;
    public final Map groups;
    public final String key;
    public final String title;
    public final boolean multiSelect;
    public final boolean required;

    public ConfigSnapshot(String key, String title, LinkedHashMap choices, LinkedHashMap defaults,
                          LinkedHashMap groups, boolean multiSelect, boolean required) {
        this.key = key;
        this.title = title;
        this.choices = Collections.unmodifiableMap(new LinkedHashMap<>(choices));
        this.defaults = Collections.unmodifiableMap(new LinkedHashMap<>(defaults));
        Map frozenGroups = new LinkedHashMap<>();
        // Each group list is copied and wrapped on its own, since wrapping only the outer map
        // would leave the caller's lists shared; a group value that is not a Collection throws
        // ClassCastException.
        for (Map.Entry entry : ((Set<Map.Entry>) groups.entrySet())) {
            List copy = new ArrayList((Collection) entry.getValue());
            frozenGroups.put((String) entry.getKey(), Collections.unmodifiableList(copy));
        }
        this.groups = Collections.unmodifiableMap(frozenGroups);
        this.multiSelect = multiSelect;
        this.required = required;
    }

}
