package app.state;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * A snapshot of a compact panel's values, keyed by parameter identifier. CompactPanelView hands
 * it to the ResultCallback2 binders of the rows it built.
 */
public final class UiState {
    public final LinkedHashMap<String, Double> doubleValues = new LinkedHashMap<>();
    public final LinkedHashMap<String, String> stringValues = new LinkedHashMap<>();
    public final LinkedHashMap<String, Boolean> booleanValues = new LinkedHashMap<>();
    public final LinkedHashMap<String, Integer> intValues = new LinkedHashMap<>();
    public final LinkedHashMap<String, List> optionLists = new LinkedHashMap<>();
    public final LinkedHashMap<String, Boolean> visibility = new LinkedHashMap<>();

    public void putText(String key, String value) {
        stringValues.put(key, value);
    }

    /** Rows without a visibility entry are shown. */
    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visibility.get(key));
    }
}
