package jsonmaps;

/** Builds the small JSON records the export metadata lists. */
public final class PreviewMap {
    private PreviewMap() {
    }

    /** An object holding two string members, e.g. {"field": "container", "reason": "unsupported"}. */
    public static I1.t_2 degradation(String firstKey, String firstValue, String secondKey, String secondValue) {
        I1.t_2 record = new I1.t_2();
        record.putString(firstKey, firstValue);
        record.putString(secondKey, secondValue);
        return record;
    }
}
