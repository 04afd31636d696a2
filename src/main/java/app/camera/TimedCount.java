/*
 * Pairs a fixed start time with a mutable count that starts at one.
 */
package app.camera;

public final class TimedCount {
  public final long startTimeMillis;
  public int count;

  public TimedCount(long startTimeMillis) {
    this.startTimeMillis = startTimeMillis;
    this.count = 1;
  }
}
