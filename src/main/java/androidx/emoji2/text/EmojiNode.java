package androidx.emoji2.text;

import android.util.SparseArray;

/** A node of the emoji lookup tree: children by codepoint, and the emoji a sequence ends in. */
public final class EmojiNode {
    public final SparseArray<EmojiNode> children;
    public EmojiEntry data;

    public EmojiNode(int capacity) {
        this.children = new SparseArray<>(capacity);
    }

    /** Adds the emoji's codepoints start..end (inclusive) below this node. */
    public final void addEmoji(EmojiEntry emoji, int start, int end) {
        int codepoint = emoji.codepointAt(start);
        EmojiNode node = children.get(codepoint);
        if (node == null) {
            node = new EmojiNode(1);
            children.put(codepoint, node);
        }
        if (end > start) {
            node.addEmoji(emoji, start + 1, end);
        } else {
            node.data = emoji;
        }
    }
}
