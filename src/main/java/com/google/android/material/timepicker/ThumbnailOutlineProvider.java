package com.google.android.material.timepicker;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline of a thumbnail, by kind: 1 is a circle (the round thumbnails of the editor's tool
 * items, matching their circular ripple); others are the view's rectangle.
 */
public final class ThumbnailOutlineProvider extends ViewOutlineProvider {
    public final int kind;

    public ThumbnailOutlineProvider(int kind) {
        this.kind = kind;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        if (kind == 1) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        } else {
            outline.setRect(0, 0, view.getWidth(), view.getHeight());
        }
    }
}
