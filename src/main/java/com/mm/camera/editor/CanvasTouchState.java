package com.mm.camera.editor;

/** Zoom, pan and the touched collage cell of the studio canvas. */
public final class CanvasTouchState {
    /** Index of the collage cell under the last touch, or -1. */
    public int activeIndex = -1;
    public float scale = 1.0f;
    public float offsetX;
    public float offsetY;
    /** Set while a gesture owns the canvas; layout edits wait until it ends. */
    public boolean locked;

    public void reset() {
        activeIndex = -1;
        scale = 1.0f;
        offsetX = 0.0f;
        offsetY = 0.0f;
        locked = false;
    }
}
