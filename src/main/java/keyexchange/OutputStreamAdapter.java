/*
 * Adapts OutputStream writes onto one of two sinks chosen at construction: mode 0 forwards to a
 * FilterSink, and any other mode forwards to a DataSink held in target.
 */
package keyexchange;

import java.io.IOException;
import java.io.OutputStream;

import crypto.FilterSink;

import stream.DataSink;

public final class OutputStreamAdapter extends OutputStream {
    public final int mode;
    public Object target;

    public OutputStreamAdapter(FilterSink sink) {
        this.mode = 0;
        this.target = sink;
    }

    /**
     * Leaves target null, so a DataSink must be assigned to target before any write, because mode
     * 1 casts it.
     */
    public OutputStreamAdapter() {
        this.mode = 1;
    }

    @Override
    public final void write(int b) throws IOException {
        switch (mode) {
            case 0: {
                // The int is narrowed to its low eight bits and wrapped in a one-byte array for
                // the FilterSink's ranged write.
                byte[] buf = new byte[]{(byte) b};
                ((FilterSink) target).write(buf, 0, 1);
                return;
            }
            default: {
                ((DataSink) target).writeByte((byte) b);
                return;
            }
        }
    }

    @Override
    public final void write(byte[] buf, int off, int len) throws IOException {
        switch (mode) {
            case 0:
                ((FilterSink) target).write(buf, off, len);
                return;
            default:
                ((DataSink) target).write(buf, off, len);
                return;
        }
    }
}
