package app.flatbuffer;

import java.nio.ByteBuffer;

/**
 * A table in a FlatBuffers-encoded buffer (the emoji metadata list that WorkflowHolder's
 * (Typeface, ByteTable) form reads). position is the table's start in buffer.
 */
public class ByteTable {
    public final ByteBuffer buffer;
    public final int position;

    public ByteTable(ByteBuffer buffer, int position) {
        this.buffer = buffer;
        this.position = position;
    }

    /** The offset of a field from the table start, found through the table's vtable; 0 when absent. */
    public final int fieldOffset(int vtableOffset) {
        int vtable = position - buffer.getInt(position);
        return vtableOffset < buffer.getShort(vtable) ? buffer.getShort(vtable + vtableOffset) : 0;
    }
}
