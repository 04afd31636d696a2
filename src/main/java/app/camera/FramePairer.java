/*
 * Keeps at most capacity (two) capture groups, keyed by start timestamp, while they wait for their
 * three frames. pairFor finds or creates the group for a start timestamp, and takePair removes a
 * group whose left, middle and right slots are all filled and wraps it in a ResourceGroup. Evicted
 * groups and groups still pending at close have their held images released. Groups taken by
 * takePair are passed on with their images unreleased.
 */
package app.camera;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;

/** Tracks pending M3D capture groups by start timestamp and pairs complete ones. */
public final class FramePairer implements AutoCloseable {
  public final HashMap pending = new HashMap<>();
  public final int capacity;
  public boolean closed;

  public FramePairer() {
    this.capacity = 2;
  }

  /**
   * Returns null while any slot is empty, leaving the group pending; otherwise it drops the group
   * from pending before building the ResourceGroup.
   */
  public final ResourceGroup takePair(SpanRefs span) {
    if (span.left == null || span.middle == null || span.right == null) {
      return null;
    }
    pending.remove(Long.valueOf(span.startId));
    PromptState left = span.left;
    PromptState middle = span.middle;
    PromptState right = span.right;
    long startTime = span.startId;
    return new ResourceGroup(startTime, left, middle, right);
  }

  public final SpanRefs pairFor(long startTimestamp, long endTimestamp) {
    if (closed) {
      throw new IllegalStateException("M3D capture pairer is closed");
    }
    // The start must be positive and the end non-negative; both are checked before the map is
    // touched.
    if (startTimestamp <= 0 || endTimestamp < 0) {
      throw new IllegalArgumentException("M3D timestamps are invalid");
    }
    HashMap pending = this.pending;
    SpanRefs captured = (SpanRefs) pending.get(Long.valueOf(startTimestamp));
    if (captured == null) {
      captured = new SpanRefs(startTimestamp, endTimestamp);
      pending.put(Long.valueOf(startTimestamp), captured);
      // A new group can push the map above capacity. The group with the smallest value from
      // LongKeyExtractor(3) is then evicted and its frames released. Example: with starts 100 and
      // 200 pending, pairFor(300, …) makes three groups, so one is evicted to get back to two.
      while (pending.size() > capacity) {
        SpanRefs oldest =
            (SpanRefs)
                pending
                    .values()
                    .stream()
                    .min(Comparator.comparingLong(new LongKeyExtractor(3)))
                    .orElse(null);
        if (oldest == null) {
          return captured;
        }
        pending.remove(Long.valueOf(oldest.startId));
        if (oldest.left != null) {
          oldest.left.releaseImage();
        }
        if (oldest.middle != null) {
          oldest.middle.releaseImage();
        }
        if (oldest.right != null) {
          oldest.right.releaseImage();
        }
      }
    }
    return captured;
  }

  @Override
  public final synchronized void close() {
    if (closed) {
      return;
    }
    closed = true;
    for (SpanRefs group : (Collection<SpanRefs>) pending.values()) {
      if (group.left != null) {
        group.left.releaseImage();
      }
      if (group.middle != null) {
        group.middle.releaseImage();
      }
      if (group.right != null) {
        group.right.releaseImage();
      }
    }
    pending.clear();
  }
}
