/*
 * Carries the per-capture inputs (camera id, exposure, filter recipe, size option and sensor
 * orientation) as final fields that the constructor stores without checks.
 */
package app.camera;

import app.camera.core.WorkflowHolder;

public final class CaptureRequestInfo {

  public final String cameraId;

  public final WorkflowHolder sizeOption;

  public final FilmFilterSettings recipe;

  public final int sensorOrientation;

  public final double exposure;

  public CaptureRequestInfo(
      String cameraId,
      double exposure,
      FilmFilterSettings recipe,
      WorkflowHolder sizeOption,
      int sensorOrientation) {
    this.cameraId = cameraId;
    this.exposure = exposure;
    this.recipe = recipe;
    this.sizeOption = sizeOption;
    this.sensorOrientation = sensorOrientation;
  }
}
