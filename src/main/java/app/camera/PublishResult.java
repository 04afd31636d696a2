package app.camera;

import android.net.Uri;

/**
 * The outcome of putting a private library item into Photos: the library id, the system Uri
 * (null when not published), a warning (the failure's name when publishing failed, else null),
 * whether the library entry was created now and whether this call inserted the MediaStore row.
 */
public final class PublishResult {
    public final String id;
    public final Uri uri;
    public final Uri savedUri;
    public final String warning;
    public final boolean created;
    public final boolean mediaInserted;
    /** The staged private record this result was made from (null for the other results). */
    public CaptureInfo record;

    public PublishResult(String id, Uri uri, String warning, boolean created, boolean mediaInserted) {
        this.id = id;
        this.uri = uri;
        this.savedUri = uri;
        this.warning = warning;
        this.created = created;
        this.mediaInserted = mediaInserted;
    }

    /** A staged private record, with the system copy it has by now (if any). */
    public PublishResult(CaptureInfo record) {
        this(record.id, record.systemUri == null ? null : Uri.parse(record.systemUri), null,
                !record.existing, false);
        this.record = record;
    }
}
