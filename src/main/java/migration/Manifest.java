/*
 * Describes one migration transfer: its identity, version, source and target, parent reference,
 * hash, creation time and the FileEntry list, which findFile searches by UUID.
 */
package migration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.CoordinateMapper;
import app.transfer.TransferCodec;

public final class Manifest {
    public final UUID id;
    public final int version;
    public final int chunkCount;
    public final String label;
    public final String source;
    public final String target;
    public final UUID parentId;
    public final String hash;
    public final List<FileEntry> files;
    public final long createdAt;

    public Manifest(UUID id, int version, int chunkCount, String label, String source, String target,
             UUID parentId, String hash, List<FileEntry> files, long createdAt) {
        this.id = id;
        this.version = version;
        this.chunkCount = chunkCount;
        this.label = label;
        this.source = source;
        this.target = target;
        this.parentId = parentId;
        this.hash = hash;
        this.files = CoordinateMapper.copyList(files);
        this.createdAt = createdAt;
    }

    public final FileEntry findFile(UUID fileId) throws IOException {
        // Linear scan that returns the first entry whose id matches, so with duplicate ids the
        // later entries are never reached.
        for (FileEntry file : files) {
            if (file.id.equals(fileId)) {
                return file;
            }
        }
        // A null or unmatched fileId ends here, since UUID.equals(null) is false; the caller gets
        // an IOException from TransferCodec rather than null.
        throw TransferCodec.newInvalidFormatException("unknown file identifier");
    }
}
