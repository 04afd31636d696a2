/*
 * Immutable snapshot of a preset: id, name, source effect type, a matrix and resource details,
 * plus a version number.
 */
package app.camera;

public final class PresetSnapshot {

    public final int version;

    public final int id;

    public final EffectType sourceType;

    public final float[] matrix;

    public final CandidateResource info;

    public final String name;

    public PresetSnapshot(final int id, final String name, final EffectType sourceType, final float[] matrix, final CandidateResource resource, final int version) {
        this.id = id;
        this.name = name;
        this.sourceType = sourceType;
        // Cloned so later writes to the caller's array don't change the snapshot; a null matrix
        // throws NullPointerException.
        this.matrix = matrix.clone();
        final String resourceId = resource.kind;
        final String resourceName = resource.logicalName;
        final String path = resource.bundlePath;
        final String uri = resource.resourcePath;
        final String type = resource.format;
        Integer width = resource.declaredDimension;
        Integer height = resource.effectiveDimension;
        // A fresh CandidateResource is built from the given one's fields in the same order, so the
        // snapshot does not share that object; a null resource throws.
        this.info = new CandidateResource(resourceId, resourceName, path, uri, type, width, height);
        this.version = version;
    }
}
