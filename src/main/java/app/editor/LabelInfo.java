/*
 * Mutable holder for a label, an untyped item list and an x/y offset.
 */
package app.editor;

import java.util.ArrayList;

public final class LabelInfo {
    public String label;
    public ArrayList items;
    public float offsetX;
    public float offsetY;
}
