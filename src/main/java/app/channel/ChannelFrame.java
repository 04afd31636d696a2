package app.channel;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import migration.Manifest;

/**
 * A holder shared by several uses, chosen by constructor. A migration frame read off the channel
 * carries its kind (1 hello, 2 manifest, 3 resume, 4 chunk, 5 end, 6 result), the chunk's file id
 * and index (chunk frames only) and the decrypted payload in data. A frozen migration archive
 * carries its bundle directory in file, the manifest in value, the frame count of the merged
 * library in kind and the file-id-to-source map in data.
 */
public final class ChannelFrame {
    public final int kind;
    public final Integer chunkIndex;
    public final UUID chunkId;
    public final Object data;
    public final Object value;
    public final Object file;

    public ChannelFrame(int kind, Integer chunkIndex, UUID chunkId, byte[] data) {
        this.kind = kind;
        this.chunkIndex = chunkIndex;
        this.chunkId = chunkId;
        this.data = data;
        this.value = null;
        this.file = null;
    }

    public ChannelFrame(File file, Manifest value, int kind, Map<UUID, File> data) {
        this.kind = kind;
        this.chunkIndex = null;
        this.chunkId = null;
        this.data = data;
        this.value = value;
        this.file = file;
    }
}
