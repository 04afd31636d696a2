package app.camera;

/**
 * Constructor takes exposure second and sizeOption fourth, which differs from the field order.
 */
public final class CaptureRequestInfo {

  public final String cameraId;

  public final ActionHandlerSet sizeOption;

  public final FilmFilterSettings recipe;

  public final int sensorOrientation;

  public final double exposure;

  public CaptureRequestInfo(
      String cameraId,
      double exposure,
      FilmFilterSettings recipe,
      ActionHandlerSet sizeOption,
      int sensorOrientation) {
    this.cameraId = cameraId;
    this.exposure = exposure;
    this.recipe = recipe;
    this.sizeOption = sizeOption;
    this.sensorOrientation = sensorOrientation;
  }
}
