package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Three strings and two read-only item lists.
 */
public final class ResultBundle {
    public final String title;
    public final String subtitle;
    public final String code;
    public final java.util.List primaryItems;
    public final java.util.List secondaryItems;

    // The first argument is accepted but not stored.
    public ResultBundle(String id, String title, String subtitle, String code, ArrayList primaryItems, ArrayList secondaryItems) {
        this.title = title;
        this.subtitle = subtitle;
        this.code = code;
        // The lists are wrapped, not copied, so later changes to the passed lists show through. A
        // null list throws NullPointerException.
        this.primaryItems = Collections.unmodifiableList(primaryItems);
        this.secondaryItems = Collections.unmodifiableList(secondaryItems);
    }
}
