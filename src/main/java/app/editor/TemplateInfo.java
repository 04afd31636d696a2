package app.editor;

/**
 * One collage layout template of the catalogue in CollageTemplates. The collage code reads it
 * under two sets of names: id/label/mode/index/fitsCount and identifier/title/kind/variant/
 * supportsCount name the same values.
 */
public final class TemplateInfo {
    public final String id;
    public final String label;
    /** Visual style, such as "minimal", "retroFilm" or "magazine". */
    public final String style;
    /** Layout mode: "smartGrid", "freeform", "poster" or "longStitch". */
    public final String mode;
    public final int minCells;
    public final int maxCells;
    /** Position within its mode's list; layouts derive frame and text variants from it. */
    public final int index;
    /** "landscape" or "portrait" for an oriented variant (its id ends with that suffix), else null. */
    public final String orientation;

    public final String identifier;
    public final String title;
    public final String kind;
    public final int variant;

    public TemplateInfo(String id, String label, String style, String mode, int minCells, int maxCells, int index) {
        this.id = id;
        this.label = label;
        this.style = style;
        this.mode = mode;
        this.minCells = minCells;
        this.maxCells = maxCells;
        this.index = index;
        this.orientation = id.endsWith(".landscape") ? "landscape" : id.endsWith(".portrait") ? "portrait" : null;
        this.identifier = id;
        this.title = label;
        this.kind = mode;
        this.variant = index;
    }

    /** True when a layout of this template can hold count photos. */
    public boolean fitsCount(int count) {
        return count >= minCells && count <= maxCells;
    }

    public boolean supportsCount(int count) {
        return fitsCount(count);
    }
}
