package app.camera;

import java.io.File;

/**
 * What the library recorded for one capture or import: the entry id, its still (thumbnailFile),
 * its private media (privateFile: the video, or the still when there is none), the system copy it
 * already had (systemUri, as a string) and whether the entry existed before (existing).
 */
public final class CaptureInfo {
    public final String id;
    public final File thumbnailFile;
    public final File privateFile;
    public final String systemUri;
    public final boolean existing;

    public CaptureInfo(File thumbnailFile, File privateFile, String id) {
        this(id, thumbnailFile, privateFile, null, false);
    }

    public CaptureInfo(String id, File thumbnailFile, File privateFile, String systemUri, boolean existing) {
        this.id = id;
        this.thumbnailFile = thumbnailFile;
        this.privateFile = privateFile;
        this.systemUri = systemUri;
        this.existing = existing;
    }
}
