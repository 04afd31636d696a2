package com.mm.camera.editor;

import android.graphics.Bitmap;

/** A decoded preview kept for one edit session; release() frees its bitmap. */
public final class PreviewHandle {
    public Bitmap target;

    public PreviewHandle(Bitmap target) {
        this.target = target;
    }

    public Bitmap getTarget() {
        return target;
    }

    public void release() {
        Bitmap bitmap = target;
        target = null;
        if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
    }
}
