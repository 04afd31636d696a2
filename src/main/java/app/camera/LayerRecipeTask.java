/*
 * Holds an owner activity, an object and an int that two separate entry points read differently.
 * applyRecipe treats them as an image studio activity, the selected collage sticker and a layer
 * index. It either commits the selection as is, or rewrites that layer in the collage project,
 * rebuilds the compact state from the project JSON and commits it. runTask treats them as a
 * feedback activity, a list of image Uris and a limit. It decodes up to that many images,
 * compresses each to JPEG at quality 85, writes each under a random name in the draft directory
 * and returns those names.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import app.editor.StickerConfig;
import app.exif.ExifReader;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.editor.CompactStateBridge;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageProject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public final class LayerRecipeTask implements JsonTask {
    public LayerRecipeTask(LocalizedActivity localized, Object photo, int quality) {
        super();
        this.owner = localized;
        this.photoRecipe = photo;
        this.magicEffect = quality;
    }

    public void applyRecipe(I1.t_2 photoRecipe, I1.p_2 photo, boolean isMagicEffect, boolean saveEdit) {
        ImageStudioActivity imageStudioActivity = (ImageStudioActivity) this.owner;
        StickerConfig selected = (StickerConfig) this.photoRecipe;
        // With saveEdit set, the selection is applied and committed unchanged, and the other
        // arguments are ignored.
        if (saveEdit) {
            imageStudioActivity.applyCollageSelection(selected);
            imageStudioActivity.commitEdit(selected, false, false);
            return;
        }
        ImageStudioCollageProject cachedProject = ImageStudioCollageProject.read(selected.document);
        ImageStudioCollageProject.State projectState = cachedProject.state();
        // A new recipe replaces the layer's recipe and clears its filter and intensity. A null
        // recipe leaves all three as they were.
        if (photoRecipe != null) {
            // magicEffect must be a valid layer index, or get throws IndexOutOfBoundsException.
            projectState.layers.get(this.magicEffect).photoRecipe = photoRecipe;
            projectState.layers.get(this.magicEffect).filterIdentifier = null;
            projectState.layers.get(this.magicEffect).filterIntensity = 0.0d;
        }
        if (photo != null) {
            projectState.layers.get(this.magicEffect).enhancements = photo;
        }
        projectState.selectedLayer = this.magicEffect;
        // The state is committed before toJson is called for the update below.
        cachedProject.commit(projectState, System.currentTimeMillis());
        StickerConfig update = CompactStateBridge.buildCompactState("layout", selected.secondary, cachedProject.toJson(), String.valueOf(this.magicEffect));
        imageStudioActivity.applyCollageSelection(update);
        // Both branches commit the update. Only this branch also enqueues the change from the old
        // selection to the new one.
        if (isMagicEffect) {
            imageStudioActivity.commitEdit(update, false, false);
            imageStudioActivity.enqueueChange(selected, update, false);
        } else {
            imageStudioActivity.commitEdit(update, false, false);
        }
    }

    @Override
    public Object runTask() throws IOException {
        int maxDimension = 2560;
        FeedbackActivity feedbackActivity = (FeedbackActivity) this.owner;
        ArrayList<String> names = new ArrayList<>();
        ArrayList<Uri> itemsList = (ArrayList) this.photoRecipe;
        int count = itemsList.size();

        // At most magicEffect Uris are processed. For example, 5 Uris with a limit of 3 processes
        // the first three, and a limit above the size processes all of them. A negative limit
        // makes subList throw.
        List<Uri> selection = itemsList.subList(0, Math.min((int)this.magicEffect, count));

        Iterator<Uri> iterator = selection.iterator();
        while (iterator.hasNext()) {
            Uri next = iterator.next();
            Bitmap bitmap;

            // API 28 and later decode through ImageDecoder with a listener. Older releases use
            // BitmapFactory and apply the EXIF orientation by hand.
            if (Build.VERSION.SDK_INT >= 28) {
                ImageDecoder.Source source = ImageDecoder.createSource(feedbackActivity.getContentResolver(), next);
                bitmap = ImageDecoder.decodeBitmap(source, new ImageDownscaleListener());
            } else {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // The first pass reads only the dimensions, so no pixel memory is allocated.
                opts.inJustDecodeBounds = true;
                try (InputStream opened = feedbackActivity.getContentResolver().openInputStream(next)) {
                    BitmapFactory.decodeStream(opened, (Rect) null, opts);
                }

                // Double the sample size until the longer side fits within maxDimension.
                BitmapFactory.Options opts2 = new BitmapFactory.Options();
                // inSampleSize starts at 0, so Math.max(1, ...) treats it as 1 and the first step
                // jumps to 2. For example, a 6000x4000 image gives 6000, 3000, then 1500, ending
                // with a sample size of 4.
                while (Math.max(opts.outWidth, opts.outHeight) / Math.max(1, opts2.inSampleSize) > maxDimension) {
                    opts2.inSampleSize = Math.max(2, opts2.inSampleSize * 2);
                }

                Bitmap sample;
                try (InputStream opened2 = feedbackActivity.getContentResolver().openInputStream(next)) {
                    sample = BitmapFactory.decodeStream(opened2, (Rect) null, opts2);
                }
                if (sample == null) {
                    throw new IOException("invalid_image");
                }

                try (InputStream orientationStream = feedbackActivity.getContentResolver().openInputStream(next)) {

                    // A third stream is opened because the earlier ones are already consumed and
                    // closed.
                    ExifReader exifInterface = new ExifReader(orientationStream);
                    Matrix transform = new Matrix();
                    // Map the EXIF orientation to a rotation in degrees; 2, 4, 5 and 7 are also mirrored.
                    int rotation;
                    switch (exifInterface.getOrientation()) {
                        case 3:
                        case 4:
                            rotation = 180;
                            break;
                        case 7:
                        case 8:
                            rotation = 270;
                            break;
                        case 5:
                        case 6:
                            rotation = 90;
                            break;
                        default:
                            rotation = 0;
                    }

                    transform.postRotate(rotation);

                    int orientationMode = exifInterface.getOrientation();
                    // Mirroring is applied after the rotation. For example, orientation 5 rotates
                    // by 90 and then flips horizontally.
                    if (orientationMode == 2 || orientationMode == 7 || orientationMode == 4 || orientationMode == 5) {
                        transform.postScale(-1, 1);
                    }

                    // createBitmap can return its source when no new bitmap is needed, so the
                    // sample is recycled only when a different bitmap came back.
                    bitmap = Bitmap.createBitmap(sample, 0, 0, sample.getWidth(), sample.getHeight(), transform, true);
                    if (bitmap != sample) {
                        sample.recycle();
                    } else {
                        bitmap = sample;
                    }
                }
            }

            if (bitmap == null) {
                throw new IOException("invalid_image");
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The bitmap is recycled right after encoding. The 5242880-byte cap (5 MiB) is checked
            // on the encoded size, before anything is written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, byteArrayOutputStream);
            bitmap.recycle();
            if (byteArrayOutputStream.size() > 5242880) {
                throw new IOException("image_too_large");
            }

            String outputName = UUID.randomUUID() + ".jpg";
            // If a later image fails, the files already written for earlier Uris stay in draftDir.
            try (FileOutputStream fileOutputStream = new FileOutputStream(new File(feedbackActivity.draftDir, outputName))) {
                fileOutputStream.write(byteArrayOutputStream.toByteArray());
            }

            names.add(outputName);
        }
        return names;
    }

    public final LocalizedActivity owner;
    /**
     * Read as a StickerConfig by applyRecipe and as an ArrayList of Uris by runTask.
     */
    public final Object photoRecipe;
    /**
     * This is the layer index in applyRecipe and the maximum image count in runTask.
     */
    public final int magicEffect;

}
