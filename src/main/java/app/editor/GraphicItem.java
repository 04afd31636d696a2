package app.editor;

/** One sticker or shape of the design catalog (GraphicShapes): its layer kind, graphic id and label. */
public final class GraphicItem {
    /** "sticker" or "shape", the Layer kind it is placed as. */
    public final String kind;
    /** The Layer contentIdentifier, also the stable shape id its icon is drawn from. */
    public final String id;
    public final int labelRes;

    public GraphicItem(String kind, String id, int labelRes) {
        this.kind = kind;
        this.id = id;
        this.labelRes = labelRes;
    }
}
