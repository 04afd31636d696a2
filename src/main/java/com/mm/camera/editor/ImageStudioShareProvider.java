/*
 * Serves exported Image Studio images from the "mmstudio-share" folder in the cache directory
 * through a read-only content provider. getShareUri turns an eligible file into a content URI
 * after canonicalizing it and checking that the folder is its direct parent and that its name fits
 * a fixed pattern. resolveShareFile applies the same checks to incoming URIs, and openFile and
 * query both use it. getType answers from the file extension alone, and insert, delete and update
 * always throw.
 */
package com.mm.camera.editor;

import android.content.ContentProvider;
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

public final class ImageStudioShareProvider extends ContentProvider {
  public static Uri getShareUri(Context context, File file) throws IOException {
    File root = new File(context.getCacheDir(), "mmstudio-share").getCanonicalFile();
    File canonical = file.getCanonicalFile();
    String name = canonical.getName();
    // The name must be digits after "MMStudio-", an optional suffix from 1 to 30 with no leading
    // zero, and a jpg, png or webp extension; "MMStudio-5-31.png" and "MMStudio-5-07.png" are both
    // rejected.
    if (!canonical.isFile() || !root.equals(canonical.getParentFile()) || name == null
        || !name.matches("MMStudio-[0-9]+(?:-(?:[1-9]|[12][0-9]|30))?\\.(jpg|png|webp)")) {
      throw new IOException("Unsafe Image Studio share path");
    }
    return new Uri.Builder().scheme("content").authority(context.getPackageName()
        + ".image-studio-share").appendPath(canonical.getName()).build();
  }

  @Override public final boolean onCreate() {
    return true;
  }

  @Override public final ParcelFileDescriptor openFile(Uri uri, String mode)
      throws FileNotFoundException {
    // Only mode "r" is accepted; "w", "rw" and the rest fail before any file is resolved.
    if (!"r".equals(mode)) throw new FileNotFoundException("Shares are read-only");
    return ParcelFileDescriptor.open(resolveShareFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public final Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {
    try {
      File file = resolveShareFile(uri);
      // A null projection falls back to the two openable columns, display name and size.
      if (projection == null) {
        projection = new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
      }
      MatrixCursor cursor = new MatrixCursor(projection, 1);
      MatrixCursor.RowBuilder row = cursor.newRow();
      for (String column : projection) {
        if (OpenableColumns.DISPLAY_NAME.equals(column)) row.add(file.getName());
        else if (OpenableColumns.SIZE.equals(column)) row.add(file.length());
        else row.add(null);
      }
      return cursor;
    } catch (FileNotFoundException error) {
      // An invalid or missing share yields a null cursor instead of an exception.
      return null;
    }
  }

  @Override public final String getType(Uri uri) {
    // The file is never touched here; a null URI or any name not ending in .png or .webp is
    // reported as JPEG.
    String name = uri == null ? null : uri.getLastPathSegment();
    if (name != null && name.endsWith(".png")) return "image/png";
    if (name != null && name.endsWith(".webp")) return "image/webp";
    return "image/jpeg";
  }

  @Override public final Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException("Image Studio shares are read-only");
  }

  @Override public final int delete(Uri uri, String selection, String[] selectionArgs) {
    throw new UnsupportedOperationException("Image Studio shares are read-only");
  }

  @Override public final int update(Uri uri, ContentValues values, String selection,
      String[] selectionArgs) {
    throw new UnsupportedOperationException("Image Studio shares are read-only");
  }

  public final File resolveShareFile(Uri uri) throws FileNotFoundException {
    Context context = getContext();
    // Exactly one path segment is required, so nested paths are rejected before the name check.
    if (context == null || uri == null || uri.getPathSegments().size() != 1) {
      throw new FileNotFoundException("Invalid Image Studio share URI");
    }
    String name = uri.getLastPathSegment();
    if (name == null
        || !name.matches("MMStudio-[0-9]+(?:-(?:[1-9]|[12][0-9]|30))?\\.(jpg|png|webp)")) {
      throw new FileNotFoundException("Invalid Image Studio share name");
    }
    try {
      File root = new File(context.getCacheDir(), "mmstudio-share").getCanonicalFile();
      // Canonicalizing after joining lets a name that resolves outside the root fail the parent
      // check below.
      File file = new File(root, name).getCanonicalFile();
      if (!root.equals(file.getParentFile()) || !file.isFile()) {
        throw new FileNotFoundException("Image Studio share does not exist");
      }
      return file;
    } catch (IOException error) {
      // Any IOException is rethrown as FileNotFoundException with the original as its cause,
      // matching openFile's declared exception.
      FileNotFoundException failure = new FileNotFoundException("Invalid share path");
      failure.initCause(error);
      throw failure;
    }
  }
}
