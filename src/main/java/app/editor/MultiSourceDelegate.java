/*
 * One class stands in for several callback interfaces, and each method casts target to the type it
 * needs. In loadBitmap, kind 1 loads design assets through a DesignRenderer2's bitmap cache, and
 * any other kind reads a PrivacyScene's preloaded bitmaps. The transform overloads build a
 * BatchItem from an ExportResult target and an EnhancementStep carrying a DocumentQuad target.
 * onValueChanged drives a PerspectiveCorrectionView and onConfigureTab a StickerPanel. A non-null
 * target of another type makes the method throw ClassCastException.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

import app.camera.ConstantLookups;
import com.mm.camera.editor.CompositeRenderer;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public final class MultiSourceDelegate implements ImageTransform, BitmapLoader, Transformer, ValueCallback,
        TabLayoutMediator.TabConfigurationStrategy {
    public final int kind;
    public final Object target;

    public MultiSourceDelegate(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Bitmap loadBitmap(String str) throws IOException {
        Bitmap bitmapLoadDesignSource;
        switch (this.kind) {
            case 1:
                DesignRenderer2 designRenderer2 = (DesignRenderer2) this.target;
                LinkedHashMap linkedHashMap = designRenderer2.bitmapCache;
                bitmapLoadDesignSource = (Bitmap) linkedHashMap.get(str);
                if (bitmapLoadDesignSource == null || bitmapLoadDesignSource.isRecycled()) {
                    Context context = designRenderer2.context;
                    // A missing or recycled cache entry is reloaded at a source size of at least 1
                    // and stored back over the old entry.
                    bitmapLoadDesignSource = CompositeRenderer.loadDesignAsset(context, new File(context.getFilesDir(), "MMCameraLibrary/Local/image-studio"), designRenderer2.assets, str, Math.max(1, designRenderer2.sourceSize));
                    linkedHashMap.put(str, bitmapLoadDesignSource);
                }
                // Callers get an immutable copy, so the cached bitmap stays with the cache; a null
                // copy is reported as an IOException.
                Bitmap bitmapCopy = bitmapLoadDesignSource.copy(Bitmap.Config.ARGB_8888, false);
                if (bitmapCopy == null) {
                    throw new IOException("Unable to copy the design preview source");
                }
                return bitmapCopy;
            default:
                Bitmap bitmap = (Bitmap) ((PrivacyScene) this.target).bitmaps.get(str);
                // Nothing is loaded here, so a missing or recycled asset is an error rather than a
                // cache miss.
                if (bitmap == null || bitmap.isRecycled()) {
                    throw new IOException(ConstantLookups.concatStrings("Privacy preview asset unavailable: ", str));
                }
                return bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
    }

    @Override
    public final BatchItem transform(BatchItem batchItem) {
        ExportResult exportResult = (ExportResult) this.target;
        if (exportResult == null) {
            throw new NullPointerException("result");
        }
        // The new item keeps the incoming source, is marked "exported", and takes its hash, format
        // and size from the export result.
        return new BatchItem(batchItem.source, "exported", null, exportResult.sha256, exportResult.outputFormat, exportResult.width, exportResult.height);
    }

    @Override
    public final EnhancementStep transform(EnhancementStep enhancementStep) {
        enhancementStep.requirePerspective();
        I1.t_2 effectSettings = enhancementStep.parameters.copy();
        // "manual" is set on the copy, not on the step's own parameters object.
        effectSettings.put("manual", 0);
        // The new step keeps the id, kind, strength and enabled flag but takes the edited
        // parameters and the target DocumentQuad.
        return new EnhancementStep(enhancementStep.stepId, enhancementStep.kind, enhancementStep.strength, enhancementStep.enabled, effectSettings, (DocumentQuad) this.target);
    }

    @Override
    public final void onValueChanged(String str) {
        PerspectiveCorrectionView workflowTransition = (PerspectiveCorrectionView) this.target;
        // The selection is stored before refresh() so it is picked up.
        workflowTransition.correctionKey = str;
        workflowTransition.refresh();
    }

    /** Kind 9: the sticker tab at position shows its category's label. */
    @Override
    public final void onConfigureTab(TabLayout.Tab tab, int position) {
        StickerPanel panel = (StickerPanel) this.target;
        // The position indexes categories directly, so it must lie within that list's range.
        tab.setText(StickerPanel.categoryLabel(((CategoryPage) panel.categories.get(position)).category));
    }
}
