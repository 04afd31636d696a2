/*
 * Describes an output file staged on disk together with its metadata. It reads the file back into
 * an ExportResult and rejects the bytes if their checksum no longer matches the recorded one.
 */
package app.editor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class StagedFile {
    public File file;
    public String name;
    public String expectedChecksum;
    public String title;
    public String artist;
    public String album;
    public int width;
    public int height;
    public boolean compressed;
    public boolean finalized;
    public String sourcePath;
    public String targetPath;

    public final ExportResult loadStaged() throws IOException {
        // Reads the whole file into memory. file and expectedChecksum must be set first, because a
        // null value for either throws NullPointerException.
        ExportResult result = new ExportResult(Files.readAllBytes(file.toPath()), title, artist, album, width, height, compressed, finalized, sourcePath, targetPath);
        // The staged bytes must still match the checksum recorded when they were written.
        if (expectedChecksum.equals(result.checksum)) {
            return result;
        }
        throw new IOException("Staged output changed");
    }
}
