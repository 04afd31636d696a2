package app.launch;

/** The catalog a session was launched with: its entries by name. */
public final class CatalogResult {
    public final java.util.Map<String, Object> entries;

    public CatalogResult(java.util.Map<String, Object> entries) {
        this.entries = java.util.Collections.unmodifiableMap(new java.util.LinkedHashMap<>(entries));
    }
}
