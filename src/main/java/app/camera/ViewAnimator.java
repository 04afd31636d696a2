package app.camera;

/** Animates a control (shutter, flash, level); the session only holds it. */
public final class ViewAnimator {
}
