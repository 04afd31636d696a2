/*
 * Adapts one object to several callback interfaces used by camera, editor, billing and feedback
 * code. Each constructor call stores a kind, a target and a payload. The interface method that is
 * later invoked casts target and payload to the types it needs and forwards to them. Only the int
 * color callback reads kind; every other method assumes its own target and payload types, so an
 * instance built for one interface throws ClassCastException if it is called through another. The
 * photo staging task calls buildThumbnails directly and stages the two byte arrays it returns.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import app.activation.EntitlementCallback;
import app.catalog.CameraCatalog;
import app.editor.CompactPanelView;
import app.editor.CompactValue;
import app.editor.EditListener;
import app.editor.EditorEventAdapter;
import app.editor.ImageStudioWorkspace;
import app.editor.IntCallback;
import app.editor.IntegerCallback;
import app.editor.Labeled;
import app.editor.ModelPackManifest;
import app.editor.MoreSheetView;
import app.editor.PerspectiveCorrectionView;
import app.editor.TextAssetsPanel;
import app.editor.ValueChangeListener;
import app.editor.StudioHistoryEntry;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.OrderedStillsWorkflowActivity;
import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;
import com.mm.camera.filtercore.MMFilterCoreAssets;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class MultiCallback implements IoRunnable2, EntitlementCallback, JsonTask, AssetLoader, Labeled, IntCallback, ValueChangeListener, IntegerCallback {
    /**
     * Read only by onValueChanged(int): 9 routes the color to the more sheet, and any other value
     * routes it to the text assets panel.
     */
    public final int kind;
    /**
     * Stored untyped. Each callback method casts target and payload to its own expected types, so
     * the code that builds this object must pair them with the interface it hands the object to.
     */
    public final Object target;
    public final Object payload;

    public MultiCallback(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onValueChanged(double value, boolean fromUser) {
        PerspectiveCorrectionView correctionView = (PerspectiveCorrectionView) this.target;
        // A difference of 1e-6 or less counts as no change, so setting 0.5000001 after 0.5 is not
        // forwarded.
        boolean changed = Math.abs(correctionView.correctionValue - value) > 1e-6;
        // The stored value is updated on every call, whether or not it moved and whether or not it
        // came from the user.
        correctionView.correctionValue = value;
        // Only changes that did not come from the user and that actually moved the value are
        // forwarded. For example, a correctionKey of angle is reported under the key output.angle.
        if (!fromUser && changed) {
            String key = "output." + correctionView.correctionKey;
            EditorEventAdapter adapter = (EditorEventAdapter) this.payload;
            CompactPanelView panel = (CompactPanelView) adapter.target;
            EditListener listener = panel.listener;
            // With no listener attached, the new value is stored but not reported.
            if (listener != null) {
                listener.onValueChanged(key, value, false);
            }
        }
    }

    @Override
    public void onResult(CameraCatalog result) {
        BillingController controller = (BillingController) this.target;
        // A null catalog is reported as billing_network_error without reading the plan payload.
        if (result == null) {
            controller.failPurchase(new PurchaseResult("billing_network_error"));
            return;
        }
        // Every outcome, the active case included, is delivered through failPurchase. The first
        // flag and the reason tell them apart, and in both non-null cases the plan is looked up
        // from the JSON payload.
        if (!result.active) {
            controller.failPurchase(new PurchaseResult(false, "no_purchase_found", BillingController.findPlan((JSONObject) this.payload), null));
            return;
        }
        controller.failPurchase(new PurchaseResult(true, (String) null, BillingController.findPlan((JSONObject) this.payload), null));
    }

    @Override
    public void onValueChanged(int mode) {
        switch (this.kind) {
            case 9: {
                MoreSheetView moreSheetView = (MoreSheetView) this.target;
                // Kind 9 needs an attached host; without one, the color is dropped silently.
                if (moreSheetView.host != null) {
                    app.editor.MoreControl control = (app.editor.MoreControl) this.payload;
                    CompactValue value = CompactValue.colorOf(mode);
                    // The edit key comes from the collage editor's resolvePhotoKey applied to the
                    // control's name, not from the name as it is.
                    moreSheetView.host.editor.notifyEdit(com.mm.camera.editor.CollageEditorView.resolvePhotoKey(moreSheetView.host.editor, control.name), value, true);
                    return;
                }
                return;
            }
            default: {
                // Every kind except 9 lands here, and the payload string is the change key.
                CompactValue value = CompactValue.colorOf(mode);
                String key = (String) this.payload;
                TextAssetsPanel textPanel = (TextAssetsPanel) this.target;
                textPanel.dispatchChange(key, value, true);
            }
        }
    }

    @Override
    public void onValueChanged(Integer value) {
        com.mm.camera.editor.CollageEditorView editorView = (com.mm.camera.editor.CollageEditorView) this.target;
        studio.ActiveDialog manifest = (studio.ActiveDialog) this.payload;
        editorView.onSamplerResult(manifest, value);
    }

    @Override
    public String getLabel() {
        StudioHistoryEntry entry = (StudioHistoryEntry) this.payload;
        ImageStudioWorkspace workspace = (ImageStudioWorkspace) this.target;
        // The label is whatever loadProject returns for the WORKSPACE scope and the entry's quick
        // action.
        return workspace.loadProject("WORKSPACE", entry.quickAction);
    }

    @Override
    public MMFilterCore.Asset loadAsset(String assetId) throws IOException {
        // The asset id is looked up in the manifest payload, and its assetPath is resolved under
        // CCDCamera/Resources/ in the store obtained for the target context.
        return MMFilterCoreAssets.loadImageAsset(ProtectedResources.getStore((Context) this.target), assetId,
                "CCDCamera/Resources/" + ((MMFilterCoreAssetManifest) this.payload).requiredEntry(assetId).assetPath);
    }

    /**
     * Decodes the payload URI at index, applies its EXIF orientation and scales it to the story
     * type's card size. It returns JPEG bytes of that image at index 0 and of a 360-sized
     * thumbnail at index 1. The URI is opened three times (EXIF, bounds, pixels) because each pass
     * consumes its stream.
     */
    public byte[][] buildThumbnails(int index) throws IOException {
        OrderedStillsWorkflowActivity orderedWorkflow = (OrderedStillsWorkflowActivity) this.target;
        ArrayList<Uri> photos = (ArrayList) this.payload;
        Uri photoUri = photos.get(index);
        int maxEdge = orderedWorkflow.workflow.storyType.card;
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        // The FileNotFoundException thrown inside this block is itself an IOException, so the
        // catch below absorbs it. A missing photo is therefore first reported by the bounds pass.
        try (InputStream exifInput = orderedWorkflow.getContentResolver().openInputStream(photoUri)) {
            if (exifInput == null) {
                throw new FileNotFoundException("Photo is unavailable");
            }
            ExifInterface exif = new ExifInterface(exifInput);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            // Unreadable EXIF data leaves the photo in its stored orientation.
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // A bounds-only decode reads the dimensions without allocating pixels, so the sample size
        // can be chosen before the real decode.
        bounds.inJustDecodeBounds = true;
        try (InputStream input = orderedWorkflow.getContentResolver().openInputStream(photoUri)) {
            if (input == null) {
                throw new FileNotFoundException("Photo is unavailable");
            }
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Zero or negative dimensions mean the stream could not be read as an image.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Invalid photo");
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The sample size only doubles. For 4000x3000 with maxEdge 1080, 4000 exceeds 2160, so it
        // becomes 2; 2000 then stops the loop, giving about 2000x1500 before exact scaling.
        options.inSampleSize = 1;
        // Downsample until the longer edge is at most twice the output size.
        while (Math.max(bounds.outWidth / options.inSampleSize, bounds.outHeight / options.inSampleSize) > maxEdge * 2) {
            options.inSampleSize *= 2;
        }
        Bitmap decoded;
        try (InputStream input = orderedWorkflow.getContentResolver().openInputStream(photoUri)) {
            if (input == null) {
                throw new FileNotFoundException("Photo is unavailable");
            }
            decoded = BitmapFactory.decodeStream(input, null, options);
        }
        if (decoded == null) {
            throw new IOException("Unable to decode photo");
        }
        Matrix matrix = new Matrix();
        Bitmap oriented;
        // Transpose and transverse combine a plus or minus 90 degree rotation with a horizontal
        // mirror. Normal, unknown and undefined values keep the decoded bitmap as it is.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1.0F, 1.0F);
                oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180.0F);
                oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1.0F, -1.0F);
                oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90.0F);
                matrix.postScale(-1.0F, 1.0F);
                oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90.0F);
                oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90.0F);
                matrix.postScale(-1.0F, 1.0F);
                oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90.0F);
                oriented = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                break;
            default:
                oriented = decoded;
                break;
        }
        // A new bitmap exists only for a non-default orientation, so the source is recycled only
        // then. The scaling steps below follow the same rule, because scaleBitmap may return its
        // input.
        if (oriented != decoded) {
            decoded.recycle();
        }
        Bitmap large = OrderedStillsWorkflowActivity.scaleBitmap(maxEdge, oriented);
        if (large != oriented) {
            oriented.recycle();
        }
        // The thumbnail is scaled from the already reduced large image, not from the decoded
        // original.
        Bitmap localThumbnail = OrderedStillsWorkflowActivity.scaleBitmap(360, large);
        // encodeJpeg receives 96 for the large image and 82 for the thumbnail.
        byte[] largeBytes = OrderedStillsWorkflowActivity.encodeJpeg(96, large);
        byte[] thumbnailBytes = OrderedStillsWorkflowActivity.encodeJpeg(82, localThumbnail);
        if (localThumbnail != large) {
            localThumbnail.recycle();
        }
        // large is recycled last because the thumbnail and both encodings read from it.
        large.recycle();
        byte[][] thumbnails = new byte[2][];
        thumbnails[0] = largeBytes;
        thumbnails[1] = thumbnailBytes;
        return thumbnails;
    }

    @Override
    public Object runTask() throws JSONException {
        // Issues a GET through FeedbackClient with the payload string as its request argument and
        // null for the last two arguments.
        return FeedbackClient.requestJson((FeedbackActivity) this.target, (String) this.payload, "GET", null, null);
    }

    @Override
    public void run() throws IOException {
        // Deletes the payload URI through the target activity's content resolver. Any count other
        // than exactly one deleted row, zero included, is raised as an IOException.
        if (((CameraBaseActivity) this.target).getContentResolver().delete((Uri) this.payload, null, null) != 1) {
            throw new IOException("MediaStore video rollback returned no row");
        }
    }
}
