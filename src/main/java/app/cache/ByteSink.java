package app.cache;

/** A byte buffer that is filled and emptied again (WorkflowHolder.writeWithTrailer). */
public interface ByteSink {
    void reset();

    void write(byte[] buffer, int offset, int count);
}
