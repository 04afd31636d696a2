/*
 * Classifies media as a photo, a video or unsupported.
 */
package app.camera;

public enum MediaType {
    PHOTO,
    VIDEO,
    UNSUPPORTED
}
