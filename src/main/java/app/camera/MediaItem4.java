package app.camera;

import android.net.Uri;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/**
 * One entry of the private library as the gallery and the detail viewer see it. The callers read
 * the same values under several names, so each alias is set from the one value it stands for.
 */
public final class MediaItem4 {
    public static final int FLAG_BACK = 4;

    public final String id;
    public final String displayName;
    /** The system (MediaStore) copy of the photo, or the launch URI. */
    public final Uri uri;
    public final Uri systemUri;
    public final Uri sourceUri;
    /** The second system row of a pair, such as the video of a live photo. */
    public final Uri secondaryUri;
    public final Uri outputUri;
    public final Uri artifactUri;
    /** The still (rendered photo or poster) in the private library. */
    public final File file;
    public final File primaryFile;
    public final File imageFile;
    public final File photo;
    public final File photoFile;
    /** The original media, such as the video of a video or live photo item. */
    public final File mediaFile;
    public final File videoFile;
    public final File video;
    /** "photo", "video", "livePhoto" or "negative". */
    public final String type;
    public final String kind;
    public final String mediaType;
    public final String cameraName;
    public final String cameraId;
    public final String appName;
    /** The camera identifier that names the item's exports. */
    public final String baseName;
    public final String recipeName;
    public final String recipeId;
    public final String presetId;
    public final String style;
    public final String relativePath;
    public final long createdAt;
    public final long sortKey;
    public final String dateLabel;
    public final boolean favorite;
    public final boolean negative;
    public final String bundleId;
    public final String source;
    public final int flags;
    /** The gallery's names for the favorite mark and the negative (see SessionMetadata). */
    public final boolean hasAudio;
    public final boolean hasDepth;
    public final boolean backVisible;
    /** Items launched from outside the library ("external") can't be deleted from it. */
    public final boolean removable;

    public MediaItem4(String id, Uri uri, Uri secondaryUri, File file, File mediaFile, String type,
            String cameraName, String recipeName, long createdAt, boolean favorite, boolean negative,
            String bundleId, int flags) {
        this.id = id;
        this.displayName = id;
        this.uri = uri;
        this.systemUri = uri;
        this.sourceUri = uri;
        this.secondaryUri = secondaryUri;
        this.outputUri = secondaryUri;
        this.artifactUri = secondaryUri;
        this.file = file;
        this.primaryFile = file;
        this.imageFile = file;
        this.photo = file;
        this.photoFile = file;
        this.mediaFile = mediaFile;
        this.videoFile = mediaFile;
        this.video = mediaFile;
        this.type = type == null ? "photo" : type;
        this.kind = this.type;
        this.mediaType = this.type;
        this.cameraName = cameraName;
        this.cameraId = cameraName;
        this.appName = cameraName;
        this.baseName = cameraName;
        this.recipeName = recipeName;
        this.recipeId = recipeName;
        this.presetId = recipeName;
        this.style = recipeName;
        this.relativePath = recipeName;
        this.createdAt = createdAt;
        this.sortKey = createdAt;
        this.dateLabel = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                .format(new Date(createdAt));
        this.favorite = favorite;
        this.negative = negative;
        this.bundleId = bundleId == null ? id : bundleId;
        this.source = id;
        this.flags = flags;
        this.hasAudio = favorite;
        this.hasDepth = negative;
        this.backVisible = (flags & FLAG_BACK) != 0;
        this.removable = !"external".equals(id);
    }

    /** A copy with only the favorite mark changed; the items themselves never change. */
    public MediaItem4 withFavorite(boolean favorite) {
        return new MediaItem4(id, uri, secondaryUri, file, mediaFile, type, cameraName, recipeName,
                createdAt, favorite, negative, bundleId, flags);
    }
}
