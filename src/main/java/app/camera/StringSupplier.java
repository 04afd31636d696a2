/*
 * Supplies a String on demand through one no-argument method.
 */
package app.camera;

public interface StringSupplier {
   String get();
}
