/*
 * Stores editor state for each backend of one project and source image in a JSON file under
 * Projects/Unified, named after the project id. Reads and writes hold a lock on the class. Each
 * write reads and validates the existing file, edits its backends object, increases the revision
 * and hands the result to writeProject. parseProject is the common validator: it checks the schema
 * version, the identity and each backend entry, and turns runtime failures into an IOException.
 * writeProject publishes through a synced temporary file and keeps a backup of the old file while
 * swapping.
 */
package app.editor;

import app.camera.ConstantLookups;
import Messages.ShapeFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class UnifiedProject {

    /**
     * The fixed set of backend ids allowed as keys under backends; requireBackend rejects any
     * other id.
     */
    public static final Set<String> validBackends = Collections.unmodifiableSet(
            new LinkedHashSet<String>(Arrays.asList(
                    "COLLAGE", "PHOTO_EDITOR", "ENHANCEMENT", "CUTOUT", "PRIVACY", "DESIGN", "OUTPUT",
                    "OUTPUT_PHOTOS")));
    public final File projectDir;
    public final String projectId;
    public final String sourceSha256;
    public UnifiedProject(File root, String projectId, String sourceSha256) {
        if (root == null) throw new NullPointerException("imageStudioRoot");
        validateId(projectId, "projectId");
        this.projectId = projectId;
        // Only the argument is checked against 64 lowercase hex digits. The field keeps whatever
        // ImageOps.readStringOrDefault returns for the root, id and hash.
        if (sourceSha256 == null || !sourceSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("sourceSha256 is invalid");
        }
        this.sourceSha256 = ImageOps.readStringOrDefault(root, projectId, sourceSha256);
        projectDir = new File(root, "Projects/Unified");
    }

    public static void validateId(String value, String field) {
        // Ids are 1 to 512 letters, digits, dots, underscores or hyphens, so "a/b" and the empty
        // string are rejected. Since the project id becomes a file name, this keeps it free of
        // path separators.
        if (value == null || !value.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException(field.concat(" is invalid"));
        }
    }

    public final File projectFile() {
        return new File(projectDir, ShapeFactory.concat(projectId, ".json"));
    }

    /**
     * A new project starts at schema 1, revision 0 and time 0 with an empty backends object, and
     * the first save builds on that state.
     */
    public final I1.t_2 newProjectState() {
        I1.t_2 root = new I1.t_2();
        root.n("schemaVersion", 1);
        root.o("projectId", projectId);
        root.o("sourceSha256", sourceSha256);
        root.n("revision", 0L);
        root.n("updatedAtMillis", 0L);
        root.l(new I1.t_2(), "backends");
        return root;
    }

    public final EditorEventAdapter loadBackendState() {
        synchronized (UnifiedProject.class) {
            File projectFile = projectFile();
            // Returns null when no project file exists. Read and validation failures propagate to
            // the caller.
            if (!projectFile.isFile()) return null;
            return parseProject(readFileText(projectFile));
        }
    }

    public static String readFileText(File file) {
        try {
            if (file.length() < 0L || file.length() > Integer.MAX_VALUE) {
                throw new IOException("Unified Image Studio project is too large");
            }
            byte[] bytes = new byte[(int) file.length()];
            try (FileInputStream fi = new FileInputStream(file)) {
                int offset = 0;
                // A read may return fewer bytes than asked, so the loop continues until the array
                // is full or the stream ends. A file that shrank after its length was taken ends
                // short and fails the check below.
                while (offset < bytes.length) {
                    int read = fi.read(bytes, offset, bytes.length - offset);
                    if (read < 0) break;
                    if (read > 0) offset += read;
                }
                if (offset != bytes.length) {
                    throw new IOException("Unified Image Studio project read was incomplete");
                }
            }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Throwable e) {
            // Any failure, including the IOExceptions above, is rethrown unchanged, so callers can
            // receive checked exceptions that this method does not declare.
            throw rethrow(e);
        }
    }

    public final EditorEventAdapter parseProject(String body) {
        try {
            try {
                I1.t_2 root = w0.a_2.q(body).h();
                // The project must declare schema version 1, and its projectId and sourceSha256
                // must match this instance, so a file from another project or source is refused.
                if (root.q("schemaVersion").f() != 1) {
                    throw new IOException("Unsupported unified Image Studio project version");
                }
                if (!projectId.equals(requireString(root, "projectId"))
                        || !sourceSha256.equals(requireString(root, "sourceSha256"))) {
                    throw new IOException("Unified Image Studio project identity mismatch");
                }
                if (root.q("revision").j() < 0L) throw new IOException("Invalid unified project revision");
                I1.t_2 backends = root.s("backends");
                if (backends == null) throw new IOException("Unified project backends are missing");
                // Every backend key must be in validBackends, and every entry needs a quickAction
                // that passes validateId plus a state object.
                for (String id : (Set<String>) backends.a.keySet()) {
                    requireBackend(id);
                    I1.t_2 backend = backends.s(id);
                    validateId(requireString(backend, "quickAction"), "quickAction");
                    if (!backend.a.containsKey("state") || !(backend.q("state") instanceof I1.t_2)) {
                        throw new IOException("Unified backend state is invalid");
                    }
                }
                return new EditorEventAdapter(root);
            } catch (RuntimeException e) {
                throw new IOException("Unified Image Studio project was rejected", e);
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public static void requireBackend(String backendId) {
        if (!validBackends.contains(backendId)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown Image Studio backend ", backendId));
        }
    }

    /**
     * A key that is absent, or whose element is an I1.s_2, counts as missing. Otherwise the
     * element's k() value is returned.
     */
    public static String requireString(I1.t_2 parent, String key) {
        if (parent == null || !parent.a.containsKey(key)
                || parent.q(key) instanceof I1.s_2) {
            throw new IllegalArgumentException(key.concat(" is missing"));
        }
        return parent.q(key).k();
    }

    public final void saveBackendState(String backendId, String quickActionId, String payloadJson)
            throws IOException {
        requireBackend(backendId);
        validateId(quickActionId, "quickAction");
        // The payload is parsed before the lock is taken; a null payloadJson means the backend's
        // entry is removed.
        I1.q_2 payload = payloadJson == null ? null : w0.a_2.q(payloadJson).a();
        if (payload != null && !(payload instanceof I1.t_2)) {
            throw new IOException("Unified Image Studio backend state is not an object");
        }
        synchronized (UnifiedProject.class) {
            I1.t_2 root;
            // An existing file is read and validated before it is changed, so a rejected file is
            // never overwritten; with no file, a fresh state is used.
            if (projectFile().isFile()) {
                root = w0.a_2.q(readFileText(projectFile())).h();
                parseProject(root.toString());
            } else root = newProjectState();
            I1.t_2 backends = root.s("backends");
            // A null payload deletes the backend; otherwise its entry is replaced with the quick
            // action id and the payload as state.
            if (payload == null) {
                backends.t(backendId);
            } else {
                I1.t_2 state = new I1.t_2();
                state.o("quickAction", quickActionId);
                state.l(payload, "state");
                backends.l(state, backendId);
            }
            ImageOps.syncActivePhoto(backends);
            // Each save raises the revision by exactly one, for example from 4 to 5, and stamps
            // the current time.
            root.n("revision", root.q("revision").j() + 1L);
            root.n("updatedAtMillis", System.currentTimeMillis());
            writeProject(root.toString());
        }
    }

    public final void replaceRenderedProject(String renderedBackendsJson) throws IOException {
        synchronized (UnifiedProject.class) {
            I1.t_2 root;
            if (projectFile().isFile()) {
                root = w0.a_2.q(readFileText(projectFile())).h();
                parseProject(root.toString());
            } else root = newProjectState();
            // The whole backends object is replaced, and the result is validated before writing,
            // so an unknown backend or malformed entry aborts with the file untouched.
            root.l(w0.a_2.q(renderedBackendsJson).h().a(), "backends");
            root.n("revision", root.q("revision").j() + 1L);
            root.n("updatedAtMillis", System.currentTimeMillis());
            parseProject(root.toString());
            writeProject(root.toString());
        }
    }

    public final void writeProject(String body) throws IOException {
        File parent = projectDir;
        // mkdirs can return false when the directory appears concurrently, so isDirectory is
        // checked once more before failing.
        if (!parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
            throw new IOException("Unable to create unified project directory");
        }
        File target = projectFile();
        File temporary = new File(parent, ShapeFactory.concat(projectId, ".json.tmp"));
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The temporary file is written, flushed and synced to the device before any rename, so
        // the bytes are on storage before it can replace the project file.
        try (FileOutputStream fo = new FileOutputStream(temporary, false)) {
            fo.write(bytes);
            fo.flush();
            fo.getFD().sync();
        }
        // Reading back and validating the temporary file means a bad write throws before the
        // current project file is touched.
        parseProject(readFileText(temporary));
        File backup = new File(parent, Messages.ShapeFactory.concat(projectId, ".json.bak"));
        if (backup.exists() && !backup.delete()) throw new IOException("Unable to replace unified project backup");
        boolean hadOriginal = target.exists();
        // The current file, if there is one, is moved to the backup name so it can be restored.
        if (hadOriginal && !target.renameTo(backup)) throw new IOException("Unable to stage unified project backup");
        // If the new file cannot take the project name, the backup is moved back to restore the
        // previous project before throwing.
        if (!temporary.renameTo(target)) {
            if (backup.exists()) backup.renameTo(target);
            throw new IOException("Unable to publish unified Image Studio project");
        }
        // Once publishing succeeds the backup is no longer needed; if deleting it fails, deletion
        // is scheduled for VM exit instead.
        if (backup.exists() && !backup.delete()) backup.deleteOnExit();
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
