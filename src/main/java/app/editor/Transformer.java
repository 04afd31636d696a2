/*
 * One method that maps a BatchItem to the BatchItem that results.
 */
package app.editor;

public interface Transformer {
  BatchItem transform(BatchItem item);
}
