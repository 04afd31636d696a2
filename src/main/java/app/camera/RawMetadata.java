/*
 * Declares accessors for a label, a description and an integer index.
 */
package app.camera;

public interface RawMetadata {
  String getLabel();
  String getDescription();
  int getIndex();
}
