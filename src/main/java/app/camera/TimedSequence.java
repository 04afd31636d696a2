/*
 * Mutable pair of a timestamp and a sequence number.
 */
package app.camera;

public final class TimedSequence {
  public long timestamp;
  public int sequence;
}
