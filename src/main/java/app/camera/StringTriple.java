/*
 * Holds three strings filled from the group, renderer and shader arguments; the name argument is
 * not kept.
 */
package app.camera;

public final class StringTriple {
    public final String primary, secondary, tertiary;

    public StringTriple(String name, String group, String renderer, String shader) {
        this.primary = group;
        this.secondary = renderer;
        this.tertiary = shader;
    }
}
