/*
 * Immutable description of a tool: a name, a type code, min and max bounds and a fixed list of
 * ProjectInfo items.
 */
package app.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class ToolDescriptor {
    public final String name;
    public final int type;
    public final int min;
    public final int max;
    public final List items;

    public ToolDescriptor(String name, int type, int min, int max, ProjectInfo... items) {
        this.name = name;
        this.type = type;
        this.min = min;
        this.max = max;
        // Arrays.asList wraps the varargs array without copying it, and the unmodifiable wrapper
        // blocks changes through this list; passing no items gives an empty list.
        this.items = Collections.unmodifiableList(Arrays.asList(items));
    }
}
