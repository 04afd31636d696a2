package app.ui;

import java.util.Comparator;
import java.util.Locale;
import java.util.UUID;

/**
 * Orders identifiers by their upper-case text, the form in which they are written out, so lists
 * of them come out in a fixed order (case 1).
 */
public final class LayerComparator implements Comparator<UUID> {
    public final int caseNumber;

    public LayerComparator(int caseNumber) {
        this.caseNumber = caseNumber;
    }

    @Override
    public int compare(UUID first, UUID second) {
        return first.toString().toUpperCase(Locale.US).compareTo(second.toString().toUpperCase(Locale.US));
    }
}
