/*
 * An immutable description of a saved capture; blank text fields are replaced by defaults once, at
 * construction. displayName falls back to baseName, mediaType to "photo", style to "original", and
 * appName to a fixed app name. baseName, prefix, the time and both flags are stored as given.
 */
package app.camera;

public final class SessionMetadata {
    public final String appName;
    public final String baseName;
    public final String displayName;
    public final String mediaType;
    public final String prefix;
    public final String style;
    public final long createdAt;
    public final boolean hasAudio;
    public final boolean hasDepth;

    public SessionMetadata(String displayName, String baseName, String prefix, String mediaType, String appName, String style, long createdAt, boolean hasAudio, boolean hasDepth) {
        // Blank means null or whitespace only, so "  " is replaced by baseName, which may itself
        // be null.
        this.displayName = (displayName == null || displayName.trim().isEmpty()) ? baseName : displayName;
        this.baseName = baseName;
        this.prefix = prefix;
        this.mediaType = (mediaType == null || mediaType.trim().isEmpty()) ? "photo" : mediaType;
        this.appName = (appName == null || appName.trim().isEmpty()) ? "MM Cam" : appName;
        this.style = (style == null || style.trim().isEmpty()) ? "original" : style;
        this.createdAt = createdAt;
        this.hasAudio = hasAudio;
        this.hasDepth = hasDepth;
    }

    /** The sort key: the creation time. */
    public long timestamp() {
        return createdAt;
    }
}
