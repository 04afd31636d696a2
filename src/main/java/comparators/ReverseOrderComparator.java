package comparators;

import java.util.Comparator;

import app.camera.FilterEntry;
import app.camera.StoredFile;

/**
 * The sort orders that the library screens share, chosen by case number: 2 orders the library's
 * filter entries by their position among the built-in camera and video models (unknown models
 * last), 3 orders the files of a migration archive by their relative path.
 */
public final class ReverseOrderComparator implements Comparator<Object> {
    public final int caseNumber;

    public ReverseOrderComparator(int caseNumber) {
        this.caseNumber = caseNumber;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (caseNumber) {
            case 2:
                return Integer.compare(((FilterEntry) first).order, ((FilterEntry) second).order);
            default:
                return ((StoredFile) first).name.compareTo(((StoredFile) second).name);
        }
    }
}
