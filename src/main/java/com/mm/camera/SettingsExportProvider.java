/*
 * Serves settings export files read-only through content URIs, under the authority formed by the
 * package name plus ".settings-export" and a single path segment holding the file name. Files live
 * in a subdirectory of the app cache. getExportUri and every query or openFile pass through
 * validateExportFile, which accepts only an existing regular file whose canonical parent is that
 * directory and whose name passes the diagnostics-name check. Insert, update and delete always
 * throw.
 */
package com.mm.camera;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.camera.DiagnosticsFiles;

public final class SettingsExportProvider extends ContentProvider {
    private static final String EXPORT_DIRECTORY = "mm-settings-exports";

    public static File getExportDirectory(Context context) throws IOException {
        // The canonical path is used so the parent comparison in validateExportFile matches even
        // when the cache path involves symlinks.
        File directory = new File(context.getCacheDir(), EXPORT_DIRECTORY).getCanonicalFile();
        // Fails when the directory is missing and cannot be created, or when the path exists but
        // is not a directory.
        if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory()) {
            throw new IOException("Unable to create MM Cam settings export directory");
        }
        return directory;
    }

    public static Uri getExportUri(Context context, File file) throws IOException {
        File validatedFile = validateExportFile(context, file);
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".settings-export")
                .appendPath(validatedFile.getName())
                .build();
    }

    public static File validateExportFile(Context context, File file) throws IOException {
        File directory = getExportDirectory(context);
        // Canonicalising resolves ".." segments and links, so a name like "../other.json" gets a
        // different parent and is rejected.
        File canonicalFile = file.getCanonicalFile();
        if (!directory.equals(canonicalFile.getParentFile())
                || !canonicalFile.isFile()
                || !DiagnosticsFiles.isDiagnosticsFileName(canonicalFile.getName())) {
            throw new IOException("Unsafe MM Cam settings export path");
        }
        return canonicalFile;
    }

    @Override
    public final boolean onCreate() {
        return true;
    }

    @Override
    public final Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            File file = getExportFile(uri);
            // With no projection the cursor returns the two standard openable columns, display
            // name and size.
            if (projection == null) {
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            }
            MatrixCursor cursor = new MatrixCursor(projection, 1);
            MatrixCursor.RowBuilder row = cursor.newRow();
            for (String column : projection) {
                if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                    row.add(file.getName());
                } else if (OpenableColumns.SIZE.equals(column)) {
                    row.add(file.length());
                } else {
                    // Unknown columns are kept in the row as null so the cursor still matches the
                    // requested projection.
                    row.add(null);
                }
            }
            return cursor;
        } catch (FileNotFoundException ignored) {
            // A missing or invalid export yields a null cursor rather than an exception.
            return null;
        }
    }

    @Override
    public final String getType(Uri uri) {
        // Every URI reports JSON, without checking the file.
        return "application/json";
    }

    @Override
    public final Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("MM Cam settings export provider is read-only");
    }

    @Override
    public final int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("MM Cam settings export provider is read-only");
    }

    @Override
    public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("MM Cam settings export provider is read-only");
    }

    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only the exact mode "r" is accepted; "w", "rw" and others fail, so no client can write.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Settings exports are read-only");
        }
        return ParcelFileDescriptor.open(getExportFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    public final File getExportFile(Uri uri) throws FileNotFoundException {
        Context context = getContext();
        // Exactly one path segment is allowed, so nested paths are rejected before the file system
        // is consulted.
        if (context == null || uri == null || uri.getPathSegments().size() != 1) {
            throw new FileNotFoundException("Invalid MM Cam settings export URI");
        }
        String displayName = uri.getLastPathSegment();
        // The name is checked before any file is built from it, and validateExportFile checks it
        // again against the canonical file.
        if (!DiagnosticsFiles.isDiagnosticsFileName(displayName)) {
            throw new FileNotFoundException("Invalid MM Cam settings export name");
        }
        try {
            return validateExportFile(
                    context, new File(getExportDirectory(context), displayName));
        } catch (IOException fileError) {
            // IOExceptions are rethrown as FileNotFoundException, the type openFile may throw,
            // with the original error kept as the cause.
            FileNotFoundException exception = new FileNotFoundException(
                    "MM Cam settings export does not exist");
            exception.initCause(fileError);
            throw exception;
        }
    }
}
