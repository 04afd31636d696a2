/*
 * Routes callbacks from several listener interfaces to one target object, with the integer kind
 * choosing how the target is cast and handled. onBoundsChanged and onApplyWindowInsets switch on
 * kind to push window insets into the padding, margins or inset fields of the matching view or
 * activity, mostly clamping negatives to zero and then requesting layout. Each of the other
 * callbacks ignores kind and assumes one target type: a pager for slider offsets, a CountDownLatch
 * for boolean results, a DispatchRunnable for feedback responses, a StartIconView for tooltip
 * refresh, an AssetOpener for filter textures and a View for content committed from an input
 * method. A target whose type does not match the branch taken fails with ClassCastException.
 */
package app.input;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;


import android.content.ClipData;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.alipay.sdk.app.H5PayActivity;
import com.google.android.material.internal.CheckableImageButton;
import com.mm.camera.FilmRollActivity;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MMOnboardingActivity;
import com.mm.camera.QrScannerActivity;
import com.mm.camera.VideoPlaybackActivity;
import com.mm.camera.filtercore.MMFilterCore;

import Messages.ShapeFactory;
import app.activation.BooleanCallback;
import app.camera.AssetLoader;
import app.camera.AssetOpener;
import app.camera.BoundsListener;
import app.camera.CameraBaseActivity;
import app.camera.CameraOverlayView;
import app.camera.CameraPermissionView;
import app.camera.ErrorCallback;
import app.camera.FeedbackClient;
import app.camera.FilmRollView;
import app.camera.FloatValueListener;
import app.camera.TrialPreviewDialog;
import app.camera.GpuTexture;
import app.camera.SceneTagSheetView;
import app.camera.ImagePagerView;
import app.camera.ProBenefitsDialog;
import app.camera.MediaPreviewLayout;
import app.camera.PhotoDetailChrome;
import app.camera.CameraSampleDialog;
import app.camera.RenderHost;
import app.camera.SettingsSheetView;
import app.camera.ExpandablePanel;
import app.camera.UiHelpers;
import app.editor.ToolboxSheetView;
import app.sheet.DispatchRunnable;
import gestureMode.DialogBuilder;
import support.FocusableChangeCallback;
import ui.overlay.OverlayHolder;
import ui.overlay.ReferenceCounter;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

/**
 * Each instance pairs a final kind with a final target, so one class serves as many small
 * listeners; an instance can be registered for several interfaces only if its target fits each
 * callback that will fire.
 */
public final class CallbackDispatcher implements FocusableChangeCallback, OnApplyWindowInsetsListener, BoundsListener, ErrorCallback, BooleanCallback, FloatValueListener, AssetLoader {
    /**
     * Read only by onBoundsChanged and onApplyWindowInsets to pick a branch; every other callback
     * ignores it.
     */
    public final int kind;
    /**
     * Cast to whatever type the invoked callback or branch expects, and held for the dispatcher's
     * whole lifetime.
     */
    public final Object target;

    public CallbackDispatcher(int dispatcherKind, Object dispatcherTarget) {
        this.kind = dispatcherKind;
        this.target = dispatcherTarget;
    }

    @Override
    public final void onValueChanged(float value) {
        // The offset is stored on the pager and applied as the slider's translation, so the stored
        // value and the on-screen position stay equal.
        ImagePagerView owner = (ImagePagerView) this.target;
        owner.pageOffsetX = value;
        owner.slider.setTranslationX(value);
    }

    // kind selects the target's type; each case applies the system insets to it.
    @Override
    public final void onBoundsChanged(int left, int top, int right, int bottom) {
        switch (this.kind) {
            case 7:
                CameraBaseActivity cameraBaseActivity = (CameraBaseActivity) this.target;
                CameraOverlayView cameraOverlayView = cameraBaseActivity.viewfinder;
                // Insets are clamped to zero, and layout and redraw are requested only when a
                // clamped value differs from the stored one, so repeated identical insets cause no
                // relayout.
                if (cameraOverlayView != null) {
                    int max = Math.max(0, left);
                    int max2 = Math.max(0, top);
                    int max3 = Math.max(0, right);
                    int max4 = Math.max(0, bottom);
                    if (cameraOverlayView.leftInset != max || cameraOverlayView.topInset != max2 || cameraOverlayView.rightInset != max3 || cameraOverlayView.bottomInset != max4) {
                        cameraOverlayView.leftInset = max;
                        cameraOverlayView.topInset = max2;
                        cameraOverlayView.rightInset = max3;
                        cameraOverlayView.bottomInset = max4;
                        cameraOverlayView.requestLayout();
                        cameraOverlayView.invalidate();
                    }
                }
                CameraPermissionView cameraPermissionView = cameraBaseActivity.permissionView;
                if (cameraPermissionView != null) {
                    // The microphone row sits dp(8) below the clamped top inset; for example dp(8)
                    // returning 16 with top 48 gives a topMargin of 64, and the params are
                    // reassigned only when that margin changes.
                    int dp = cameraPermissionView.dp(8.0f) + Math.max(0, top);
                    FrameLayout.LayoutParams layoutParams4 = cameraPermissionView.microphoneParams;
                    if (layoutParams4.topMargin != dp) {
                        layoutParams4.topMargin = dp;
                        cameraPermissionView.microphoneLayout.setLayoutParams(layoutParams4);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                // Clamped paddings are stored and layoutSheet runs at the current width and height
                // before layout is requested, so the sheet is repositioned with the new padding
                // right away.
                SceneTagSheetView guideOverlayView = (SceneTagSheetView) this.target;
                guideOverlayView.leftPadding = Math.max(0, left);
                guideOverlayView.topPadding = Math.max(0, top);
                guideOverlayView.rightPadding = Math.max(0, right);
                guideOverlayView.bottomPadding = Math.max(0, bottom);
                guideOverlayView.layoutSheet(guideOverlayView.getWidth(), guideOverlayView.getHeight());
                guideOverlayView.requestLayout();
                guideOverlayView.invalidate();
                return;
            case 10:
                RenderHost previewCanvasView = ((CameraSampleDialog) this.target).sheet;
                // Here the raw insets are stored without clamping, and layout is requested only
                // when one of the four differs.
                if (previewCanvasView.paddingLeft != left || previewCanvasView.paddingTop != top || previewCanvasView.paddingRight != right || previewCanvasView.paddingBottom != bottom) {
                    previewCanvasView.paddingLeft = left;
                    previewCanvasView.paddingTop = top;
                    previewCanvasView.paddingRight = right;
                    previewCanvasView.paddingBottom = bottom;
                    previewCanvasView.requestLayout();
                    previewCanvasView.invalidate();
                }
                return;
            case 12:
                SettingsSheetView paddedContentView = (SettingsSheetView) this.target;
                paddedContentView.paddingLeft = Math.max(0, left);
                paddedContentView.paddingTop = Math.max(0, top);
                paddedContentView.paddingRight = Math.max(0, right);
                paddedContentView.paddingBottom = Math.max(0, bottom);
                paddedContentView.requestLayout();
                paddedContentView.invalidate();
                return;
            case 13:
                ExpandablePanel settingsSheetView = (ExpandablePanel) this.target;
                // Only the bottom inset is used; it becomes scroll padding, and clipToPadding
                // false lets the content draw into that padded area while its end can still be
                // scrolled clear of the inset.
                int sheetBottom = Math.max(0, bottom);
                ScrollView scrollView = settingsSheetView.scrollView;
                scrollView.setPadding(0, 0, 0, sheetBottom);
                scrollView.setClipToPadding(false);
                return;
            case 16:
                FilmRollView filmRollView = ((FilmRollActivity) this.target).filmRollView;
                filmRollView.paddingLeft = Math.max(0, left);
                filmRollView.paddingTop = Math.max(0, top);
                filmRollView.paddingRight = Math.max(0, right);
                filmRollView.paddingBottom = Math.max(0, bottom);
                // Only a redraw is requested here, not a layout pass.
                filmRollView.invalidate();
                return;
            case 18:
                ImageDetailActivity imageDetailActivity = (ImageDetailActivity) this.target;
                PhotoDetailChrome photoDetailChrome = imageDetailActivity.controlsView;
                // Same clamp-compare-update pattern as the viewfinder case, applied to the photo
                // controls.
                int chromeLeft = Math.max(0, left);
                int chromeTop = Math.max(0, top);
                int chromeRight = Math.max(0, right);
                int chromeBottom = Math.max(0, bottom);
                if (photoDetailChrome.leftInset != chromeLeft || photoDetailChrome.topInset != chromeTop || photoDetailChrome.rightInset != chromeRight || photoDetailChrome.bottomInset != chromeBottom) {
                    photoDetailChrome.leftInset = chromeLeft;
                    photoDetailChrome.topInset = chromeTop;
                    photoDetailChrome.rightInset = chromeRight;
                    photoDetailChrome.bottomInset = chromeBottom;
                    photoDetailChrome.requestLayout();
                    photoDetailChrome.invalidate();
                }
                ImagePagerView imagePagerView = imageDetailActivity.pager;
                // The pager reserves fixed bands beyond the insets: with density 3 and top 40,
                // topOffset is 156 + 40 = 196; with bottom 30, bottomOffset is 246 + 30 = 276.
                int topOffset = Math.round(52 * imageDetailActivity.getResources().getDisplayMetrics().density) + top;
                int bottomOffset = Math.round(82 * imageDetailActivity.getResources().getDisplayMetrics().density) + bottom;
                imagePagerView.viewWidth = Math.max(0, left);
                imagePagerView.viewHeight = Math.max(0, topOffset);
                imagePagerView.pageSpacing = Math.max(0, right);
                imagePagerView.lastIndex = Math.max(0, bottomOffset);
                // Every existing page recomputes its button layout so the new offsets reach pages
                // already created.
                for (MediaPreviewLayout pageView : imagePagerView.pages) {
                    pageView.updateButtonLayout();
                }
                return;
            case 19:
                ((MMOnboardingActivity) this.target).rootFrame.setPadding(left, top, right, bottom);
                return;
            case 20:
                ProBenefitsDialog pagedIntroView = (ProBenefitsDialog) this.target;
                LinearLayout pagesLayout = pagedIntroView.sheet;
                // Only horizontal insets go to the pages layout; the bottom inset is stored and
                // used for the last page below.
                pagesLayout.setPadding(left, 0, right, 0);
                pagedIntroView.bottomInset = bottom;
                // The last child's bottom padding is the larger of a minimum and the inset; for
                // example a root 1400 px high at density 2 is 700 dp, under 740, so the 14 dp
                // minimum applies, and if dpToPx gives 28 a bottom inset of 60 wins.
                View lastPage = (ViewGroup) pagesLayout.getChildAt(pagesLayout.getChildCount() - 1);
                float rootHeight = pagedIntroView.root.getHeight();
                Context context = pagedIntroView.activity;
                // Screens shorter than 740dp get a smaller bottom padding.
                boolean compact = rootHeight / context.getResources().getDisplayMetrics().density < 740.0F;
                lastPage.setPadding(lastPage.getPaddingLeft(), lastPage.getPaddingTop(), lastPage.getPaddingRight(),
                        Math.max(UiHelpers.dpToPx(context, compact ? 14.0F : 19.0F), bottom));
                return;
            case 23:
                QrScannerActivity qrScannerActivity = (QrScannerActivity) this.target;
                // Margins are set only when both the message view and the close button exist; each
                // margin adds a fixed dpToPx amount (18, 36, 16 or 18) to the clamped inset on
                // that side.
                if (qrScannerActivity.messageView != null) {
                    if (qrScannerActivity.closeButton != null) {
                        qrScannerActivity.messageParams.setMargins(Math.max(0, left) + qrScannerActivity.dpToPx(18), 0, Math.max(0, right) + qrScannerActivity.dpToPx(18), Math.max(0, bottom) + qrScannerActivity.dpToPx(36));
                        qrScannerActivity.closeParams.setMargins(Math.max(0, left) + qrScannerActivity.dpToPx(16), Math.max(0, top) + qrScannerActivity.dpToPx(18), Math.max(0, right), 0);
                        qrScannerActivity.messageView.setLayoutParams(qrScannerActivity.messageParams);
                        qrScannerActivity.closeButton.setLayoutParams(qrScannerActivity.closeParams);
                        return;
                    }
                    return;
                }
                return;
            case 25:
                TrialPreviewDialog panel = (TrialPreviewDialog) this.target;
                // Layout direction 1 is right-to-left; there the start edge takes the right inset,
                // and left is kept as the end inset, while in left-to-right left is overwritten
                // with right, so from here on left always holds the end-side inset.
                boolean isRtl = panel.container.getLayoutDirection() == 1;
                int startInset = isRtl ? right : left;
                if (!isRtl) {
                    left = right;
                }
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) panel.closeButton.getLayoutParams();
                // Close button, title and bottom panel each get a fixed base margin plus the
                // start, end, top or bottom inset; for example in left-to-right with left 0 and
                // right 24, the title's start margin is dp(70) and its end margin dp(70) + 24.
                layoutParams.setMarginStart(panel.dp(18.0f) + startInset);
                layoutParams.topMargin = panel.dp(8.0f) + top;
                panel.closeButton.setLayoutParams(layoutParams);
                FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) panel.titleView.getLayoutParams();
                layoutParams2.setMarginStart(panel.dp(70.0f) + startInset);
                layoutParams2.setMarginEnd(panel.dp(70.0f) + left);
                layoutParams2.topMargin = panel.dp(8.0f) + top;
                panel.titleView.setLayoutParams(layoutParams2);
                FrameLayout.LayoutParams layoutParams3 = (FrameLayout.LayoutParams) panel.bottomPanel.getLayoutParams();
                layoutParams3.setMarginStart(panel.dp(24.0f) + startInset);
                layoutParams3.setMarginEnd(panel.dp(24.0f) + left);
                layoutParams3.bottomMargin = panel.dp(28.0f) + bottom;
                panel.bottomPanel.setLayoutParams(layoutParams3);
                return;
            case 26:
                // The controls layer may be null; when present the raw insets become its padding.
                View view = ((VideoPlaybackActivity) this.target).controlsLayer;
                if (view != null) {
                    view.setPadding(left, top, right, bottom);
                    return;
                }
                return;
            default:
                // Every kind not listed above lands here as a toolbox sheet: top feeds peekHeight,
                // the sides become margins, the bottom becomes container padding, and the sheet
                // height is then recomputed.
                ToolboxSheetView toolboxSheetView = (ToolboxSheetView) this.target;
                toolboxSheetView.peekHeight = Math.max(0, top);
                int sideInset = Math.max(0, left);
                ViewGroup.MarginLayoutParams params = toolboxSheetView.sheetParams;
                params.leftMargin = sideInset;
                params.rightMargin = Math.max(0, right);
                toolboxSheetView.sheetContainer.setPadding(0, 0, 0, Math.max(0, bottom));
                toolboxSheetView.updateSheetHeight();
                return;
        }
    }

    @Override
    public final void onResult(boolean success) {
        ((CountDownLatch) this.target).countDown();
    }

    @Override
    public final void onFailure(Object obj, Exception exc) {
        // The static submitting flag is cleared on both outcomes; only when exc is null is the
        // response read, with a missing unread_count giving 0 through optInt, and the time of that
        // success recorded.
        DispatchRunnable dispatchRunnable = (DispatchRunnable) this.target;
        JSONObject response = (JSONObject) obj;
        FeedbackClient.submitting = false;
        if (exc == null) {
            FeedbackClient.retryCount = response.optInt("unread_count");
            FeedbackClient.lastSubmitMillis = System.currentTimeMillis();
        }
        if (dispatchRunnable != null) {
            // The follow-up runnable is optional and runs after the static state is updated,
            // whether or not there was an error.
            dispatchRunnable.run();
        }
    }

    /**
     * Registered by Material's start-icon row; refreshes the icon's tooltip from its current long-click
     * listener and content description.
     */
    @Override
    public final void onFocusableChanged() {
        StartIconView startIconView = (StartIconView) this.target;
        View.OnLongClickListener onLongClickListener = startIconView.longClickListener;
        CheckableImageButton checkableImageButton = startIconView.iconButton;
        DialogBuilder.updateTooltip(checkableImageButton, onLongClickListener, checkableImageButton.getContentDescription());
    }

    @Override
    public final MMFilterCore.Asset loadAsset(String name) throws IOException {
        // The texture's pixels are copied into a new direct, native-order buffer of width * height
        // * 4 bytes, for example 24 bytes with a row stride of 8 for a 2 x 3 image; duplicating
        // first leaves the opener's own position and limit untouched, clear exposes the copy from
        // 0 to capacity, and rewind readies the result for reading.
        GpuTexture open = ((AssetOpener) this.target).open(name);
        ByteBuffer order = ByteBuffer.allocateDirect(open.width * open.height * 4).order(ByteOrder.nativeOrder());
        ByteBuffer pixels = open.pixels.duplicate();
        ((Buffer) pixels).clear();
        ((Buffer) order.put(pixels)).rewind();
        return MMFilterCore.Asset.image(name, new MMFilterCore.Image(order, open.width, open.height, open.width * 4, 0));
    }

    public final boolean onCommitContent(InputContentInfoCompat referrerBundle, int flags, Bundle bundle) {
        // On API 25 and above with flag bit 1 set, read permission for the content URI is
        // requested first and a failure refuses the content with false; the unwrapped platform
        // object is then put into a copy of the extras, leaving the caller's bundle unchanged.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 25 && (flags & 1) != 0) {
            try {
                referrerBundle.requestPermission();
            } catch (Exception e) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable parcelable = (Parcelable) referrerBundle.unwrap();
            if (bundle == null) {
                bundle = new Bundle();
            } else {
                bundle = new Bundle(bundle);
            }
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", parcelable);
        }
        InputContentInfoCompat contentInfo = referrerBundle;
        // The content URI and its description form a single-item ClipData for the receive-content
        // call.
        ClipData clipData = new ClipData(contentInfo.getDescription(), new ClipData.Item(contentInfo.getContentUri()));
        InputContentInfoCompat linkInfo = referrerBundle;
        // The builder picks the platform form on API 31+; source value 2 is the input method.
        ContentInfoCompat.Builder contentBuilder = new ContentInfoCompat.Builder(clipData, 2);
        contentBuilder.setLinkUri(linkInfo.getLinkUri());
        contentBuilder.setExtras(bundle);
        ContentInfoCompat receivedContent = contentBuilder.build();
        // performReceiveContent returns the part that was not consumed, so null means the target
        // took everything and the commit counts as handled.
        return ViewCompat.performReceiveContent((View) this.target, receivedContent) == null;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat colorListener) {
        Object obj = this.target;
        switch (this.kind) {
            case 3:
                OverlayHolder overlayHolder = (OverlayHolder) obj;
                // Visible insets and visibility-ignoring insets are each the maximum over two
                // inset type masks, and the holder's stored pair is replaced only when either one
                // differs.
                Insets systemInsets = Insets.max(colorListener.getInsets(519), colorListener.getInsets(64));
                Insets stableInsets = Insets.max(colorListener.getInsetsIgnoringVisibility(519), colorListener.getInsetsIgnoringVisibility(64));
                if (!systemInsets.equals(overlayHolder.currentBounds) || !stableInsets.equals(overlayHolder.previousBounds)) {
                    overlayHolder.currentBounds = systemInsets;
                    overlayHolder.previousBounds = stableInsets;
                    ArrayList layers = overlayHolder.layers;
                    // Layers and their children are walked from the last index down to the first.
                    for (int layerIndex = layers.size() - 1; layerIndex >= 0; layerIndex--) {
                        ArrayList children = ((ReferenceCounter) layers.get(layerIndex)).children;
                        for (int childIndex = children.size() - 1; childIndex >= 0; childIndex--) {
                            throw ShapeFactory.failureAt(childIndex, children);
                        }
                    }
                }
                return colorListener;
            default:
                // The default branch pads the target view with the system window's top and bottom
                // insets, ignores left and right, and returns the insets unconsumed so child views
                // still receive them.
                int topInset = colorListener.getSystemWindowInsetTop();
                int bottomInset = colorListener.getSystemWindowInsetBottom();
                ((View) obj).setPadding(0, topInset, 0, bottomInset);
                return colorListener;
        }
    }
}
