/*
 * Lets many small posted callbacks share one class: taskId picks the case, and target is cast to
 * the type that case expects, so a mismatched pair fails with ClassCastException. Most cases act
 * directly on their target's fields and views. Case 21 is the only one that loops, draining a
 * RequestSerializer until it is empty. Cases 9 and 21 are the only ones that lock their target.
 */
package app.camera;

import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;

import app.camera.Animations.ViewOps;
import app.editor.BottomMenuCallback;
import app.editor.EditorActionHandler;
import app.editor.EditorSelectionListener;
import app.editor.EditorSession2;
import app.editor.EnhancementPanel;
import app.editor.HslChannelsView;
import app.editor.ImageSessionState;
import app.editor.KeyboardTextBar;
import app.editor.LoadingSpinnerView;
import app.editor.MaskPainter;
import app.editor.PhotoEditorView;
import app.editor.PreviewRenderer;
import app.editor.PrivacyStudioPanel;
import app.editor.RenderTask;
import app.editor.RequestSerializer;
import app.editor.StudioTag;
import app.camera.filter.ImageFilterHandler;
import com.google.android.material.carousel.CarouselLayoutManager;
import com.mm.camera.VideoPlaybackActivity;
import com.mm.camera.editor.CollageEditorView2;
import com.mm.camera.editor.ImageStudioStripView;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

// Runs one of several posted UI actions, selected by taskId.
public final class ViewTaskRunnable implements Runnable  {
    public final int taskId;
    public final Object target;

    public ViewTaskRunnable(int taskId, Object target) {
        this.taskId = taskId;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            // Any taskId not listed below, for example 22, treats target as a View and requests
            // the soft keyboard for it.
            default: {
                final View view = (View)this.target;
                view.getContext().getSystemService(InputMethodManager.class).showSoftInput(view, 1);
                return;
            }
            case 21: {
                final RequestSerializer serializer = (RequestSerializer)this.target;
                // Drains queued requests one at a time until none is left.
                while (true) {
                    ImageFilterHandler request;
                    // Taking and clearing the request, and resetting draining when none is left,
                    // all happen under the serializer's lock, so any other code locking the
                    // serializer sees the check and the reset as one step.
                    synchronized (serializer) {
                        request = serializer.pendingRequest;
                        serializer.pendingRequest = null;
                        if (request == null) {
                            serializer.draining = false;
                            return;
                        }
                    }
                    // Each request's future completes normally or with its exception. A failure is
                    // also passed to errorListener, and the loop goes on to the next request.
                    System.nanoTime();
                    try {
                        ((IoRunnable)request.payload).run();
                        ((CompletableFuture)request.state).complete(null);
                    }
                    catch (Exception exception) {
                        ((CompletableFuture)request.state).completeExceptionally(exception);
                        serializer.errorListener.accept(exception);
                    }
                    finally {
                        System.nanoTime();
                    }
                }
            }
            case 20: {
                final PhotoEditorView photoEditorView = ((EditorSelectionListener)this.target).panel;
                // Picking toggles only in the HSL module's channels section, and elsewhere this
                // task does nothing.
                if ("hsl".equals(photoEditorView.module) && "hslChannels".equals(photoEditorView.section)) {
                    final boolean hslMaskEnabled = !photoEditorView.hslPicking;
                    photoEditorView.hslPicking = hslMaskEnabled;
                    // Turning picking off clears the sample point to NaN, and the channel strip's
                    // selection follows the new state.
                    if (!hslMaskEnabled) {
                        photoEditorView.hslSampleX = Float.NaN;
                        photoEditorView.hslSampleY = Float.NaN;
                    }
                    final HslChannelsView hslChannels = photoEditorView.hslChannelStrip;
                    hslChannels.selected = hslMaskEnabled;
                    hslChannels.updateViews();
                    photoEditorView.updateControls();
                    photoEditorView.invalidate();
                    return;
                }
                return;
            }
            case 19: {
                ((PhotoPreviewRenderer)this.target).close();
                return;
            }
            case 18: {
                final ImageStudioStripView imageStudioStripView = (ImageStudioStripView)this.target;
                // Runs only while a layout pass is pending and the strip sits inside a
                // HorizontalScrollView.
                if (!imageStudioStripView.layoutPending || !(imageStudioStripView.getParent() instanceof HorizontalScrollView)) {
                    return;
                }
                final HorizontalScrollView horizontalScrollView = (HorizontalScrollView)imageStudioStripView.getParent();
                // Zero widths return before layoutPending is cleared, so a later run can try again
                // once both views are measured.
                if (horizontalScrollView.getWidth() <= 0 || imageStudioStripView.getWidth() <= 0) {
                    return;
                }
                int selected = -1;
                for (int i = 0; i < imageStudioStripView.items.size(); ++i) {
                    if (((app.editor.TemplateInfo)imageStudioStripView.items.get(i)).id.equals(imageStudioStripView.selectedKey)) {
                        selected = i;
                        break;
                    }
                }
                // The flag is cleared even when no item matches the selected key, so an unknown
                // key ends the attempt.
                imageStudioStripView.layoutPending = false;
                if (selected < 0) {
                    return;
                }
                // Positions are in dp: each item is 70 wide, the strip has 24 of padding.
                final float density = imageStudioStripView.getResources().getDisplayMetrics().density;
                final int round = Math.round((float)horizontalScrollView.getScrollX() / density);
                final int round2 = Math.round((float)horizontalScrollView.getWidth() / density);
                // max is the furthest scroll in dp: the content width of items times 70 plus 24,
                // minus the visible width, floored at 0.
                final int max = Math.max(0, Math.max(0, imageStudioStripView.items.size()) * 70 + 24 - Math.max(0, round2));
                int max2 = Math.max(0, Math.min(max, round));
                // If the item's left edge lies before the visible start, the strip scrolls to it.
                // Otherwise, if its right edge (left + 94) passes the visible end, the strip
                // scrolls so the item ends there. Example: with a 200 dp visible width at scroll
                // 0, item 5 starts at 350 and 444 is greater than 200, so the target becomes 244.
                int n4 = Math.max(0, selected) * 70;
                if (n4 < max2) {
                    max2 = n4;
                }
                else {
                    n4 += 94;
                    if (n4 > max2 + round2) {
                        max2 = n4 - round2;
                    }
                }
                // The dp target is clamped to 0..max again, converted with dpToPx and applied only
                // when it differs from the current scroll.
                final int round3 = Math.round(imageStudioStripView.dpToPx(Math.max(0, Math.min(max, max2))));
                if (round3 != horizontalScrollView.getScrollX()) {
                    horizontalScrollView.scrollTo(round3, 0);
                }
                return;
            }
            // Copies the editor's current canvas bounds into its gesture detector.
            case 17: {
                ((EditorActionHandler)this.target).editor.gestureDetector.updateBounds(((EditorActionHandler)this.target).editor.canvasBounds);
                return;
            }
            case 16: {
                final KeyboardTextBar keyboardTextBar = (KeyboardTextBar)this.target;
                // Only a visible bar (0 is View.VISIBLE) with a focused input requests the
                // keyboard, and a missing input service is skipped.
                if (keyboardTextBar.getVisibility() != 0) {
                    return;
                }
                final View input = keyboardTextBar.input;
                if (!input.hasFocus()) {
                    return;
                }
                final InputMethodManager inputMethodManager = (InputMethodManager)keyboardTextBar.getContext().getSystemService("input_method");
                if (inputMethodManager != null) {
                    inputMethodManager.showSoftInput(input, 1);
                    return;
                }
                return;
            }
            case 15: {
                final PreviewRenderer previewRenderer = (PreviewRenderer)this.target;
                // Shows the fixed error only while this renderer is still the host's current task,
                // so a renderer replaced since posting does nothing.
                if (previewRenderer.host.currentTask == previewRenderer) {
                    ((EditorActionHandler)previewRenderer.host.host.target).showError("\u6a21\u7cca\u9884\u89c8\u6682\u4e0d\u53ef\u7528\uff0c\u677e\u624b\u540e\u5b8c\u6210\u6b63\u5f0f\u5904\u7406");
                    return;
                }
                return;
            }
            // Hides the panel's message view, and cases 12 and 11 do the same for other panels.
            case 14: {
                ((PrivacyStudioPanel)this.target).messageView.setVisibility(View.GONE);
                return;
            }
            case 13: {
                ((EditText)this.target).selectAll();
                return;
            }
            case 12: {
                ((EnhancementPanel)this.target).messageView.setVisibility(View.GONE);
                return;
            }
            case 11: {
                ((CollageEditorView2)this.target).messageView.setVisibility(View.GONE);
                return;
            }
            case 10: {
                ((BottomMenuCallback)this.target).onBack();
                return;
            }
            case 9: {
                final RenderTask renderTask = (RenderTask)this.target;
                final ImageSessionState sessionState;
                // Under the task's lock, a task that is no longer the session's current task, or
                // that was cancelled, exits. Otherwise the mask stroke is reverted and the fixed
                // error is shown.
                synchronized (renderTask) {
                    sessionState = renderTask.session;
                    if (sessionState.task != renderTask || renderTask.cancelled) {
                        return;
                    }
                }
                final ImageFilterHandler imageFilterHandler = sessionState.host;
                ((MaskPainter)imageFilterHandler.state).revertStroke();
                ((EditorActionHandler)imageFilterHandler.payload).showError("\u6d82\u62b9\u9884\u89c8\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u8bd5");
                return;
            }
            case 8: {
                final EditorSession2 editorSession = (EditorSession2)this.target;
                // A null session is allowed and simply skips the refresh.
                if (editorSession != null) {
                    editorSession.refresh();
                    return;
                }
                return;
            }
            case 7: {
                final LoadingSpinnerView loadingSpinnerView = (LoadingSpinnerView)this.target;
                // The pending show is cleared first. The spinner appears, and its show time is
                // recorded, only if it is still spinning.
                loadingSpinnerView.pendingShow = null;
                if (loadingSpinnerView.spinning) {
                    loadingSpinnerView.shownAtMs = SystemClock.elapsedRealtime();
                    loadingSpinnerView.setVisibility(View.VISIBLE);
                    return;
                }
                return;
            }
            case 6: {
                // refreshKeylineState is private to Material's CarouselLayoutManager.
                app.compat.LibraryMembers.call(this.target, CarouselLayoutManager.class, "refreshKeylineState", new Class<?>[0]);
                return;
            }
            case 5: {
                final WatermarkSettingsView watermarkSettingsView = (WatermarkSettingsView)this.target;
                final ExecutorService executor = watermarkSettingsView.executor;
                // Nothing is queued once the executor is shut down. Otherwise detachCount is
                // incremented and passed to a DispatchTask along with the selected style position
                // and a new LibraryMigration built from the current settings.
                if (!executor.isShutdown()) {
                    final int detachCount = ++watermarkSettingsView.detachCount;
                    final int selectedPosition = watermarkSettingsView.styleSpinner.getSelectedItemPosition();
                    final LibraryMigration settings = watermarkSettingsView.settings;
                    executor.execute(new DispatchTask(watermarkSettingsView, new LibraryMigration(settings), selectedPosition, detachCount, 4));
                    return;
                }
                return;
            }
            case 4: {
                ((ZoomSurfaceLayout)this.target).image.setVisibility(View.INVISIBLE);
                return;
            }
            case 3: {
                final VideoPlaybackActivity videoPlaybackActivity = (VideoPlaybackActivity)this.target;
                // Toggles the controls: visible ones fade out over 160 ms, or vanish at once when
                // animations are off, and hidden ones are shown.
                if (videoPlaybackActivity.controlsVisible) {
                    videoPlaybackActivity.controlsVisible = false;
                    // Cancelling first stops a running animation, so the fade starts from the
                    // current alpha.
                    videoPlaybackActivity.controlsLayer.animate().cancel();
                    if (!CameraMediaUtils.areAnimationsEnabled()) {
                        videoPlaybackActivity.controlsLayer.setAlpha(0.0f);
                        videoPlaybackActivity.controlsLayer.setVisibility(View.INVISIBLE);
                        return;
                    }
                    videoPlaybackActivity.controlsLayer.animate().alpha(0.0f).setDuration(160L).setListener(new ViewOps(9, videoPlaybackActivity)).start();
                    return;
                }
                else {
                    videoPlaybackActivity.showControls();
                    return;
                }
            }
            case 2: {
                ((PickerCallback)this.target).onSecondaryAction();
                return;
            }
            // Slides the container to translation 0 over 320 ms with the dialog's slide
            // interpolator.
            case 1: {
                ((TrialPreviewDialog)this.target).container.animate().translationY(0.0f).setDuration(320L).setInterpolator(TrialPreviewDialog.slideInterpolator).start();
                return;
            }
            case 0: {
                final CameraHudView cameraHudView = (CameraHudView)this.target;
                // A dismissed HUD is left alone. Without the feature it dismisses at once, and
                // otherwise it fades out over 160 ms with a ViewOps listener attached.
                if (cameraHudView.dismissed) {
                    return;
                }
                if (!cameraHudView.hasFeature) {
                    cameraHudView.dismiss();
                    return;
                }
                cameraHudView.animate().cancel();
                cameraHudView.animate().alpha(0.0f).setDuration(160L).setListener(new ViewOps(7, cameraHudView)).start();
            }
        }
    }
}
