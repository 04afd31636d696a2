/*
 * Fixed set of six item categories, with NONE declared first.
 */
package app.camera;

public enum ItemCategory {
    NONE,
    FAVORITE,
    PHOTO,
    VIDEO,
    LENS,
    ACCESSORY
}
