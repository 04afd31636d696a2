package app.state;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Remembers the editor's last parameter per module and section, and the scroll positions of its
 * rows, so returning to a section restores them. At most capacity parameters are kept; the least
 * recently remembered goes first.
 */
public final class SelectionMemory {
    public final int capacity;
    public final LinkedHashMap<String, String> parameters;
    public final Map scrollPositions = new HashMap<String, Integer>();
    /** The section last used in each module. */
    public final Map sectionsByModule = new HashMap<String, String>();

    public SelectionMemory(int capacity, byte flags) {
        this.capacity = Math.max(1, capacity);
        parameters = new LinkedHashMap<String, String>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
                return size() > SelectionMemory.this.capacity;
            }
        };
    }

    public static String sectionKey(String module, String section) {
        return module + "/" + section;
    }

    public void remember(String module, String section, String parameter) {
        if (module == null || section == null || parameter == null) return;
        parameters.put(sectionKey(module, section), parameter);
        ((HashMap) sectionsByModule).put(module, section);
    }

    public void storeSelection(String module, String section, String parameter) {
        remember(module, section, parameter);
    }

    public String resolveParameter(String module, String section, String fallback, List available) {
        return restoreParameter(module, section, fallback, available);
    }

    public void record(String module, String section, String parameter) {
        remember(module, section, parameter);
    }

    /** The remembered parameter if it is still available, else the fallback. */
    public String restoreParameter(String module, String section, String fallback, List available) {
        String remembered = parameters.get(sectionKey(module, section));
        if (remembered != null && (available == null || available.contains(remembered))) return remembered;
        return fallback;
    }

    public void saveScroll(int x, String key) {
        ((HashMap) scrollPositions).put(key, Integer.valueOf(x));
    }
}
