package identifiers;

/**
 * Three values handed back together: the advertising id lookup gives (id, source, attempt trace),
 * the install referrer parse gives (download id, attribution token, click ids).
 */
public final class ImportResult {
    public final Object first;
    public final Object second;
    public final Object third;

    public ImportResult(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
