package com.mm.camera.editor;

import android.content.Context;
import android.widget.FrameLayout;

public class CollageEditorView extends FrameLayout {
    public CollageEditorView(Context context) {
        super(context);
    }
}
