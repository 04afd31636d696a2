package app.flatbuffer;

import java.nio.ByteBuffer;

/** One item table of the emoji metadata list (codepoint id at field 4, codepoints at field 16). */
public final class FieldTable extends ByteTable {
    public FieldTable(ByteBuffer buffer, int position) {
        super(buffer, position);
    }
}
