/*
 * Maps one EnhancementStep to another through a single method.
 */
package app.editor;

public interface ImageTransform { EnhancementStep transform(EnhancementStep bitmap); }
