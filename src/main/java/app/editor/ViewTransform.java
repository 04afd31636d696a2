package app.editor;

public final class ViewTransform {
  public float scale;
  public float offsetX;
  public float offsetY;

  // Clamps the zoom and replaces non-finite values with defaults.
  public final void setTransform(float scale, float offsetX, float offsetY) {
    // NaN or infinite scale becomes 1 before clamping. 20 becomes 16 and 0.1 becomes 0.5. Offsets
    // are not bounded.
    this.scale = Math.max(0.5f, Math.min(16f, !Float.isFinite(scale) ? 1f : scale));
    this.offsetX = !Float.isFinite(offsetX) ? 0f : offsetX;
    this.offsetY = !Float.isFinite(offsetY) ? 0f : offsetY;
  }
}
