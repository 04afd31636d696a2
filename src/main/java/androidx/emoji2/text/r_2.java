package androidx.emoji2.text;

import android.util.SparseArray;

/** A node of the emoji lookup tree: children by codepoint, and the emoji a sequence ends in. */
public final class r_2 {
    public final SparseArray<r_2> children;
    public u_2 data;

    public r_2(int capacity) {
        this.children = new SparseArray<>(capacity);
    }

    /** Adds the emoji's codepoints start..end (inclusive) below this node. */
    public final void a(u_2 emoji, int start, int end) {
        int codepoint = emoji.codepointAt(start);
        r_2 node = children.get(codepoint);
        if (node == null) {
            node = new r_2(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.a(emoji, start + 1, end);
        } else {
            node.data = emoji;
        }
    }
}
