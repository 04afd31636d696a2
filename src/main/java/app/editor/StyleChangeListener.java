package app.editor;

/** Told when the user selects another tab of a tab strip (a TabLayout's tab-selected listener). */
public interface StyleChangeListener {
    void onSelectionChanged(StyleChangeEvent event);
}
