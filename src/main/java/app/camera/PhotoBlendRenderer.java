package app.camera;

import q2.Diagnostics;
import android.content.Context;
import android.graphics.Bitmap;

import com.mm.camera.editor.CompositeRenderer;

import app.editor.BitmapLoader;
import app.imaging.ChromaPlanes;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Serves two unrelated roles chosen by constructor, and its Object fields hold different types in
 * each. As a BitmapLoader it loads a named design asset through CompositeRenderer with the stored
 * context, file, list and level. As an IoConsumer it blends one row of a ChromaPlanes' cb and cr
 * planes toward two other planes at the given level.
 */
public final class PhotoBlendRenderer implements IoConsumer, BitmapLoader {

    public final Object file;
    public final Serializable source;
    public final Object list;
    public final int level;

    public PhotoBlendRenderer(Context file, File source, List list, int level) {
        this.file = file;
        this.source = source;
        this.list = list;
        this.level = level;
    }

    @Override
    public Bitmap loadBitmap(String name) throws IOException {
        return CompositeRenderer.loadDesignAsset((Context) file, (File) source, (List) list, name, level);
    }

    public PhotoBlendRenderer(ChromaPlanes file, short[] source, int level, short[] list) {
        this.file = file;
        this.source = source;
        this.level = level;
        this.list = list;
    }

    @Override
    public void accept(int index) {
        final ChromaPlanes source = (ChromaPlanes) this.file;
        // Each call touches only row index: with a width of 640, row 2 covers elements 1280 to
        // 1919, and the blended values are written back into the planes in place.
        for (int i = index * source.width, end = i + source.width; i < end; ++i) {
            short[] firstPlane = (short[]) source.cb;
            firstPlane[i] = (short) Diagnostics.blendFixed(firstPlane[i], ((short[]) this.source)[i], level);
            short[] secondPlane = (short[]) source.cr;
            secondPlane[i] = (short) Diagnostics.blendFixed(secondPlane[i], ((short[]) list)[i], level);
        }
    }
}
