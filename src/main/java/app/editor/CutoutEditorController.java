/*
 * Runs a web-based cutout editor inside the studio. openWebEditor checks the selected layer, then
 * creates a restricted WebView with a JavaScript bridge and attaches it, with a brush panel, to
 * the collage editor or else to the activity's content view. Messages to the page are serialized
 * to JSON and posted to the main thread by postJsEvent; pushViewport sends the current canvas
 * geometry that way. onSourceChanged suspends the page on a document change and queues a decode on
 * a single background thread, tagged with an increasing request id. release tears everything down
 * once.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.RenderedTile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.BitmapLruCache;
import app.camera.ImageLoadCallback;
import app.camera.LayoutChangeListener;
import app.camera.TaskDispatcher;
import app.camera.async.TaskRunnable;
import app.compat.ui.DisplayCutoutPatch;

public final class CutoutEditorController {
    /**
     * A shared cache bounded at 24 MiB, so it is common to every controller instance.
     */
    public static final BitmapLruCache MEMORY_BUDGET =
            new BitmapLruCache(24 * 1024 * 1024, 5);

    public final ImageStudioActivity activity;
    public final File cacheFile;
    public final String backendName;
    public final String initialSourceId;
    public final ImageLoadCallback stateListener;
    public final CollageEditorView editorView;
    public final DisplayCutoutPatch cachedBitmap = new DisplayCutoutPatch(0);
    public final ExecutorService decodeExecutor =
            Executors.newSingleThreadExecutor();
    public final ExecutorService callbackExecutor =
            Executors.newSingleThreadExecutor();
    public final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    public final RectF bounds = new RectF();

    public String currentSourceId;
    public TouchInterceptWebView webView;
    public MaskBrushPanel overlay;
    public TaskDispatcher onRelease;
    /**
     * The active flag and requestCounter are volatile because release changes them while
     * background executor threads may read them.
     */
    public volatile boolean active = true;
    public boolean workspaceReady;
    public boolean ready;
    public boolean suspended;
    public boolean released;
    public volatile int requestCounter;

    public CutoutEditorController(
            ImageStudioActivity activity,
            File cacheFile,
            String currentSourceId,
            String backendName,
            String initialSourceId,
            ImageLoadCallback stateListener,
            CollageEditorView editorView
    ) {
        this.activity = activity;
        this.cacheFile = cacheFile;
        this.currentSourceId = currentSourceId;
        this.backendName = backendName;
        this.initialSourceId = initialSourceId;
        this.stateListener = stateListener;
        this.editorView = editorView;
    }

    /**
     * Compresses the bitmap to PNG at quality 100 in memory. If compress reports failure, an
     * IOException is thrown instead of returning partial bytes.
     */
    public static byte[] encodePng(Bitmap bitmap) throws IOException {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (!bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    output
            )) {
                throw new IOException("照片解码失败");
            }

            return output.toByteArray();
        }
    }

    /**
     * Base64 with NO_WRAP adds no line breaks, so the whole image fits in one data URI string.
     */
    public static String toPngDataUri(byte[] png) {
        return "data:image/png;base64,"
                + Base64.encodeToString(png, Base64.NO_WRAP);
    }

    /**
     * Builds a list with one element per argument and posts it to the page under the given event
     * name. A null argument uses the shared I1.s_2.a element instead of going through the
     * serializer.
     */
    public final void postJsEvent(String name, Object... detail) {
        I1.p_2 values = new I1.p_2();
        I1.n_2 serializer = new I1.n_2();

        // Each argument is serialized into a single JSON tree element.
        for (Object value : detail) {
            I1.q_2 element;
            if (value == null) {
                element = I1.s_2.a;
            } else {
                L1.l_2 writer = new L1.l_2();
                serializer.g(value, value.getClass(), writer);
                ArrayList stack = writer.o;
                // Once a value is written, the writer's stack must be empty. A leftover entry
                // means the value did not form one complete element, so the call throws rather
                // than posting it.
                if (!stack.isEmpty()) {
                    throw new IllegalStateException("Expected one JSON element but was " + stack);
                }
                element = writer.q;
            }
            values.l(element);
        }

        // The event is posted to the main-looper handler, so callers on any thread queue delivery
        // on the UI thread.
        mainHandler.post(new StudioTaskRunner(
                this, name, values, 20
        ));
    }

    public final void release() {
        // Repeated calls do nothing. The released flag is set before any teardown step runs.
        if (released) {
            return;
        }

        released = true;
        active = false;
        // Incrementing the counter makes every request id already handed to the decode executor
        // differ from the current value.
        requestCounter++;
        // shutdownNow interrupts running work and drops queued tasks. Later execute calls on these
        // executors are rejected, but onSourceChanged returns early once active is false.
        decodeExecutor.shutdownNow();
        callbackExecutor.shutdownNow();
        // The bitmap holder is disabled and emptied under its own lock. Any code synchronizing on
        // it sees either the bitmap or a disabled, empty holder.
        synchronized (cachedBitmap) {
            cachedBitmap.disabled = true;
            Bitmap bitmap = (Bitmap) cachedBitmap.payload;

            if (bitmap != null) {
                bitmap.recycle();
                cachedBitmap.payload = null;
            }
        }
        // Clears each editor hook that openWebEditor installed, so the editor stops calling into
        // this controller.
        if (editorView != null) {
            editorView.gestureHelper = null;
            editorView.changeListener = null;
            editorView.boundsListener = null;
            editorView.layerPanel = null;
            editorView.bottomBar2
                    .onToggled("", false);
            editorView.selectionListener = null;
            editorView.cropEnabled = false;
        }
        if (webView != null) {
            CollageEditorView editor = editorView;

            // When hosted in the editor, the WebView, the brush panel and the adapter's bitmaps
            // are removed from it, and the editor recomputes its image bounds. Otherwise the
            // WebView is only taken out of its parent.
            if (editor != null) {
                editor.removeView(webView);
                MaskBrushPanel footer = editor.footerView;

                if (footer != null) {
                    editor.removeView(footer);
                    editor.footerView = null;
                }

                if (editor.collageSource == webView) {
                    editor.collageSource = null;
                }

                RenderedTile adapter = editor.adapter;

                if (adapter != null) {
                    adapter.recycleBitmaps();
                    editor.adapter = null;
                }

                editor.updateImageBounds();
                editor.invalidate();
            } else if (webView.getParent() instanceof ViewGroup) {
                ViewGroup parent =
                        (ViewGroup) webView.getParent();
                parent.removeView(webView);
            }

            // The bridge named in openWebEditor is removed before destroy. The WebView must not be
            // used after destroy.
            webView.removeJavascriptInterface("CutoutNative");
            webView.destroy();
        }

        // The optional release hook runs last, after all teardown.
        if (onRelease != null) {
            onRelease.run();
        }
    }

    /**
     * Busy while either ready or suspended is set. onSourceChanged ignores every event while ready
     * is set.
     */
    public final boolean isBusy() {
        return ready || suspended;
    }

    public final void openWebEditor() throws IOException {
        Layer layer = ImageStudioProject.openRecipeProject(
                        currentSourceId
                ).readLayerState()
                .findLayer(backendName);

        // Only a layer found by backendName in the current source's recipe project can be edited,
        // and it must be unlocked, visible and of kind image or cutout. A missing layer or any
        // other kind throws before any view is created.
        if (layer == null || layer.isLocked
                || layer.isHidden
                || (!"image".equals(layer.kind)
                && !"cutout".equals(layer.kind))) {
            throw new IOException("请先选择可编辑的照片");
        }

        webView = new TouchInterceptWebView(
                this,
                activity
        );
        webView.setBackgroundColor(0x00000000);

        WebSettings settings =
                webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // The name "CutoutNative" must match the one release removes.
        webView.addJavascriptInterface(
                new WebPatchBridge(this),
                "CutoutNative"
        );
        webView.setWebViewClient(
                new UrlBlockingWebViewClient()
        );

        CollageEditorView editor = editorView;

        // With an editor, the WebView becomes its collage source and the brush panel its footer,
        // and each editor hook is replaced by a command object bound to this controller.
        if (editor != null) {
            overlay = new MaskBrushPanel(this);
            editor.collageSource = webView;
            editor.footerView = overlay;
            editor.addView(
                    webView,
                    new ViewGroup.LayoutParams(-1, -1)
            );
            editor.addView(overlay);
            editor.requestLayout();
            editor.changeListener = new CommandConsumer(this, 0);
            editor.gestureHelper = new CutoutStepRunnable(this, 3);
            editor.boundsListener = new CutoutStepRunnable(this, 4);
            editor.layerPanel = new CommandConsumer(this, 1);
            editor.bottomBar2
                    .onToggled("", false);
            editor.selectionListener = new CommandConsumer(this, 2);
        } else {
            // Without an editor, the WebView fills the activity's content view.
            ViewGroup content =
                    (ViewGroup) activity.findViewById(
                            android.R.id.content
                    );
            content.addView(
                    webView,
                    new ViewGroup.LayoutParams(-1, -1)
            );
        }

        // The layout listener is attached before the page starts loading.
        webView.addOnLayoutChangeListener(
                new LayoutChangeListener(3, this)
        );
        webView.loadUrl(
                "file:///android_asset/CCDCamera/Resources/UIAssets/CutoutEditor/editor.html"
        );
    }

    public final void onSourceChanged(StickerConfig event) {
        // Events are ignored after release or while ready is set. They are also ignored when not
        // suspended and the document is already the current one, so a suspended controller still
        // accepts its own document again.
        if (!active || ready
                || !suspended && currentSourceId.equals(event.document)) {
            return;
        }

        // A change that selects another layer ends the whole session instead of reloading.
        if (!backendName.equals(event.selectedLayerID)) {
            release();
            return;
        }

        // Before the new source is decoded, the editor's crop flag is set and the page is told to
        // suspend.
        if (active) {
            suspended = true;
            CollageEditorView editor = editorView;

            if (editor != null) {
                editor.cropEnabled = true;
            }

            postJsEvent("cutoutCommand", "suspend");
        }

        currentSourceId = event.document;
        // Each new source gets the next request id. With the counter at 3, the decode task
        // receives 4, and any later change or release moves the counter past 4.
        int requestId = ++requestCounter;
        decodeExecutor.execute(new TaskRunnable(
                this, currentSourceId, requestId, 18
        ));
    }

    public final void pushViewport() {
        // Nothing is sent until the workspace is marked ready and a WebView exists.
        if (!workspaceReady || webView == null) {
            return;
        }

        // All geometry goes to the page in dp, with pixels divided by density; a 1080 px wide
        // frame at density 3.0 is sent as width 360.
        float density =
                activity.getResources()
                        .getDisplayMetrics()
                        .density;
        CollageEditorView editor = editorView;
        RectF frame;

        if (editor != null) {
            frame = new RectF(editor.canvasBounds);
        } else {
            // Without an editor, a fallback frame is inset 12 px at the sides and starts 68 px
            // down. Its bottom is the view height minus 190 dp, but never below 69, so the height
            // stays at least 1. For a 2000 px view at density 2.5, the bottom is 2000 - 475 =
            // 1525.
            frame = new RectF(
                    12f,
                    68f,
                    webView.getWidth()
                            - 12,
                    Math.max(
                            69f,
                            webView.getHeight()
                                    - 190f * density
                    )
            );
        }

        I1.t_2 value = new I1.t_2();
        value.n("x", frame.left / density);
        value.n("y", frame.top / density);
        value.n("width", frame.width() / density);
        value.n("height", frame.height() / density);

        // In inline mode the message also carries the toolbar's vertical span, the canvas
        // rectangle, and the layer stack's zoom and pan. The pan offsets are converted to dp with
        // the editor's own density.
        if (editor != null) {
            RectF toolbar = new RectF(
                    0f,
                    editor.bottomBar2
                            .getTop(),
                    editor.getWidth(),
                    editor.bottomBar2
                            .getBottom()
            );
            value.m("inline", Boolean.TRUE);
            value.m("nativeTools", Boolean.TRUE);
            value.m("nativeSettings", Boolean.TRUE);
            value.n("toolsTop", toolbar.top / density);
            value.n("toolsHeight", toolbar.height() / density);

            RectF canvas = editor.getCanvasRect();
            value.n("viewportX", canvas.left / density);
            value.n("viewportY", canvas.top / density);
            value.n("viewportWidth", canvas.width() / density);
            value.n("viewportHeight", canvas.height() / density);

            ViewTransform transform = editor.layerStack;
            float[] math = new float[3];
            math[0] = transform.scale;
            math[1] = transform.offsetX
                    / editor.getResources()
                    .getDisplayMetrics()
                    .density;
            math[2] = transform.offsetY
                    / editor.getResources()
                    .getDisplayMetrics()
                    .density;
            value.n("zoom", math[0]);
            value.n("panX", math[1]);
            value.n("panY", math[2]);
        }

        postJsEvent("setWorkspaceViewport", value);
    }
}
