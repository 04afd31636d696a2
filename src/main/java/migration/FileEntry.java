/*
 * Describes one file in a migration manifest: identity, name and path, size, checksum, type code
 * and its list of chunk strings, all held in final fields.
 */
package migration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.CoordinateMapper;

public final class FileEntry {
    public final UUID id;
    public final String name;
    public final String path;
    public final long size;
    public final String checksum;
    public final int type;
    public final List<String> chunks;

    public FileEntry(UUID id, String name, String path, long size, String checksum, int type, ArrayList chunks) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.size = size;
        this.checksum = checksum;
        this.type = type;
        // The raw ArrayList argument passes through CoordinateMapper.copyList before being stored
        // as a List<String>.
        this.chunks = CoordinateMapper.copyList(chunks);
    }
}
