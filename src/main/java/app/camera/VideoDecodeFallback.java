/*
 * Pairs a fallback type with its reason. The two-argument constructor rejects null or empty
 * values, and the three-argument one stores them unchecked. cpuFallback builds the cpu_filtercore
 * type after requiring a non-empty reason.
 */
package app.camera;

public final class VideoDecodeFallback {
  public final String type;
  public final String reason;

  // Builds the instance without validating the values
  public VideoDecodeFallback(String type, String reason, boolean skipValidation) {
    this.type = type;
    this.reason = reason;
  }

  public static VideoDecodeFallback cpuFallback(String reason) {
    // A null reason throws NullPointerException here rather than IllegalArgumentException.
    if(reason.isEmpty()) {
      throw new IllegalArgumentException("CPU video fallback reason is required");
    } else {
      return new VideoDecodeFallback("cpu_filtercore", reason, false);
    }
  }

  public VideoDecodeFallback(String type, String reason) {
    if(type != null && !type.isEmpty() && reason != null && !reason.isEmpty()) {
      this.type = type;
      this.reason = reason;
    } else {
      throw new IllegalArgumentException("Trial selection is incomplete");
    }
  }
}
