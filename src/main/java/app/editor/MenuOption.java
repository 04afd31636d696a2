package app.editor;

/** One Image Studio panel menu entry (PanelCatalog): its key, title string and SF-style symbol name. */
public final class MenuOption {
    public final String key;
    public final int titleRes;
    public final String symbol;

    public MenuOption(String key, int titleRes, String symbol) {
        this.key = key;
        this.titleRes = titleRes;
        this.symbol = symbol;
    }
}
