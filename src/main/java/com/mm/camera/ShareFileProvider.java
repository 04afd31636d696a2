package com.mm.camera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.camera.FileRef;

public final class ShareFileProvider extends ContentProvider {
    /**
     * Maps one of the three route names to its folder under the app's files directory. Any other
     * route, null included, throws; resolveUri reports that as an invalid path.
     */
    public static File getShareDirectory(Context c, String r) throws IOException {
        String n;
        if ("library-rendered".equals(r)) n = "rendered";
        else if ("library-video".equals(r)) n = "videos";
        else if ("library-live".equals(r)) n = "live";
        else throw new IOException("Unknown private MM Cam share route");
        // The folder is returned in canonical form because callers compare it with equals against
        // the canonical parent of a file; a non-canonical path would never match.
        return new File(c.getFilesDir(), "MMCameraLibrary/Local/library/" + n)
                .getCanonicalFile();
    }
    public static Uri buildShareUri(Context c, File f) throws IOException {
        FileRef ref = resolveShareFile(c, f);
        return new Uri.Builder().scheme("content")
                .authority(c.getPackageName() + ".mmcam-share")
                .appendPath(ref.name).appendPath(ref.file.getName()).build();
    }
    /**
     * Accepts a file only when its canonical parent is exactly one of the route folders. For
     * example, library/videos/clip.mp4 gives route library-video with type video/mp4, while
     * library/videos/x/clip.mp4 matches no folder and throws.
     */
    public static FileRef resolveShareFile(Context c, File f) throws IOException {
        if (c == null || f == null) throw new IOException("Missing private share file");
        File x = f.getCanonicalFile();
        String[] rs = {"library-rendered", "library-video", "library-live"};
        for (String r : rs)
            if (getShareDirectory(c, r).equals(x.getParentFile())) {
                // The type is checked before existence, so a wrong extension fails with the
                // unsupported-type error even when the file is missing.
                String t = getMimeType(x, r);
                // Zero-length files are refused here, so a URI is never built for an empty file.
                if (!x.isFile() || x.length() <= 0L)
                    throw new IOException("Private share file does not exist");
                return new FileRef(x, r, t);
            }
        throw new IOException("Unsafe private MM Cam share path");
    }
    /**
     * The scheme and authority must match what buildShareUri produces. Every failure surfaces as
     * FileNotFoundException, which getType and query turn into null.
     */
    public final FileRef resolveUri(Uri u) throws FileNotFoundException {
        Context c = getContext();
        if (c == null || u == null || !"content".equals(u.getScheme())
                || !(c.getPackageName() + ".mmcam-share").equals(u.getAuthority()))
            throw new FileNotFoundException("Invalid MM Cam share URI");
        List<String> segments = u.getPathSegments();
        // A single segment names a packaged share in the cache directory
        if (segments.size() == 1) {
            String n = segments.get(0);
            // The name must be exactly MMCam- followed by digits and .mmcam, for example
            // MMCam-17.mmcam; anything else is refused before a path is built.
            if (n == null || !n.matches("MMCam-[0-9]+\\.mmcam"))
                throw new FileNotFoundException("Invalid MM Cam share name");
            try {
                File dir = new File(c.getCacheDir(), "mmcam-share").getCanonicalFile();
                File x = new File(dir, n).getCanonicalFile();
                // Comparing canonical parents rejects any name that resolves outside the share
                // folder.
                if (!dir.equals(x.getParentFile()) || !x.isFile())
                    throw new FileNotFoundException("MM Cam share does not exist");
                return new FileRef(x, null, "application/vnd.mmcam.package");
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                // Other IOExceptions, such as a failed canonicalisation, are reported as
                // FileNotFoundException, with the original error kept as the cause.
                FileNotFoundException wrapped = new FileNotFoundException("Invalid MM Cam share path");
                wrapped.initCause(e);
                throw wrapped;
            }
        }
        // Two segments: library route followed by the file name
        if (segments.size() != 2) throw new FileNotFoundException("Invalid MM Cam share URI");
        String r = segments.get(0);
        String n = segments.get(1);
        // Rejects empty names, dot segments, either kind of separator, and any name that File
        // would reduce to a different last component, all before the name reaches a path.
        if (n == null || n.isEmpty() || ".".equals(n) || "..".equals(n) || n.indexOf('/') >= 0
                || n.indexOf('\\') >= 0 || !n.equals(new File(n).getName()))
            throw new FileNotFoundException("Invalid MM Cam share name");
        try {
            // An unknown route makes getShareDirectory throw IOException, which is wrapped below.
            File dir = getShareDirectory(c, r);
            File x = new File(dir, n).getCanonicalFile();
            // As in resolveShareFile, the type check runs before the existence check.
            String t = getMimeType(x, r);
            if (!dir.equals(x.getParentFile()) || !x.isFile())
                throw new FileNotFoundException("MM Cam share does not exist");
            return new FileRef(x, r, t);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            FileNotFoundException wrapped = new FileNotFoundException("Invalid MM Cam share path");
            wrapped.initCause(e);
            throw wrapped;
        }
    }
    /**
     * There is nothing to set up, since every call derives its folders from the Context.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri u) {
        try { return resolveUri(u).mimeType; } catch (FileNotFoundException e) { return null; }
    }
    /**
     * Unresolvable URIs give null rather than an exception. The cursor has one row; with no
     * projection it returns the display name and size, and any other requested column gets null.
     */
    @Override public Cursor query(Uri u, String[] ps, String s, String[] a, String o) {
        FileRef ref;
        try { ref = resolveUri(u); } catch (FileNotFoundException e) { return null; }
        if (ps == null) ps = new String[]{"_display_name", "_size"};
        MatrixCursor cursor = new MatrixCursor(ps, 1);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : ps) {
            if ("_display_name".equals(column)) row.add(ref.file.getName());
            else if ("_size".equals(column)) row.add(Long.valueOf(ref.file.length()));
            else row.add(null);
        }
        return cursor;
    }
    @Override public Uri insert(Uri u, ContentValues v) {
        throw new UnsupportedOperationException("MM Cam share provider is read-only");
    }
    @Override public int delete(Uri u, String s, String[] a) {
        throw new UnsupportedOperationException("MM Cam share provider is read-only");
    }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) {
        throw new UnsupportedOperationException("MM Cam share provider is read-only");
    }
    /**
     * Only mode "r" is accepted; modes such as "w" or "rw" fail before the URI is resolved.
     */
    @Override public ParcelFileDescriptor openFile(Uri u, String m)
            throws FileNotFoundException {
        if (!"r".equals(m)) throw new FileNotFoundException("MM Cam shares are read-only");
        return ParcelFileDescriptor.open(resolveUri(u).file, ParcelFileDescriptor.MODE_READ_ONLY);
    }
    /**
     * The name is lowercased with Locale.US, so PHOTO.JPG under library-rendered gives image/jpeg.
     * clip.mp4 under library-rendered throws, and a null file gives an empty name that matches
     * nothing, so it also throws.
     */
    public static String getMimeType(File f, String r) throws IOException {
        String n = f == null ? "" : f.getName().toLowerCase(Locale.US);
        if ("library-rendered".equals(r)) {
            if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
            if (n.endsWith(".png")) return "image/png";
            if (n.endsWith(".webp")) return "image/webp";
        } else if ("library-video".equals(r) || "library-live".equals(r)) {
            if (n.endsWith(".mp4")) return "video/mp4";
            if (n.endsWith(".mov")) return "video/quicktime";
        }
        throw new IOException("Unsupported private MM Cam share type");
    }
}
