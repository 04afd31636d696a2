/*
 * Stores Image Studio data as UTF-8 files under one directory: project documents, the history
 * index, workspace sessions, output settings and imported cutout background images. The static
 * read methods share one pattern. Each checks the file against a byte limit, reads every byte, and
 * hands the text to a parser, turning the parser's runtime failures into IOException. Each save
 * method writes a .json.tmp file, syncs it and checks it by re-reading or comparing bytes. It then
 * moves the current .json aside as .json.bak, renames the temporary file into place and deletes
 * the backup. The load methods turn to that .bak copy when the primary is missing or unreadable,
 * and rename it back. Most instance methods lock on the store itself, while history changes lock
 * on the shared LOCK.
 */
package app.editor;

import app.common.WorkspaceTask;
import com.mm.camera.editor.ImageStudioCollageProject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;

/**
 * An instance is bound to one directory and one layout value; the static readers, deleters and id
 * checks need no instance and can be called on any file.
 */
public final class ProjectStore {

    /**
     * One monitor shared by every store instance, held by touchHistory and recordHistory around
     * their load-modify-write cycle on history-v1.json. It is separate from the per-instance
     * monitor that the synchronized methods take, so holding one does not exclude the other.
     */
    public static final Object LOCK = new Object();

    /**
     * Root for every file this store touches. The save methods create it on demand with mkdirs,
     * and primaryFile, legacyBackupFile, assetDirectory and the hashed-name helpers resolve names
     * directly inside it.
     */
    public final File directory;
    /**
     * Chooses which id check primaryFile and legacyBackupFile apply, and which branch
     * deleteProjectFiles and hasProject take. Values with no case of their own fall to each
     * switch's default branch.
     */
    public final int layout;

    public ProjectStore(File directory, int layout) {
        this.layout = layout;
        this.directory = directory;
    }

    /** Returns whether the file holds exactly the expected bytes. */
    public static boolean matchesContent(File candidate, byte[] expected) throws IOException {
        // A length mismatch returns false before the file is opened; for example, a 10-byte file
        // against an 11-byte array. The equal-length case is then compared byte by byte.
        if (candidate.length() != expected.length) return false;
        byte[] buffer = new byte[8192];
        int offset = 0;
        try (FileInputStream stream = new FileInputStream(candidate)) {
            int read;
            while ((read = stream.read(buffer)) != -1) {
                for (int index = 0; index < read; index++) {
                    // The offset guard returns false if the stream yields more bytes than
                    // expected, which can happen when the file grows after length() was taken.
                    // Checking it before indexing keeps expected[offset] in range.
                    if (offset >= expected.length || buffer[index] != expected[offset++]) {
                        return false;
                    }
                }
            }
        }
        // Catches the opposite case, a file that shrank during the read. For example, 8 bytes read
        // against an expected 10 leaves offset at 8 and returns false.
        return offset == expected.length;
    }

    public static ImageStudioCollageProject readCollageProject(File file) throws IOException {
        // Non-files, empty files and anything over 16 MiB (16,777,216 bytes) are rejected before
        // any allocation. This keeps the buffer bounded and makes the cast to int below safe.
        if (!file.isFile() || file.length() <= 0 || file.length() > 16 * 1024 * 1024) {
            throw new IOException("Collage project is outside its byte limit");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            // A single read may return fewer bytes than requested, so the loop keeps filling from
            // offset until the array is full or the stream ends.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        // A short read means the file shrank after its length was taken. It is reported instead of
        // parsing a truncated document.
        if (offset != bytes.length) {
            throw new IOException("Collage project read was incomplete");
        }
        try {
            // Parser failures thrown as runtime exceptions are wrapped. That way callers,
            // including the backup fallbacks in the load methods, only have to catch IOException
            // to switch to the .bak copy.
            return ImageStudioCollageProject.read(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IOException("Collage project contract was rejected", exception);
        }
    }

    public static ArrayList<StudioHistoryEntry> readHistory(File file) throws IOException {
        // The history index is capped at 2 MiB. writeHistory enforces the same limit, so anything
        // it commits can be read back here.
        if (!file.isFile() || file.length() <= 0 || file.length() > 2 * 1024 * 1024) {
            throw new IOException("Image Studio history is missing or outside its byte limit");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        if (offset != bytes.length) {
            throw new IOException("Image Studio history read was incomplete");
        }
        try {
            I1.t_2 root = w0.a_2.q(
                new String(bytes, StandardCharsets.UTF_8)).h();
            // A document without schemaVersion, or with any version other than 1, is rejected
            // before its items are touched.
            if (!root.a.containsKey("schemaVersion")
                || root.q("schemaVersion").f() != 1) {
                throw new IOException("Image Studio history version is unsupported");
            }
            I1.p_2 items = root.r("items");
            ArrayList<StudioHistoryEntry> entries = new ArrayList<StudioHistoryEntry>();
            // A missing items list, or one with more than 100 entries, is rejected; 100 is also
            // the length recordHistory trims the list to before writing.
            if (items == null || items.a.size() > 100) {
                throw new IOException("Image Studio history item count is invalid");
            }
            // Each element is cast and read field by field. A cast failure or any other runtime
            // exception from a missing field is wrapped below. sourceCount is the only optional
            // field and defaults to 1 when absent.
            for (Object value : items.a) {
                I1.t_2 item = ((I1.q_2) value).h();
                entries.add(new StudioHistoryEntry(
                    item.q("projectId").k(),
                    item.q("launchSource").k(),
                    item.q("quickAction").k(),
                    item.q("sourcePath").k(),
                    item.q("sourceSha256").k(),
                    item.a.containsKey("sourceCount")
                        ? item.q("sourceCount").f() : 1,
                    item.q("createdAtMillis").j(),
                    item.q("updatedAtMillis").j()));
            }
            return entries;
        } catch (IOException exception) {
            // IOExceptions raised inside the try, such as the version and count checks, reach the
            // caller with their own messages.
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException("Image Studio history contract was rejected", exception);
        }
    }

    public static WorkspaceSession readWorkspaceSession(File file) throws IOException {
        // Workspace sessions are limited to 8 MiB, the same limit saveWorkspaceSession enforces
        // after any history trimming.
        if (!file.isFile() || file.length() <= 0 || file.length() > 8 * 1024 * 1024) {
            throw new IOException("Image Studio workspace session file is invalid");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        if (offset != bytes.length) {
            throw new IOException("Image Studio workspace session read was incomplete");
        }
        try {
            return WorkspaceSession.parse(
                new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IOException("Image Studio workspace session was rejected",
                exception);
        }
    }

    public static ImageStudioProject readDesignProject(File file) throws IOException {
        // Design projects are allowed 64 MiB (67,108,864 bytes), which still fits in an int for
        // the array allocation below.
        if (!file.isFile() || file.length() <= 0 || file.length() > 64 * 1024 * 1024) {
            throw new IOException("Design project is outside its byte limit");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        if (offset != bytes.length) {
            throw new IOException("Design project read was incomplete");
        }
        try {
            return ImageStudioProject.openRecipeProject(
                new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IOException("Design project contract was rejected", exception);
        }
    }

    public static EditProject readEditorProject(File file) throws IOException {
        // Editor projects share the collage limit of 16 MiB, and saveEditorProject checks the same
        // bound before writing.
        if (!file.isFile() || file.length() <= 0 || file.length() > 16 * 1024 * 1024) {
            throw new IOException("Editor project is missing or outside its byte limit");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        if (offset != bytes.length) {
            throw new IOException("Editor project read was incomplete");
        }
        try {
            return EditProject.parse(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IOException("Editor project contract was rejected", exception);
        }
    }

    public static ImageStudioProject readCutoutProject(File file) throws IOException {
        // Cutout projects are limited to 8 MiB, matching the check in saveCutoutProject.
        if (!file.isFile() || file.length() <= 0 || file.length() > 8 * 1024 * 1024) {
            throw new IOException("Cutout project is outside its byte limit");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        if (offset != bytes.length) {
            throw new IOException("Cutout project read was incomplete");
        }
        try {
            return ImageStudioProject.openProjectDocument(
                new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IOException("Cutout project contract was rejected",
                exception);
        }
    }

    public static ImageStudioProject readEnhancementProject(File file) throws IOException {
        // Enhancement projects are limited to 8 MiB; the read loop and the error wrapping follow
        // the same pattern as the other readers.
        if (!file.isFile() || file.length() <= 0 || file.length() > 8 * 1024 * 1024) {
            throw new IOException("Enhancement project is outside its byte limit");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        }
        if (offset != bytes.length) {
            throw new IOException("Enhancement project read was incomplete");
        }
        try {
            return ImageStudioProject.openEnhancementWorkspace(
                new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IOException("Enhancement project contract was rejected",
                exception);
        }
    }

    /**
     * Rejects null, strings that are empty after trimming, and strings longer than maximum
     * characters, counted in UTF-16 units. For example, with maximum 3, "  a" passes while "abcd"
     * and "   " fail. The message is built from name.
     */
    public static void requireBoundedText(int maximum, String value, String name) {
        if (value == null
            || value.trim().isEmpty()
            || value.length() > maximum) {
            throw new IllegalArgumentException(name.concat(" is invalid"));
        }
    }

    public static ImageStudioProject readPrivacyProject(File file) throws IOException {
        // Privacy projects are allowed 64 MiB, written with a long multiplier; the value still
        // fits the int cast below.
        if (!file.isFile() || file.length() <= 0
            || file.length() > 64L * 1024 * 1024) {
            throw new IOException("Privacy project is outside its byte limit");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        }
        if (offset != bytes.length) {
            throw new IOException("Privacy project read was incomplete");
        }
        try {
            return ImageStudioProject.openPrivacyWorkspace(
                new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IOException("Privacy project contract was rejected",
                exception);
        }
    }

    /**
     * A file that does not exist counts as already removed. Only an existing file that File.delete
     * cannot remove raises an error, and the error names just the file, not its path.
     */
    public static void deleteStaleHistoryFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    /**
     * Same contract, used by the editor project save for its temporary and backup files.
     */
    public static void deleteTempEditorFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    /**
     * Same contract, used by the collage save and by deleteProjectFiles for layout 2.
     */
    public static void deleteCollageFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    /**
     * Same contract, used for the workspace session's temporary, backup and invalid primary files.
     */
    public static void deleteSessionFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    /**
     * Same contract, used by the cutout paths, by deleteProjectFiles for non-collage layouts, and
     * by deleteRecursively for each entry.
     */
    public static void deleteCutoutFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    /**
     * Same contract, used by the design save and by the design backup recovery.
     */
    public static void deleteDesignFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    /**
     * Same contract, used by the enhancement save and by the enhancement backup recovery.
     */
    public static void deleteEnhancementFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    /**
     * Same contract, used by the output settings save and by its load recovery.
     */
    public static void deleteOutputFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    /**
     * Same contract, used by the privacy save and by the privacy backup recovery.
     */
    public static void deletePrivacyFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    /**
     * Same contract, used by the batch save and by the batch load recovery.
     */
    public static void deleteBatchFile(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("Unable to remove " + file.getName());
        }
    }

    public static OutputBatchProject readBatchProject(File file) throws IOException {
        // Batch projects are limited to 512 KiB, the same limit saveBatchProject checks before
        // writing.
        if (!file.isFile() || file.length() <= 0 || file.length() > 512 * 1024) {
            throw new IOException("Image Studio batch project is invalid");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        if (offset != bytes.length) {
            throw new IOException("Batch project read was incomplete");
        }
        try {
            return OutputBatchProject.fromJson(
                new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IOException("Image Studio batch project was rejected", exception);
        }
    }

    /**
     * Besides parsing, this checks identity: schemaVersion must be 1, and projectId and
     * sourceSha256 must equal the arguments. A settings file made for another project or another
     * source image is therefore rejected, and the load fallback then tries the backup.
     */
    public static ExportOptions readOutputSettings(
        File file, String projectId, String sourceDigest) throws IOException {
        // Output settings are small documents, capped at 64 KiB for both reading and writing.
        if (!file.isFile() || file.length() <= 0 || file.length() > 64 * 1024) {
            throw new IOException("Image Studio output project is invalid");
        }
        byte[] bytes = new byte[(int) file.length()];
        int offset = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) break;
                offset += read;
            }
        }
        if (offset != bytes.length) {
            throw new IOException("Image Studio project read was incomplete");
        }
        try {
            I1.t_2 root = w0.a_2.q(
                new String(bytes, StandardCharsets.UTF_8)).h();
            if (root.q("schemaVersion").f() != 1
                || !projectId.equals(root.q("projectId").k())
                || !sourceDigest.equals(root.q("sourceSha256").k())) {
                throw new IOException("Image Studio output project identity is invalid");
            }
            // The stored quickAction field, written by saveOutputSettings, is not read back; only
            // the output object feeds the returned options.
            I1.t_2 output = root.s("output");
            return new ExportOptions(
                output.q("preset").k(),
                output.q("pixelWidth").f(),
                output.q("pixelHeight").f(),
                output.q("format").k(),
                output.q("quality").d(),
                output.q("colorSpace").k(),
                output.q("preserveMetadata").c());
        } catch (IOException exception) {
            // The identity mismatch above is already an IOException and keeps its own message.
            throw exception;
        } catch (RuntimeException exception) {
            throw new IOException("Image Studio output project was rejected",
                exception);
        }
    }

    public static void requireProjectIdPattern(String projectId) throws IOException {
        // Accepts 1 to 512 characters drawn from letters, digits, dot, underscore and hyphen. Path
        // separators cannot appear, so joining the id with ".json" names a file directly inside
        // directory.
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IOException("Image Studio project identifier is invalid");
        }
    }

    public static void checkSessionOwnership(
        WorkspaceSession session, StudioHistoryEntry entry) throws IOException {
        // All four fields must match exactly. Because the failure is an IOException, a primary
        // session file that belongs to another source takes the same backup fallback in
        // loadWorkspaceSession as a corrupt one.
        if (!entry.projectId.equals(session.projectId)
            || !entry.sourcePath.equals(session.sourcePath)
            || !entry.sourceSha256.equals(session.sourceSha256)
            || !entry.launchSource.equals(session.launchSource)) {
            throw new IOException("Image Studio workspace session belongs to another source");
        }
    }

    public static void deleteRecursively(File target) throws IOException {
        // A missing target is a no-op. Children are deleted before their directory, because
        // File.delete fails on a non-empty directory.
        if (!target.exists()) return;
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            // listFiles returns null when the directory cannot be listed. That is reported as an
            // error instead of being treated as an empty directory, which would then fail on
            // delete.
            if (children == null) {
                throw new IOException("Unable to inspect " + target.getName());
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        deleteCutoutFile(target);
    }

    public static String digestEditorProjectId(String projectId) {
        // Any non-blank id, whatever its characters, maps to a fixed 64-character lowercase hex
        // name; this is the SHA-256 of its UTF-8 bytes.
        if (projectId == null || projectId.trim().isEmpty()) {
            throw new IllegalArgumentException("Editor project identifier is empty");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(projectId.getBytes(StandardCharsets.UTF_8));
            StringBuilder text = new StringBuilder(bytes.length * 2);
            for (byte value : bytes) {
                // Masking with 0xFF turns the signed byte into 0..255, so each byte gives exactly
                // two hex digits; for example, -1 becomes 255 and prints as "ff".
                text.append(String.format("%02x", value & 0xFF));
            }
            return text.toString();
        } catch (NoSuchAlgorithmException exception) {
            // Thrown unchecked because callers such as editorProjectFile declare no checked
            // exceptions.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    public static String digestWorkspaceProjectId(String projectId) throws IOException {
        // Stricter than digestEditorProjectId: the id must also match the project id pattern, and
        // failures are checked IOExceptions that the session load and save methods pass on.
        if (projectId == null
            || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IOException("Invalid Image Studio workspace project identifier");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(projectId.getBytes(StandardCharsets.UTF_8));
            StringBuilder value = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) {
                value.append(String.format("%02x", item & 0xFF));
            }
            return value.toString();
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
    }

    public static void requireCollageProjectId(String projectId) {
        // The same pattern as requireProjectIdPattern, but failing with an unchecked
        // IllegalArgumentException. primaryFile and legacyBackupFile use it for layout 2.
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException("projectId is invalid");
        }
    }

    public static void requireCutoutProjectId(String projectId) {
        // Same check, used for layout 4 in primaryFile and legacyBackupFile, and by assetDirectory
        // and backgroundFile for any layout.
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException("projectId is invalid");
        }
    }

    public static void requireDesignProjectId(String projectId) {
        // Same check, used for layout 5 in primaryFile and legacyBackupFile.
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException("projectId is invalid");
        }
    }

    public static void requireEnhancementProjectId(String projectId) {
        // Same check, used for layout 6 in primaryFile and legacyBackupFile.
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException("projectId is invalid");
        }
    }

    public static void requirePrivacyProjectId(String projectId) {
        // Same check, used by the default branch of primaryFile and legacyBackupFile.
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException("projectId is invalid");
        }
    }

    public synchronized ImageStudioCollageProject loadCollageProject(String projectId)
        throws IOException {
        // loadCollageWithBackup does not take the monitor itself. Going through this method
        // serializes its recovery renames against saveCollageProject on the same store.
        return loadCollageWithBackup(projectId);
    }

    public synchronized void deleteProjectFiles(String projectId) throws IOException {
        // Layout 2 removes the primary, backup and temporary files. Every other layout also
        // removes the project's asset directory tree, including imported backgrounds.
        switch (layout) {
            case 2:
                deleteCollageFile(primaryFile(projectId));
                deleteCollageFile(legacyBackupFile(projectId));
                deleteCollageFile(new File(directory, projectId + ".json.tmp"));
                break;
            default:
                deleteCutoutFile(primaryFile(projectId));
                deleteCutoutFile(legacyBackupFile(projectId));
                deleteCutoutFile(new File(directory, projectId + ".json.tmp"));
                deleteRecursively(assetDirectory(projectId));
                break;
        }
    }

    public synchronized void saveCollageProject(ImageStudioCollageProject project)
        throws IOException {
        if (project == null) throw new NullPointerException("project");
        // The directory is created lazily on first save, so a new store needs no setup step.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create collage project directory");
        }
        byte[] bytes = project.toJson().getBytes(StandardCharsets.UTF_8);
        // Empty output is rejected as well as output over 16 MiB, so a save cannot commit
        // something readCollageProject would refuse on length alone.
        if (bytes.length <= 0 || bytes.length > 16 * 1024 * 1024) {
            throw new IOException("Collage project exceeds its byte limit");
        }
        File file = primaryFile(project.projectId());
        File temp = new File(directory, project.projectId() + ".json.tmp");
        File backup = legacyBackupFile(project.projectId());
        // Clears a temporary file left behind by an earlier interrupted save before a fresh one is
        // written.
        deleteCollageFile(temp);
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            output.flush();
            // Syncing forces the bytes to storage before the rename makes them the live copy. A
            // crash after the commit then cannot leave a partial primary file.
            output.getFD().sync();
        }
        // Re-parses the written bytes with the same reader that loads use. A document that would
        // not reopen fails here while the current primary is still untouched.
        readCollageProject(temp);
        // Clears any stale backup so the current primary can be moved onto that name.
        deleteCollageFile(backup);
        boolean hasOriginal = file.isFile();
        // The previous version is kept as .bak until the new file is in place. If this move fails,
        // the save stops with the old primary still live.
        if (hasOriginal && !file.renameTo(backup)) {
            deleteCollageFile(temp);
            throw new IOException("Unable to stage previous collage project");
        }
        if (!temp.renameTo(file)) {
            // If the commit rename fails, the backup is moved back to the primary name before the
            // temporary file is dropped.
            if (hasOriginal) backup.renameTo(file);
            deleteCollageFile(temp);
            throw new IOException("Unable to commit collage project");
        }
        // Once the new primary is committed the backup is dropped. If the process stops before
        // this, the next save deletes the leftover, and loads only use it when the primary fails.
        deleteCollageFile(backup);
    }

    public ImageStudioCollageProject loadCollageWithBackup(String projectId)
        throws IOException {
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        // A lone backup, as left by a save interrupted between its two renames, is first renamed
        // to the primary name. With neither file present, or if that rename fails, the project
        // counts as missing.
        if (!file.isFile() && (!backup.isFile() || !backup.renameTo(file))) {
            throw new IOException("Collage project is missing");
        }
        try {
            return readCollageProject(file);
        } catch (Exception primary) {
            if (!backup.isFile()) {
                throw new IOException("Collage project is invalid", primary);
            }
            ImageStudioCollageProject recovered = readCollageProject(backup);
            deleteCollageFile(file);
            if (!backup.renameTo(file)) {
                throw new IOException(
                    "Unable to recover collage project", primary);
            }
            return recovered;
        }
    }

    public ImageStudioProject loadCutoutWithBackup(String projectId)
        throws IOException {
        // Same recovery order as loadCollageWithBackup, parsed with readCutoutProject and deleting
        // through deleteCutoutFile.
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        if (!file.isFile() && (!backup.isFile() || !backup.renameTo(file))) {
            throw new IOException("Cutout project is missing");
        }
        try {
            return readCutoutProject(file);
        } catch (Exception primary) {
            if (!backup.isFile()) {
                throw new IOException("Cutout project is invalid", primary);
            }
            ImageStudioProject recovered = readCutoutProject(backup);
            deleteCutoutFile(file);
            if (!backup.renameTo(file)) {
                throw new IOException(
                    "Unable to recover cutout project", primary);
            }
            return recovered;
        }
    }

    public File assetDirectory(String projectId) {
        // Assets live under directory/Assets/<projectId>. The id is checked with the cutout
        // pattern whatever the layout, so it cannot contain separators.
        File assets = new File(directory, "Assets");
        requireCutoutProjectId(projectId);
        return new File(assets, projectId);
    }

    public synchronized File backgroundFile(String projectId, String assetId)
        throws IOException {
        requireCutoutProjectId(projectId);
        // Only ids shaped like the ones importBackground returns are accepted: "background-"
        // followed by 64 lowercase hex digits. Uppercase hex or any other prefix is rejected.
        if (assetId == null || !assetId.matches("background-[0-9a-f]{64}")) {
            throw new IOException("Cutout background asset id is invalid");
        }
        File file = new File(assetDirectory(projectId), assetId.concat(".img"));
        // The file must exist, be non-empty, and stay within the same 128 MiB limit that
        // importBackground enforces.
        if (!file.isFile() || file.length() <= 0L || file.length() > 128L * 1024 * 1024) {
            throw new IOException("Cutout background asset is missing");
        }
        return file;
    }

    public synchronized WorkspaceTask importBackground(String projectId, InputStream input)
        throws IOException {
        File assets = assetDirectory(projectId);
        if (!assets.isDirectory() && !assets.mkdirs()) {
            throw new IOException("Unable to create cutout background directory");
        }
        // A single fixed temporary name per project. The method is synchronized so that two
        // imports on the same store cannot write it at once.
        File temporary = new File(assets, "background-import.tmp");
        deleteCutoutFile(temporary);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException("SHA-256 is unavailable", exception);
        }
        long total = 0L;
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[65536];
                // Streams in 64 KiB chunks, hashing and writing each one. A read of zero bytes is
                // skipped, and the loop ends only at end of stream.
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    // The running total is checked before the chunk is written. Once more than
                    // 134,217,728 bytes (128 MiB) have arrived, the import aborts and nothing past
                    // the limit reaches disk.
                    if (total > 128L * 1024 * 1024) {
                        throw new IOException("Cutout background exceeds its byte limit");
                    }
                    digest.update(buffer, 0, read);
                    output.write(buffer, 0, read);
                }
                output.flush();
                output.getFD().sync();
            }
        } catch (IOException exception) {
            // Any failure while writing or syncing removes the partial temporary file before the
            // error is passed on.
            deleteCutoutFile(temporary);
            throw exception;
        }
        // A stream that ends without delivering a byte is rejected, because an empty asset could
        // never pass the check in backgroundFile.
        if (total <= 0L) {
            deleteCutoutFile(temporary);
            throw new IOException("Cutout background is empty");
        }
        byte[] hash = digest.digest();
        StringBuilder text = new StringBuilder(hash.length * 2);
        for (byte value : hash) {
            text.append(String.format("%02x", value & 0xFF));
        }
        String sha256 = text.toString();
        // The asset id is derived from the content: the same bytes give the same id, for example
        // "background-" followed by 64 hex digits.
        String assetId = "background-" + sha256;
        File target = new File(assets, assetId + ".img");
        // Identical content is stored once under its hash.
        if (target.isFile()) {
            // When the target already exists, the fresh copy is discarded and the returned task
            // points at the stored file.
            deleteCutoutFile(temporary);
        } else if (!temporary.renameTo(target)) {
            deleteCutoutFile(temporary);
            throw new IOException("Unable to commit cutout background");
        }
        return new WorkspaceTask(assetId, sha256, target, 17);
    }

    public synchronized void saveCutoutProject(ImageStudioProject project)
        throws IOException {
        // Same staged commit as saveCollageProject, but it serializes project.document, limits the
        // result to 8 MiB, and verifies with readCutoutProject.
        if (project == null) throw new NullPointerException("project");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create cutout project directory");
        }
        byte[] bytes = project.document.toJson().getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 0 || bytes.length > 8 * 1024 * 1024) {
            throw new IOException("Cutout project exceeds its byte limit");
        }
        File file = primaryFile(project.getProjectId());
        File temp = new File(directory, project.getProjectId() + ".json.tmp");
        File backup = legacyBackupFile(project.getProjectId());
        deleteCutoutFile(temp);
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        readCutoutProject(temp);
        deleteCutoutFile(backup);
        boolean hasOriginal = file.isFile();
        if (hasOriginal && !file.renameTo(backup)) {
            deleteCutoutFile(temp);
            throw new IOException("Unable to stage previous cutout project");
        }
        if (!temp.renameTo(file)) {
            if (hasOriginal) backup.renameTo(file);
            deleteCutoutFile(temp);
            throw new IOException("Unable to commit cutout project");
        }
        deleteCutoutFile(backup);
    }

    public synchronized ImageStudioProject ensureCutoutProject(
        String projectId,
        String launchSource,
        String quickAction,
        String sourcePath,
        String sha256,
        int width,
        int height,
        long sourceSequence) throws IOException {
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        // A new project is created and saved only when neither the primary nor the backup exists.
        // launchSource, sourcePath, width, height and sourceSequence are used only on that path.
        if (!file.isFile() && !backup.isFile()) {
            ImageStudioProject project = ImageStudioProject.createCutoutProject(projectId,
                launchSource, quickAction, sourcePath, sha256, width,
                height, sourceSequence);
            saveCutoutProject(project);
            return project;
        }
        ImageStudioProject project = loadCutoutWithBackup(projectId);
        // An existing project must match the requested id, the sha256 of its first sourceAssets
        // entry, and the quickAction stored under launchRoute. Otherwise the stored project is
        // refused instead of being silently reused for a different source.
        if (!projectId.equals(project.getProjectId())
            || !sha256.equals(project.document.root.r(
                "sourceAssets").p(0).h().q("sha256").k())
            || !quickAction.equals(project.document.root.s(
                "launchRoute").q("quickAction").k())) {
            throw new IOException("Cutout project identity does not match history");
        }
        return project;
    }

    public ImageStudioProject loadDesignWithBackup(String projectId)
        throws IOException {
        // Same recovery order as loadCollageWithBackup, parsed with readDesignProject.
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        if (!file.isFile() && (!backup.isFile() || !backup.renameTo(file))) {
            throw new IOException("Design project is missing");
        }
        try {
            return readDesignProject(file);
        } catch (Exception primary) {
            if (!backup.isFile()) {
                throw new IOException("Design project is invalid", primary);
            }
            ImageStudioProject recovered = readDesignProject(backup);
            deleteDesignFile(file);
            if (!backup.renameTo(file)) {
                throw new IOException(
                    "Unable to recover design project", primary);
            }
            return recovered;
        }
    }

    public synchronized void saveDesignProject(ImageStudioProject project)
        throws IOException {
        // Same staged commit as the other saves, with the 64 MiB design limit and verification
        // through readDesignProject.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create design project directory");
        }
        byte[] bytes = project.document.toJson().getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 0 || bytes.length > 64 * 1024 * 1024) {
            throw new IOException("Design project exceeds its byte limit");
        }
        File file = primaryFile(project.getProjectId());
        File temp = new File(directory, project.getProjectId() + ".json.tmp");
        File backup = legacyBackupFile(project.getProjectId());
        deleteDesignFile(temp);
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        readDesignProject(temp);
        deleteDesignFile(backup);
        boolean hasOriginal = file.isFile();
        if (hasOriginal && !file.renameTo(backup)) {
            deleteDesignFile(temp);
            throw new IOException("Unable to stage previous design project");
        }
        if (!temp.renameTo(file)) {
            if (hasOriginal) backup.renameTo(file);
            deleteDesignFile(temp);
            throw new IOException("Unable to commit design project");
        }
        deleteDesignFile(backup);
    }

    public synchronized ImageStudioProject ensureDesignProject(
        String projectId,
        String launchSource,
        String quickAction,
        String sourcePath,
        String sha256,
        int width,
        int height,
        long sourceSequence,
        String title) throws IOException {
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        // As in ensureCutoutProject, creation happens only when no file exists. title is used only
        // when the poster project is created.
        if (!file.isFile() && !backup.isFile()) {
            ImageStudioProject project = ImageStudioProject.createTextPosterProject(projectId,
                launchSource, quickAction, sourcePath, sha256, width,
                height, sourceSequence, title, null);
            saveDesignProject(project);
            return project;
        }
        ImageStudioProject project = loadDesignWithBackup(projectId);
        // Reopening checks the id, the sha256 of the first sourceAssets entry, and the quickAction
        // reported by getQuickAction.
        if (!projectId.equals(project.getProjectId())
            || !sha256.equals(project.document.root.r(
                "sourceAssets").p(0).h().q("sha256").k())
            || !quickAction.equals(project.getQuickAction())) {
            throw new IOException("Design project identity does not match its history entry");
        }
        return project;
    }

    public ImageStudioProject loadEnhancementWithBackup(
        String projectId) throws IOException {
        // Same recovery order as loadCollageWithBackup, parsed with readEnhancementProject.
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        if (!file.isFile() && (!backup.isFile() || !backup.renameTo(file))) {
            throw new IOException("Enhancement project is missing");
        }
        try {
            return readEnhancementProject(file);
        } catch (Exception primary) {
            if (!backup.isFile()) {
                throw new IOException("Enhancement project is invalid",
                    primary);
            }
            ImageStudioProject recovered = readEnhancementProject(backup);
            deleteEnhancementFile(file);
            if (!backup.renameTo(file)) {
                throw new IOException(
                    "Unable to recover enhancement project", primary);
            }
            return recovered;
        }
    }

    public synchronized void saveEnhancementProject(
        ImageStudioProject project) throws IOException {
        // Same staged commit as the other saves, with the 8 MiB limit and verification through
        // readEnhancementProject.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(
                "Unable to create enhancement project directory");
        }
        byte[] bytes = project.document.toJson().getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 0 || bytes.length > 8 * 1024 * 1024) {
            throw new IOException(
                "Enhancement project exceeds its byte limit");
        }
        File file = primaryFile(project.getProjectId());
        File temp = new File(
            directory, project.getProjectId() + ".json.tmp");
        File backup = legacyBackupFile(project.getProjectId());
        deleteEnhancementFile(temp);
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        readEnhancementProject(temp);
        deleteEnhancementFile(backup);
        boolean hasOriginal = file.isFile();
        if (hasOriginal && !file.renameTo(backup)) {
            deleteEnhancementFile(temp);
            throw new IOException("Unable to stage previous enhancement project");
        }
        if (!temp.renameTo(file)) {
            if (hasOriginal) backup.renameTo(file);
            deleteEnhancementFile(temp);
            throw new IOException("Unable to commit enhancement project");
        }
        deleteEnhancementFile(backup);
    }

    public synchronized ImageStudioProject ensureEnhancementProject(
        String projectId, String launchSource, String quickAction,
        String sourcePath, String sha256, int width, int height,
        long sourceSequence) throws IOException {
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        // Creation happens only when neither file exists; an existing project is checked against
        // the id, source sha256 and quickAction.
        if (!file.isFile() && !backup.isFile()) {
            ImageStudioProject project = ImageStudioProject
                .createEnhancementProject(projectId, launchSource,
                    quickAction, sourcePath, sha256, width, height,
                    sourceSequence);
            saveEnhancementProject(project);
            return project;
        }
        ImageStudioProject project = loadEnhancementWithBackup(projectId);
        if (!projectId.equals(project.getProjectId())
            || !sha256.equals(project.document.root.r(
                "sourceAssets").p(0).h().q("sha256").k())
            || !quickAction.equals(project.getQuickAction())) {
            throw new IOException(
                "Enhancement project identity does not match history");
        }
        return project;
    }

    public synchronized ImageStudioProject loadPrivacyProject(
        String projectId) throws IOException {
        // Synchronized entry point for loadPrivacyWithBackup, so its recovery renames do not
        // interleave with savePrivacyProject.
        return loadPrivacyWithBackup(projectId);
    }

    public ImageStudioProject loadPrivacyWithBackup(
        String projectId) throws IOException {
        // Same recovery order as loadCollageWithBackup, parsed with readPrivacyProject.
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        if (!file.isFile() && (!backup.isFile() || !backup.renameTo(file))) {
            throw new IOException("Privacy project is missing");
        }
        try {
            return readPrivacyProject(file);
        } catch (Exception primary) {
            if (!backup.isFile()) {
                throw new IOException("Privacy project is invalid",
                    primary);
            }
            ImageStudioProject recovered = readPrivacyProject(backup);
            deletePrivacyFile(file);
            if (!backup.renameTo(file)) {
                throw new IOException(
                    "Unable to recover privacy project", primary);
            }
            return recovered;
        }
    }

    public synchronized void savePrivacyProject(ImageStudioProject project)
        throws IOException {
        // The file name comes from the document's root id field, the same field
        // ensurePrivacyProject compares on reopen.
        String projectId = project.document.root.q("id").k();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create privacy project directory");
        }
        byte[] bytes = project.document.toJson().getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 0 || bytes.length > 64 * 1024 * 1024) {
            throw new IOException("Privacy project exceeds its byte limit");
        }
        File file = primaryFile(projectId);
        File temp = new File(directory, projectId + ".json.tmp");
        File backup = legacyBackupFile(projectId);
        deletePrivacyFile(temp);
        try (FileOutputStream output = new FileOutputStream(temp)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        readPrivacyProject(temp);
        deletePrivacyFile(backup);
        boolean hasOriginal = file.isFile();
        if (hasOriginal && !file.renameTo(backup)) {
            deletePrivacyFile(temp);
            throw new IOException("Unable to stage previous privacy project");
        }
        if (!temp.renameTo(file)) {
            if (hasOriginal) backup.renameTo(file);
            deletePrivacyFile(temp);
            throw new IOException("Unable to commit privacy project");
        }
        deletePrivacyFile(backup);
    }

    public synchronized ImageStudioProject ensurePrivacyProject(
        String projectId,
        String launchSource,
        String quickAction,
        String sourcePath,
        String sha256,
        int width,
        int height,
        long sourceSequence) throws IOException {
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        // Creation happens only when neither file exists. The identity check reads the id from the
        // document root, as savePrivacyProject does.
        if (!file.isFile() && !backup.isFile()) {
            ImageStudioProject project = ImageStudioProject
                .createPrivacyProject(projectId, launchSource,
                    quickAction, sourcePath, sha256, width, height,
                    sourceSequence);
            savePrivacyProject(project);
            return project;
        }
        ImageStudioProject project = loadPrivacyWithBackup(projectId);
        if (!projectId.equals(project.document.root.q("id").k())
            || !sha256.equals(project.document.root.r(
                "sourceAssets").p(0).h().q("sha256").k())
            || !quickAction.equals(project.getQuickAction())) {
            throw new IOException(
                "Privacy project identity does not match its history entry");
        }
        return project;
    }

    public synchronized OutputBatchProject loadBatchProject(String projectId)
        throws IOException {
        // The id is validated here because primaryFile applies no check for layout 7.
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IOException("Image Studio batch project identifier is invalid");
        }
        File file = primaryFile(projectId);
        File backup = legacyBackupFile(projectId);
        OutputBatchProject batch;
        // Unlike the collage loader, a lone backup is parsed before it is renamed into place, so
        // an unreadable backup stays where it is.
        if (!file.isFile()) {
            if (!backup.isFile()) {
                throw new IOException(
                    "Image Studio batch project is missing");
            }
            batch = readBatchProject(backup);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException(
                    "Unable to create Image Studio batch project directory");
            }
            if (!backup.renameTo(file)) {
                throw new IOException(
                    "Unable to recover Image Studio batch project");
            }
        } else {
            try {
                batch = readBatchProject(file);
            } catch (IOException exception) {
                if (!backup.isFile()) throw exception;
                batch = readBatchProject(backup);
                deleteBatchFile(file);
                if (!backup.renameTo(file)) throw exception;
            }
        }
        // The stored projectId must equal the requested one, even when the file name already
        // matched.
        if (!projectId.equals(batch.projectId)) {
            throw new IOException("Image Studio batch project identity is invalid");
        }
        return batch;
    }

    /**
     * The size is checked before the directory is created. Unlike the other saves, the re-read
     * copy must also match the batch's projectId and its JSON (plan steps included).
     */
    public synchronized void saveBatchProject(OutputBatchProject batch)
        throws IOException {
        String json = batch.toJson();
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        if (bytes.length <= 0 || bytes.length > 512 * 1024) {
            throw new IOException("Image Studio batch project is too large");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException(
                "Unable to create Image Studio batch project directory");
        }
        File temporary = new File(directory, batch.projectId + ".json.tmp");
        File file = primaryFile(batch.projectId);
        File backup = legacyBackupFile(batch.projectId);
        deleteBatchFile(temporary);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        // The committed bytes must parse, keep the same projectId, and serialize back to exactly
        // the JSON that was written.
        OutputBatchProject verified = readBatchProject(temporary);
        if (!batch.projectId.equals(verified.projectId)
            || !json.equals(verified.toJson())) {
            deleteBatchFile(temporary);
            throw new IOException("Image Studio batch project verification failed");
        }
        deleteBatchFile(backup);
        boolean hadPrevious = file.isFile();
        if (hadPrevious && !file.renameTo(backup)) {
            deleteBatchFile(temporary);
            throw new IOException("Unable to stage previous batch project");
        }
        if (!temporary.renameTo(file)) {
            if (hadPrevious) backup.renameTo(file);
            deleteBatchFile(temporary);
            throw new IOException("Unable to commit batch project");
        }
        deleteBatchFile(backup);
    }

    public synchronized ExportOptions loadOutputSettings(
        int width, int height, String projectId, String sourceDigest) throws IOException {
        requireProjectIdPattern(projectId);
        // The source hash must be 64 lowercase hex characters, the same form that importBackground
        // and the digest helpers produce.
        if (sourceDigest == null || !sourceDigest.matches("[0-9a-f]{64}")) {
            throw new IOException("Image Studio source hash is invalid");
        }
        // Fixed .json and .bak names are used here, so layout has no effect on where output
        // settings live.
        File file = new File(directory, projectId + ".json");
        File backup = new File(directory, projectId + ".json.bak");
        if (!file.isFile()) {
            if (!backup.isFile()) {
                // With neither file present, defaults sized to width and height are returned and
                // nothing is written. Those two arguments are used only on this path.
                return ExportPresets.defaultExport(width, height);
            }
            ExportOptions recovered = readOutputSettings(backup, projectId, sourceDigest);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create Image Studio project directory");
            }
            if (!backup.renameTo(file)) {
                throw new IOException("Unable to recover Image Studio output project");
            }
            return recovered;
        }
        try {
            return readOutputSettings(file, projectId, sourceDigest);
        } catch (IOException exception) {
            // A primary that fails to parse or fails the identity check is replaced by the backup,
            // but only when the backup passes the same checks.
            if (!backup.isFile()) throw exception;
            ExportOptions recovered = readOutputSettings(backup, projectId, sourceDigest);
            deleteOutputFile(file);
            if (!backup.renameTo(file)) throw exception;
            return recovered;
        }
    }

    public synchronized void saveOutputSettings(
        String projectId, String sourceDigest, String quickAction,
        ExportOptions options) throws IOException {
        requireProjectIdPattern(projectId);
        if (sourceDigest == null || !sourceDigest.matches("[0-9a-f]{64}")) {
            throw new IOException("Image Studio source hash is invalid");
        }
        // Only the resize and formatConversion routes persist output settings; any other
        // quickAction, including null, is refused.
        if (!"resize".equals(quickAction)
            && !"formatConversion".equals(quickAction)) {
            throw new IOException("Image Studio output route is invalid");
        }
        if (options == null) throw new NullPointerException("settings");
        // Builds the same fields that readOutputSettings checks and reads, so the verification
        // step below can succeed.
        I1.t_2 root = new I1.t_2();
        root.n("schemaVersion", 1);
        root.o("projectId", projectId);
        root.o("sourceSha256", sourceDigest);
        root.o("quickAction", quickAction);
        I1.t_2 output = new I1.t_2();
        output.o("preset", options.presetName);
        output.n("pixelWidth", options.pixelWidth);
        output.n("pixelHeight", options.pixelHeight);
        output.o("format", options.format);
        output.n("quality", options.quality);
        output.o("colorSpace", options.colorSpace);
        output.m("preserveMetadata", options.preserveMetadata);
        root.l(output, "output");
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 64 * 1024) {
            throw new IOException("Image Studio project is too large");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create Image Studio project directory");
        }
        File temporary = new File(directory, projectId + ".json.tmp");
        File file = new File(directory, projectId + ".json");
        File backup = new File(directory, projectId + ".json.bak");
        deleteOutputFile(temporary);
        try (FileOutputStream stream = new FileOutputStream(temporary)) {
            stream.write(bytes);
            stream.flush();
            stream.getFD().sync();
        }
        // The verification re-read includes the projectId and source hash checks, so a mismatch is
        // caught before the old file is replaced.
        readOutputSettings(temporary, projectId, sourceDigest);
        deleteOutputFile(backup);
        boolean hadPrevious = file.isFile();
        if (hadPrevious && !file.renameTo(backup)) {
            deleteOutputFile(temporary);
            throw new IOException("Unable to stage previous Image Studio project");
        }
        if (!temporary.renameTo(file)) {
            if (hadPrevious) backup.renameTo(file);
            deleteOutputFile(temporary);
            throw new IOException("Unable to commit Image Studio project");
        }
        deleteOutputFile(backup);
    }

    public File editorProjectFile(String projectId) {
        // Editor files are named by the SHA-256 of the id. Any non-blank id gives a
        // 64-hex-character name followed by ".json".
        return new File(directory, digestEditorProjectId(projectId) + ".json");
    }

    public File editorBackupFile(String projectId) {
        return new File(directory, digestEditorProjectId(projectId) + ".json.bak");
    }

    public EditProject loadEditorProject(String projectId) throws IOException {
        File file = editorProjectFile(projectId);
        File backup = editorBackupFile(projectId);
        // A lone backup is promoted only when the primary is missing. When neither exists, the
        // read below reports the file as missing.
        if (!file.isFile() && backup.isFile() && !backup.renameTo(file)) {
            throw new IOException("Unable to recover the previous editor project");
        }
        try {
            return readEditorProject(file);
        } catch (Exception primary) {
            if (!backup.isFile()) {
                // With no backup to fall back on, an IOException from the reader is rethrown
                // unchanged and any other failure is wrapped.
                throw primary instanceof IOException ? (IOException) primary
                    : new IOException("Unable to reopen editor project", primary);
            }
            // The bad primary is discarded only after the backup has parsed successfully.
            EditProject recovered = readEditorProject(backup);
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to discard the invalid editor project", primary);
            }
            if (!backup.renameTo(file)) {
                throw new IOException("Unable to restore the previous editor project", primary);
            }
            return recovered;
        }
    }

    /**
     * Same staged commit as the other saves, using hashed file names and the 16 MiB editor limit.
     * This method takes no lock of its own.
     */
    public void saveEditorProject(String projectId, EditProject project) throws IOException {
        if (project == null) throw new NullPointerException("project");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create editor project directory");
        }
        byte[] bytes = project.toJson().getBytes(StandardCharsets.UTF_8);
        if (bytes.length == 0 || bytes.length > 16 * 1024 * 1024) {
            throw new IOException("Editor project exceeds its byte limit");
        }
        File file = editorProjectFile(projectId);
        File temporary = new File(directory, digestEditorProjectId(projectId) + ".json.tmp");
        File backup = editorBackupFile(projectId);
        deleteTempEditorFile(temporary);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        readEditorProject(temporary);
        deleteTempEditorFile(backup);
        boolean hadPrevious = file.isFile();
        if (hadPrevious && !file.renameTo(backup)) {
            deleteTempEditorFile(temporary);
            throw new IOException("Unable to stage the previous editor project");
        }
        if (!temporary.renameTo(file)) {
            if (hadPrevious) backup.renameTo(file);
            deleteTempEditorFile(temporary);
            throw new IOException("Unable to commit editor project atomically");
        }
        deleteTempEditorFile(backup);
    }

    public synchronized WorkspaceSession loadWorkspaceSession(StudioHistoryEntry entry)
        throws IOException {
        // File names hash the id, and digestWorkspaceProjectId rejects ids outside the pattern
        // before any path is built.
        File file = new File(directory, digestWorkspaceProjectId(entry.projectId) + ".json");
        File backup = new File(directory, digestWorkspaceProjectId(entry.projectId) + ".json.bak");
        if (!file.isFile()) {
            if (!backup.isFile()) {
                // With neither file present, a new session is built from the history entry and
                // saved at once, so the next call reads it from disk.
                WorkspaceSession session = WorkspaceSession.fromEntry(entry);
                saveWorkspaceSession(session);
                return session;
            }
            WorkspaceSession session = readWorkspaceSession(backup);
            // A backup must belong to the same source before it is promoted to the primary name.
            checkSessionOwnership(session, entry);
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create Image Studio workspace session directory");
            }
            if (!backup.renameTo(file)) {
                throw new IOException("Unable to recover Image Studio workspace session");
            }
            return session;
        }
        try {
            WorkspaceSession session = readWorkspaceSession(file);
            checkSessionOwnership(session, entry);
            return session;
        } catch (IOException exception) {
            // A primary that is unreadable or belongs to another source is replaced by the backup,
            // provided the backup parses and passes the ownership check.
            if (!backup.isFile()) throw exception;
            WorkspaceSession session = readWorkspaceSession(backup);
            checkSessionOwnership(session, entry);
            deleteSessionFile(file);
            if (!backup.renameTo(file)) throw exception;
            return session;
        }
    }

    public synchronized void saveWorkspaceSession(WorkspaceSession session) throws IOException {
        if (session == null) throw new NullPointerException("session");
        String json = session.toJson();
        Charset charset = StandardCharsets.UTF_8;
        byte[] bytes = json.getBytes(charset);
        WorkspaceSession stored;
        // An oversized session is written from a compacted copy.
        if (bytes.length > 8 * 1024 * 1024) {
            // Trimming works on a copy, so the caller's session changes only after the trimmed
            // version has been committed.
            stored = session.copy();
            stored.trimHistoryToFit(bytes.length);
            bytes = stored.toJson().getBytes(charset);
        } else {
            stored = session;
        }
        // If the session is still over 8 MiB after trimming, the save fails and the caller's
        // session is left unchanged.
        if (bytes.length <= 0 || bytes.length > 8 * 1024 * 1024) {
            throw new IOException("Image Studio workspace session is too large");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create Image Studio workspace session directory");
        }
        File temporary = new File(directory, digestWorkspaceProjectId(session.projectId) + ".json.tmp");
        File file = new File(directory, digestWorkspaceProjectId(session.projectId) + ".json");
        File backup = new File(directory, digestWorkspaceProjectId(session.projectId) + ".json.bak");
        deleteSessionFile(temporary);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        // Verification compares the raw bytes written with the bytes intended, rather than parsing
        // the session again.
        if (!matchesContent(temporary, bytes)) {
            deleteSessionFile(temporary);
            throw new IOException("Image Studio workspace session verification failed");
        }
        deleteSessionFile(backup);
        boolean hadPrevious = file.isFile();
        if (hadPrevious && !file.renameTo(backup)) {
            deleteSessionFile(temporary);
            throw new IOException("Unable to stage previous Image Studio workspace session");
        }
        if (!temporary.renameTo(file)) {
            if (hadPrevious) backup.renameTo(file);
            deleteSessionFile(temporary);
            throw new IOException("Unable to commit Image Studio workspace session");
        }
        deleteSessionFile(backup);
        // The caller's session takes over the trimmed history and cursor only when a trimmed copy
        // was written, so the in-memory state matches the file.
        if (stored != session) {
            session.history.clear();
            session.history.addAll(stored.history);
            session.historyCursor = stored.historyCursor;
        }
    }

    public ArrayList<StudioHistoryEntry> loadHistory() throws IOException {
        File file = new File(directory, "history-v1.json");
        File backup = new File(directory, "history-v1.json.bak");
        // With neither file present the history is empty; a lone backup is promoted first.
        if (!file.isFile()) {
            if (!backup.isFile()) {
                return new ArrayList<StudioHistoryEntry>();
            }
            if (!backup.renameTo(file)) {
                throw new IOException("Unable to recover Image Studio history");
            }
        }
        try {
            return readHistory(file);
        } catch (Exception primary) {
            // A corrupt primary with no backup reads as an empty list instead of an error, so the
            // next recordHistory rewrites the file from scratch. If the backup also fails, its
            // IOException propagates.
            if (!backup.isFile()) {
                return new ArrayList<StudioHistoryEntry>();
            }
            ArrayList<StudioHistoryEntry> recovered = readHistory(backup);
            if (file.exists() && !file.delete()) {
                throw new IOException("Unable to discard invalid Image Studio history", primary);
            }
            if (!backup.renameTo(file)) {
                throw new IOException("Unable to restore Image Studio history", primary);
            }
            return recovered;
        }
    }

    public void touchHistory(long timestamp, String projectId) throws IOException {
        synchronized (LOCK) {
            // The read-modify-write runs under LOCK. Without it, two concurrent updates could each
            // load the same list, and the later write would drop the earlier change.
            ArrayList<StudioHistoryEntry> entries = loadHistory();
            for (int index = 0; index < entries.size(); index++) {
                StudioHistoryEntry entry = entries.get(index);
                if (!entry.projectId.equals(projectId)) {
                    continue;
                }
                // Only the first entry with a matching id is replaced. updatedAt becomes the
                // larger of createdAt and the timestamp; for example, created at 5000 and touched
                // at 4000 gives 5000.
                entries.set(index, new StudioHistoryEntry(entry.projectId, entry.launchSource,
                    entry.quickAction, entry.sourcePath, entry.sourceSha256, entry.sourceCount,
                    entry.createdAt, Math.max(entry.createdAt, timestamp)));
                // Entries are re-sorted newest first and written back. An id that is not found
                // changes nothing and writes nothing.
                entries.sort(Comparator.comparingLong(
                    (StudioHistoryEntry item) -> item.updatedAt).reversed());
                writeHistory(entries);
                return;
            }
        }
    }

    public void recordHistory(StudioHistoryEntry entry) throws IOException {
        synchronized (LOCK) {
            ArrayList<StudioHistoryEntry> entries = loadHistory();
            // Iterating from the end lets remove(index) run without skipping the element that
            // shifts into the freed slot. Every earlier entry with the same id is dropped.
            for (int index = entries.size() - 1; index >= 0; index--) {
                if (entry.projectId.equals(entries.get(index).projectId)) {
                    entries.remove(index);
                }
            }
            entries.add(entry);
            // The list is sorted by updatedAt, newest first; List.sort is stable, so entries with
            // equal timestamps keep their relative order.
            entries.sort(Comparator.comparingLong(
                (StudioHistoryEntry item) -> item.updatedAt).reversed());
            // The oldest entries are dropped until at most 100 remain, the count readHistory
            // accepts.
            while (entries.size() > 100) {
                entries.remove(entries.size() - 1);
            }
            writeHistory(entries);
        }
    }

    /** Writes the history index through a verified temporary file, keeping a backup until commit. */
    public void writeHistory(ArrayList<StudioHistoryEntry> entries) throws IOException {
        // touchHistory and recordHistory call this while holding LOCK; the commit order matches
        // the project saves.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create Image Studio history directory");
        }
        I1.t_2 root = new I1.t_2();
        root.n("schemaVersion", 1);
        I1.p_2 items = new I1.p_2();
        for (StudioHistoryEntry entry : entries) {
            I1.t_2 item = new I1.t_2();
            item.o("projectId", entry.projectId);
            item.o("launchSource", entry.launchSource);
            item.o("quickAction", entry.quickAction);
            item.o("sourcePath", entry.sourcePath);
            item.o("sourceSha256", entry.sourceSha256);
            item.n("sourceCount", entry.sourceCount);
            item.n("createdAtMillis", entry.createdAt);
            item.n("updatedAtMillis", entry.updatedAt);
            items.l(item);
        }
        root.l(items, "items");
        byte[] bytes = root.toString().getBytes(StandardCharsets.UTF_8);
        // The 2 MiB limit mirrors readHistory's, so a history that could not be read back is never
        // committed.
        if (bytes.length <= 0 || bytes.length > 2 * 1024 * 1024) {
            throw new IOException("Image Studio history exceeds its byte limit");
        }
        File temporary = new File(directory, "history-v1.json.tmp");
        File file = new File(directory, "history-v1.json");
        File backup = new File(directory, "history-v1.json.bak");
        deleteStaleHistoryFile(temporary);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        }
        // Re-reads the temporary file with readHistory, which checks the schema version, the item
        // count and every field before the live file is replaced.
        readHistory(temporary);
        deleteStaleHistoryFile(backup);
        boolean hadPrevious = file.isFile();
        if (hadPrevious && !file.renameTo(backup)) {
            deleteStaleHistoryFile(temporary);
            throw new IOException("Unable to stage previous Image Studio history");
        }
        if (!temporary.renameTo(file)) {
            if (hadPrevious) backup.renameTo(file);
            deleteStaleHistoryFile(temporary);
            throw new IOException("Unable to commit Image Studio history");
        }
        deleteStaleHistoryFile(backup);
    }

    public File primaryFile(String projectId) {
        // Each layout checks the id with its own method before joining it with ".json". Layout 7
        // joins without a check; loadBatchProject and hasProject validate the id themselves for
        // that layout.
        switch (layout) {
            case 2:
                requireCollageProjectId(projectId);
                return new File(
                    directory, projectId + ".json");
            case 4:
                requireCutoutProjectId(projectId);
                return new File(
                    directory, projectId + ".json");
            case 5:
                requireDesignProjectId(projectId);
                return new File(
                    directory, projectId + ".json");
            case 6:
                requireEnhancementProjectId(projectId);
                return new File(
                    directory, projectId + ".json");
            case 7:
                return new File(
                    directory, projectId + ".json");
            default:
                requirePrivacyProjectId(projectId);
                return new File(directory, projectId + ".json");
        }
    }

    public File legacyBackupFile(String projectId) {
        // Mirrors primaryFile, with the same checks per layout, and returns the ".json.bak" name
        // used for staged saves and recovery.
        switch (layout) {
            case 2:
                requireCollageProjectId(projectId);
                return new File(
                    directory, projectId + ".json.bak");
            case 4:
                requireCutoutProjectId(projectId);
                return new File(
                    directory, projectId + ".json.bak");
            case 5:
                requireDesignProjectId(projectId);
                return new File(
                    directory, projectId + ".json.bak");
            case 6:
                requireEnhancementProjectId(projectId);
                return new File(
                    directory, projectId + ".json.bak");
            case 7:
                return new File(
                    directory, projectId + ".json.bak");
            default:
                requirePrivacyProjectId(projectId);
                return new File(directory, projectId + ".json.bak");
        }
    }

    /**
     * Reports true when either the primary or the backup exists, matching the load methods, which
     * recover from a lone backup. Neither file is parsed.
     */
    public boolean hasProject(String projectId) throws IOException {
        if (layout == 2) {
            synchronized (this) {
                return this.primaryFile(projectId).isFile()
                    || this.legacyBackupFile(projectId).isFile();
            }
        }
        if (layout == 4) {
            synchronized (this) {
                return this.primaryFile(projectId).isFile()
                    || this.legacyBackupFile(projectId).isFile();
            }
        }
        if (layout == 5) {
            synchronized (this) {
                return this.primaryFile(projectId).isFile()
                    || this.legacyBackupFile(projectId).isFile();
            }
        }
        if (layout == 6) {
            synchronized (this) {
                return this.primaryFile(projectId).isFile()
                    || this.legacyBackupFile(projectId).isFile();
            }
        }
        if (layout == 7) {
            synchronized (this) {
                // Layout 7 applies the batch id pattern here because primaryFile does not check
                // it.
                if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
                    throw new IOException("Image Studio batch project identifier is invalid");
                }
                return this.primaryFile(projectId).isFile()
                    || this.legacyBackupFile(projectId).isFile();
            }
        }
        if (layout == 8) {
            synchronized (this) {
                // Layout 8 uses the fixed names of the output-settings methods and their checked
                // id validation.
                requireProjectIdPattern(projectId);
                return new File(directory, projectId + ".json").isFile()
                    || new File(directory, projectId + ".json.bak").isFile();
            }
        }
        synchronized (this) {
            return this.primaryFile(projectId).isFile()
                || this.legacyBackupFile(projectId).isFile();
        }
    }
}
