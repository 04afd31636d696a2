/*
 * Describes one camera or lens with its focal length, zoom range, flash, stabilization and
 * supported sizes. The constructor rejects a blank id and turns a blank description into null.
 * Unusable zoom limits fall back to 1.
 */
package app.camera;

import java.util.ArrayList;
import java.util.List;

public final class CameraConfig {

  public final boolean stabilized;

  public final boolean hasFlash;

  public final float minZoom;

  public final float maxZoom;

  public final boolean logical;

  public final float focalLength;

  public final String cameraId;

  public final String physicalId;

  public final Float zoomRatio;

  public final List supportedSizes;

  public final String description;

  /**
   * The only non-final field, so it can be assigned after construction.
   */
  public String label;

  public CameraConfig(
      String cameraId,
      String physicalId,
      float focalLength,
      Float zoomRatio,
      boolean isLogical,
      ArrayList supportedSizes,
      boolean hasFlash,
      String description,
      float minZoom,
      float maxZoom,
      boolean stabilized) {
    if (CameraMediaUtils.isBlank(cameraId)) {
      throw new IllegalArgumentException("Camera ID is required");
    }
    this.cameraId = cameraId;
    this.physicalId = physicalId;
    this.focalLength = focalLength;
    this.zoomRatio = zoomRatio;
    this.logical = isLogical;
    this.supportedSizes = ExportUtils.ListUtil.copyOf(supportedSizes);
    this.hasFlash = hasFlash;
    this.description = CameraMediaUtils.isBlank(description) ? null : description;
    // A NaN, infinite, zero or negative limit becomes 1.0, and the maximum is then raised to at
    // least the minimum; min 2.0 with max 0.5 gives a range of 2.0 to 2.0.
    this.minZoom = (!Float.isFinite(minZoom) || !(minZoom > 0.0f)) ? 1.0f : minZoom;
    float safeMax = (!Float.isFinite(maxZoom) || !(maxZoom > 0.0f)) ? 1.0f : maxZoom;
    this.maxZoom = Math.max(this.minZoom, safeMax);
    this.stabilized = stabilized;
  }

  /**
   * A blank description was stored as null, so it does not count as an extra.
   */
  public final boolean hasExtras() {
    return this.hasFlash || this.description != null;
  }
}
