package androidx.emoji2.text;

import app.camera.core.WorkflowHolder;
import app.flatbuffer.ByteTable;
import app.flatbuffer.FieldTable;

/** One emoji of a metadata repository (WorkflowHolder's (Typeface, ByteTable) form): its item table and codepoints. */
public final class EmojiEntry {
    public final WorkflowHolder repo;
    public final int index;

    public EmojiEntry(WorkflowHolder repo, int index) {
        this.repo = repo;
        this.index = index;
    }

    /** The index-th item table of the repository's metadata list (vector field 6). */
    public final FieldTable itemTable() {
        ByteTable list = (ByteTable) repo.key;
        int vector = list.fieldOffset(6) + list.position;
        vector += list.buffer.getInt(vector);
        int element = vector + 4 + index * 4;
        return new FieldTable(list.buffer, element + list.buffer.getInt(element));
    }

    /** The i-th codepoint of this emoji's sequence (vector field 16 of its item). */
    public final int codepointAt(int i) {
        FieldTable item = itemTable();
        int vector = item.fieldOffset(16) + item.position;
        vector += item.buffer.getInt(vector);
        return item.buffer.getInt(vector + 4 + i * 4);
    }
}
