package app.camera;

/**
 * A resource that a typed Reference stage may load: a colour LUT (cube or Hald PNG, with its
 * declared and effective dimension) or an image texture. resourcePath is relative to
 * CCDCamera/Resources/ ("LUTs/" or "Textures/" followed by the bundle path).
 */
public final class CandidateResource {
    public final String kind;
    public final String logicalName;
    public final String bundlePath;
    public final String resourcePath;
    public final String format;
    public final Integer declaredDimension;
    public final Integer effectiveDimension;

    public CandidateResource(String kind, String logicalName, String bundlePath, String resourcePath, String format,
                             Integer declaredDimension, Integer effectiveDimension) {
        this.kind = kind;
        this.logicalName = logicalName;
        this.bundlePath = bundlePath;
        this.resourcePath = resourcePath;
        this.format = format;
        this.declaredDimension = declaredDimension;
        this.effectiveDimension = effectiveDimension;
    }
}
