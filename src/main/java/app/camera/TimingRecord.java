/*
 * Mutable timing statistics for one labelled kind, stamped at creation with elapsed-realtime
 * nanoseconds. Every other counter starts at zero.
 */
package app.camera;

import android.os.SystemClock;

public final class TimingRecord {

  public final int kind;
  public final String label;
  public final long startNanos;
  public int count;
  public long lastStampNanos;
  public long sumNanos;
  public long minNanos;
  public long maxNanos;
  public long lastNanos;
  public int errors;

  public TimingRecord(int kind, String label) {
    this.kind = kind;
    this.label = label;
    this.startNanos = SystemClock.elapsedRealtimeNanos();
  }
}
