/*
 * One render request: an id, its region items, and a cancelled flag, false at first, passed to
 * both render stages.
 */
package app.editor;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public final class LoadRequest {
    public final AtomicBoolean cancelled;
    public final int id;
    public final ArrayList items;

    public LoadRequest(int id, ArrayList items) {
        this.cancelled = new AtomicBoolean();
        this.id = id;
        this.items = items;
    }
}
