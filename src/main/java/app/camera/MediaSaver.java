package app.camera;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the packaged share of a library item ("MMCam-N.mmcam", application/vnd.mmcam.package) into
 * the cache folder that ShareFileProvider serves, and returns its content URI. The package is a ZIP:
 * "manifest.json" (id, type, camera, recipe, creation time) followed by the item's files under
 * their own names, or, for a plain source URI, its bytes as "media".
 */
public final class MediaSaver {
    private MediaSaver() {
    }

    /** Packages the item's manifest and its files (its library file and its media file). */
    public static Uri saveItem(Context context, MediaItem4 item) throws IOException {
        File target = newPackageFile(context);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            com.google.gson.JsonObject manifest = new com.google.gson.JsonObject();
            manifest.addProperty("id", item.id);
            manifest.addProperty("type", item.type);
            manifest.addProperty("cameraName", item.cameraName);
            manifest.addProperty("recipeName", item.recipeName);
            manifest.addProperty("createdAt", item.createdAt);
            putBytes(zip, "manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
            putFile(zip, item.file);
            if (item.mediaFile != null && !item.mediaFile.equals(item.file)) {
                putFile(zip, item.mediaFile);
            }
        } catch (IOException | RuntimeException e) {
            target.delete();
            throw e;
        }
        return packageUri(context, target);
    }

    /** Packages the bytes behind a source URI (an item with no library file). */
    public static Uri saveUri(Context context, Uri source) throws IOException {
        if (source == null) {
            throw new IOException("Missing MM Cam share source");
        }
        File target = newPackageFile(context);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
             InputStream input = context.getContentResolver().openInputStream(source)) {
            if (input == null) {
                throw new IOException("MM Cam share source cannot be read");
            }
            zip.putNextEntry(new ZipEntry("media"));
            CameraMediaUtils.copyStream(input, zip);
            zip.closeEntry();
        } catch (IOException | RuntimeException e) {
            target.delete();
            throw e;
        }
        return packageUri(context, target);
    }

    /** A fresh "MMCam-<millis>.mmcam" in cache/mmcam-share, the only name form the provider serves. */
    private static File newPackageFile(Context context) throws IOException {
        File dir = new File(context.getCacheDir(), "mmcam-share");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("MM Cam share folder cannot be created");
        }
        long stamp = System.currentTimeMillis();
        File target = new File(dir, "MMCam-" + stamp + ".mmcam");
        while (target.exists()) {
            target = new File(dir, "MMCam-" + (++stamp) + ".mmcam");
        }
        return target;
    }

    private static Uri packageUri(Context context, File target) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".mmcam-share")
                .appendPath(target.getName()).build();
    }

    private static void putFile(ZipOutputStream zip, File file) throws IOException {
        if (file == null || !file.isFile()) {
            return;
        }
        zip.putNextEntry(new ZipEntry(file.getName()));
        try (InputStream input = new FileInputStream(file)) {
            CameraMediaUtils.copyStream(input, zip);
        }
        zip.closeEntry();
    }

    private static void putBytes(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
