package app.editor;

/**
 * Tab listener of a ColorSheetView's filter tabs: a tab the user picks becomes the chosen filter
 * (FILTER_IDS by tab position) and is delivered as a committed change. Tab changes made by
 * bindState itself are ignored.
 */
public final class FilterSelectionListener implements StyleChangeListener {
    public final ColorSheetView sheet;
    public final ResultCallback callback;

    public FilterSelectionListener(ColorSheetView sheet, ResultCallback callback) {
        this.sheet = sheet;
        this.callback = callback;
    }

    @Override
    public void onSelectionChanged(StyleChangeEvent event) {
        int position = event.category;
        if (sheet.updatingTabs || position < 0 || position >= ColorSheetView.FILTER_IDS.length) return;
        callback.deliver("adjust.filterIdentifier", CompactValue.ofOption(1, ColorSheetView.FILTER_IDS[position]), true);
    }
}
