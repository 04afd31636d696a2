/*
 * Tests ShareFileProvider, set up under the package name plus ".mmcam-share". A library JPEG is
 * turned into a content URI, and its type, bytes, name and size are read back through the
 * ContentResolver. The second test checks refusals: buildShareUri rejects a path outside the
 * library, a text file and an empty file, each with its own message. getType gives null for a ".."
 * path, and openFile refuses write mode. The write helper creates each test file with the given
 * bytes.
 */
package com.mm.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Share: a library photo is handed out as a content URI of ShareFileProvider and read back through
 * the content resolver; paths outside the library, other types and writes are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareFileProviderTest {
    private static File write(File file, byte[] bytes) throws IOException {
        // Parent folders are created so nested library paths exist, and the file is returned so
        // calls can be written inline.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void sharesALibraryPhotoThroughTheResolver() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ShareFileProvider.class, app.getPackageName() + ".mmcam-share");
        byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        File photo = write(new File(app.getFilesDir(), "MMCameraLibrary/Local/library/rendered/a.jpg"), jpeg);

        Uri uri = ShareFileProvider.buildShareUri(app, photo);
        // The rendered folder under the library appears in the URI as "library-rendered", followed
        // by the file name.
        assertEquals("content://" + app.getPackageName() + ".mmcam-share/library-rendered/a.jpg", uri.toString());
        ContentResolver resolver = app.getContentResolver();
        assertEquals("image/jpeg", resolver.getType(uri));
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(jpeg, in.readAllBytes());
        }
        // With no projection, column 0 is the display name and column 1 is the size, here the five
        // bytes written.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a.jpg", cursor.getString(0));
            assertEquals(jpeg.length, cursor.getLong(1));
        }
    }

    @Test
    public void refusesFilesOutsideTheLibraryOtherTypesAndWrites() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShareFileProvider provider =
                Robolectric.setupContentProvider(ShareFileProvider.class, app.getPackageName() + ".mmcam-share");
        File outside = write(new File(app.getFilesDir(), "elsewhere/a.jpg"), new byte[]{1});
        assertEquals("Unsafe private MM Cam share path",
                assertThrows(IOException.class, () -> ShareFileProvider.buildShareUri(app, outside)).getMessage());
        File text = write(new File(app.getFilesDir(), "MMCameraLibrary/Local/library/rendered/a.txt"), new byte[]{1});
        assertEquals("Unsupported private MM Cam share type",
                assertThrows(IOException.class, () -> ShareFileProvider.buildShareUri(app, text)).getMessage());
        // The file exists on disk but holds no bytes, and buildShareUri still refuses it as not
        // existing.
        File empty = write(new File(app.getFilesDir(), "MMCameraLibrary/Local/library/videos/b.mp4"), new byte[0]);
        assertEquals("Private share file does not exist",
                assertThrows(IOException.class, () -> ShareFileProvider.buildShareUri(app, empty)).getMessage());

        String authority = "content://" + app.getPackageName() + ".mmcam-share/";
        // A ".." segment after the folder name gives no type at all rather than a resolved path.
        assertNull(provider.getType(Uri.parse(authority + "library-rendered/..")));
        // Write access ("rw") is refused with FileNotFoundException.
        assertThrows(FileNotFoundException.class,
                () -> provider.openFile(Uri.parse(authority + "library-video/b.mp4"), "rw"));
    }
}
