/*
 * Holds an item list, an index, a count and an enabled flag.
 */
package app.camera;

import java.util.ArrayList;

public final class ItemSelection {
    public final ArrayList items = new ArrayList();
    public int index;
    public int count;
    public boolean enabled = true;
}
