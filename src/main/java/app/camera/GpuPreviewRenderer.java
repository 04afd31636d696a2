/*
 * Draws the camera preview with OpenGL ES 2.0 on its own HandlerThread. start creates that thread
 * and posts the EGL setup; the camera then fills previewSurface, and each frame is drawn with one
 * external-texture shader onto the screen's window surface. startRecording adds a second external
 * texture and an EGL window surface on the encoder's input, sharing the same context and config,
 * and releaseRecording removes that side while the preview goes on. Threads share volatile flags
 * such as released, recordingActive and plan, while the GL methods expect the render thread, where
 * the context is current. close marks the renderer released and posts the teardown, which destroys
 * EGL and quits the thread.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import app.camera.session.CameraOpenRequest;
import app.render.RenderPlan;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * The camera preview on OpenGL ES: the camera draws into previewSurface (an external texture),
 * and each frame is drawn to the screen's surface and, while recording, to the encoder's input
 * surface. Every GL call runs on renderHandler's thread (PreviewFrameTask holds the steps);
 * results go to callbackHandler. The frame is drawn as the camera delivers it: replacePipeline
 * records the recipe plan, and the drawing stays the plain external-texture pass.
 */
public final class GpuPreviewRenderer {
    /**
     * Vertex positions pass through unchanged in clip space; only the texture coordinate is
     * transformed, by the 4x4 matrix passed to renderFrame.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  gl_Position = vec4(aPosition.xy, 0.0, 1.0);\n"
            + "  vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * The external-image extension is required because the camera texture is sampled with
     * samplerExternalOES rather than sampler2D.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    public final CameraOpenRequest callback;
    public final Handler callbackHandler;
    public final SurfaceTexture outputTexture;
    /**
     * Volatile because start writes it on the caller's thread and close reads it from any thread;
     * it is null until start runs.
     */
    public volatile Handler renderHandler;
    private HandlerThread renderThread;

    public volatile boolean released;
    public volatile boolean pendingStart;
    public volatile boolean frameReady;
    public volatile boolean recordingActive;
    public volatile boolean fallbackDisabled;
    public volatile boolean paused;
    public int frameSlot;
    public int frameCount;
    public int skippedFrames;
    public long startTimestamp;
    /**
     * -1 means no such time has been seen yet.
     */
    public volatile long lastSampleTime = -1L;
    public volatile long lastEncodeTime = -1L;
    public volatile long lastTimestamp = -1L;
    public volatile String sessionId;
    /**
     * Starts as the passthrough plan so it is never null before replacePipeline runs.
     */
    public volatile RenderPlan plan = RenderPlan.passthrough();
    public volatile FilmFilterSettings baseSettings;
    public volatile CaptureExposure exposure;

    /**
     * The EGL handles start as their NO_ values so releaseRenderer can tell which ones were
     * actually created.
     */
    public EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    public EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    public EGLConfig eglConfig;
    public EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    private int program;

    public int previewWidth;
    public int previewHeight;
    public int outputWidth;
    public int outputHeight;
    public int expectedWidth;
    public int expectedHeight;
    public int previewTextureId;
    public SurfaceTexture previewTexture;
    public SurfaceTexture sourceTexture;
    public Surface previewSurface;
    /**
     * A column-major 4x4 matrix, the layout glUniformMatrix4fv expects when its transpose argument
     * is false.
     */
    public final float[] texMatrix = new float[16];
    public FloatBuffer quadBuffer;
    /** Set once the preview geometry was logged; starLensTime is the first frame's timestamp. */
    public boolean starLensCache;
    public long starLensTime = -1L;

    public volatile TextureListener recordingCallback;
    public SurfaceTexture recordingTexture;
    public int recordingTextureId;
    public Surface encoderSurface;
    public EGLSurface recordingEglSurface = EGL14.EGL_NO_SURFACE;
    public int recordingWidth;
    public int recordingHeight;
    public final float[] projectionMatrix = new float[16];
    public FloatBuffer vertexBuffer;
    public boolean needsReset;
    public long recordStartNanos = -1L;
    public long lastRecordNanos = -1L;
    /** Cover frame time (-1: no cover); stopRequested is set once the cover was read. */
    public long baseTimestamp = -1L;
    public boolean stopRequested;

    public GpuPreviewRenderer(SurfaceTexture outputTexture, int outputWidth, int outputHeight, int previewWidth,
                              int previewHeight, CameraOpenRequest callback, Handler callbackHandler) {
        this.outputTexture = outputTexture;
        this.outputWidth = outputWidth;
        this.outputHeight = outputHeight;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        // The expected buffer size starts equal to the preview size and is what initEgl gives the
        // camera's texture.
        this.expectedWidth = previewWidth;
        this.expectedHeight = previewHeight;
        this.callback = callback;
        this.callbackHandler = callbackHandler;
        // A crop of 1 gives inset 0, so the quad maps the whole texture.
        this.quadBuffer = quad(1.0f);
    }

    /** Starts the render thread and sets up EGL there; the camera opens once that succeeded. */
    public void start() {
        renderThread = new HandlerThread("MMGpuPreview");
        renderThread.start();
        renderHandler = new Handler(renderThread.getLooper());
        // The handler has to exist before this post, and the EGL setup must run on the new thread
        // so its context is current there.
        renderHandler.post(new PreviewFrameTask(this, 4));
    }

    public static RuntimeException eglError(String operation) {
        // eglGetError reports the last EGL error on this thread, so this has to be called right
        // after the failing call.
        return new IllegalStateException(operation + " failed: EGL error 0x" + Integer.toHexString(EGL14.eglGetError()));
    }

    public static String formatMatrix(float[] matrix) {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < matrix.length; i++) {
            if (i > 0) text.append(',');
            // Locale.US keeps the decimal point a dot; an identity matrix starts
            // "[1.0000,0.0000,...".
            text.append(String.format(Locale.US, "%.4f", matrix[i]));
        }
        return text.append(']').toString();
    }

    /** A full-screen quad (x, y, s, t per vertex), shrunk by crop so a crop factor of 2 shows the middle half. */
    private static FloatBuffer quad(float crop) {
        // Crop 2 gives inset (1 - 0.5) / 2 = 0.25, so s and t run 0.25..0.75; crop 4 gives
        // 0.375..0.625; any crop of 1 or less gives 0..1.
        float inset = crop > 1.0f ? (1.0f - 1.0f / crop) / 2.0f : 0.0f;
        float lo = inset;
        float hi = 1.0f - inset;
        // Vertices in triangle-strip order: bottom-left, bottom-right, top-left, top-right. Each
        // row holds clip x, y and then texture s, t.
        float[] data = {
                -1f, -1f, lo, lo,
                1f, -1f, hi, lo,
                -1f, 1f, lo, hi,
                1f, 1f, hi, hi};
        // glVertexAttribPointer reads client memory directly, so the buffer must be direct and in
        // native order: 16 floats take 64 bytes.
        FloatBuffer buffer = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(data).position(0);
        return buffer;
    }

    /** Sets up the EGL display, context and screen surface, and the camera's external texture. */
    public void initEgl() throws IOException {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) throw eglError("eglGetDisplay");
        int[] version = new int[2];
        // The major and minor EGL versions land in version[0] and version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) throw eglError("eglInitialize");
        // RGBA8888 with ES2 rendering, and EGL_RECORDABLE_ANDROID so the same config can also make
        // the encoder's window surface in startRecording.
        int[] attributes = {
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // The call can succeed yet match nothing, so a zero count fails too.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw eglError("eglChooseConfig");
        }
        eglConfig = configs[0];
        eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        if (eglContext == EGL14.EGL_NO_CONTEXT) throw eglError("eglCreateContext");
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, outputTexture, new int[] {EGL14.EGL_NONE}, 0);
        if (eglSurface == EGL14.EGL_NO_SURFACE) throw eglError("eglCreateWindowSurface");
        // The context must be current before buildProgram and createExternalTexture, since both
        // issue GL calls.
        makeCurrent();
        program = buildProgram();
        previewTextureId = createExternalTexture();
        previewTexture = new SurfaceTexture(previewTextureId);
        // The buffer size tells the camera what size to produce into this texture.
        previewTexture.setDefaultBufferSize(expectedWidth, expectedHeight);
        // Frame callbacks go to renderHandler, so updating the texture happens on the thread that
        // owns the context.
        previewTexture.setOnFrameAvailableListener(new PreviewFrameListener(this, 0), renderHandler);
        sourceTexture = previewTexture;
        previewSurface = new Surface(previewTexture);
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) throw eglError("eglMakeCurrent");
    }

    /** Installs plan as the preview's recipe (with its base settings); the drawing pass stays the same. */
    public void replacePipeline(RenderPlan plan, FilmFilterSettings settings) throws IOException {
        // On a null plan the previous plan and settings stay in place.
        if (plan == null) throw new IOException("Preview recipe plan is unavailable");
        this.plan = plan;
        this.baseSettings = settings;
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            // The failed shader is deleted before throwing, and its info log goes into the
            // exception message.
            GLES20.glDeleteShader(shader);
            throw new IllegalStateException("Preview shader compile failed: " + log);
        }
        return shader;
    }

    private static int buildProgram() {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) throw new IllegalStateException("Preview program link failed: " + GLES20.glGetProgramInfoLog(program));
        return program;
    }

    private static int createExternalTexture() {
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        // External textures allow only clamp-to-edge wrapping; linear filtering smooths the scaled
        // preview.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textures[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }

    /** Draws texture into target (made current here) at width x height; seconds is the frame time. */
    public void renderFrame(EGLSurface target, int texture, float[] matrix, int width, int height, FloatBuffer quad,
                            String label, double seconds) throws IOException {
        // Making target current on every call lets one context draw in turn to the screen surface
        // and to the encoder surface.
        if (!EGL14.eglMakeCurrent(eglDisplay, target, target, eglContext)) throw eglError(label + " make current");
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);
        // Sampler unit 0 matches the GL_TEXTURE0 unit the texture was just bound to.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // Stride 16 bytes is one vertex of four floats; moving the buffer to position 0 and then 2
        // picks the x,y and s,t halves of each vertex.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four strip vertices make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        int error = GLES20.glGetError();
        // Checked once after the draw, so an error from any of the calls above shows up here.
        if (error != GLES20.GL_NO_ERROR) throw new IOException(label + " failed: GL error 0x" + Integer.toHexString(error));
    }

    /** Reads the recording frame just drawn (before its swap) as a bitmap, upright. */
    public Bitmap readCoverBitmap() {
        int width = recordingWidth;
        int height = recordingHeight;
        // Four bytes per pixel: a 1920 x 1080 frame needs 8,294,400 bytes. The recording surface
        // must still be current, and the frame must not yet be swapped.
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        Bitmap flipped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pixels.position(0);
        flipped.copyPixelsFromBuffer(pixels);
        android.graphics.Matrix flip = new android.graphics.Matrix();
        // glReadPixels fills rows from the bottom up, so a vertical flip makes the bitmap upright.
        flip.preScale(1f, -1f);
        Bitmap upright = Bitmap.createBitmap(flipped, 0, 0, width, height, flip, false);
        // createBitmap may hand back its source, so the copy is recycled only when a new bitmap
        // came back.
        if (upright != flipped) flipped.recycle();
        return upright;
    }

    /**
     * Starts drawing each camera frame into encoderInput as well: the camera draws recording frames
     * into encoderSurface (sourceWidth x sourceHeight), drawn into the encoder at width x height.
     * coverTimestamp (ns from the first frame, -1 for none) picks the frame whose pixels become the
     * cover; timestampSeconds is the frozen capture time (RecordingStartTask's FrozenVideo), and
     * outputCropFactor crops the middle of the frame.
     */
    public void startRecording(Surface encoderInput, int sourceWidth, int sourceHeight, int width, int height,
                               int rotation, boolean mirrored, long startTimestamp, double timestampSeconds,
                               long coverTimestamp, RenderPlan recipe, FilmFilterSettings settings,
                               float outputCropFactor, boolean surfaceInput, TextureListener listener) throws IOException {
        // Both checks run before anything is created, so a failed start leaves the recording state
        // untouched.
        if (released) throw new IOException("GPU preview renderer is released");
        if (encoderInput == null || !encoderInput.isValid()) throw new IOException("Encoder input Surface is invalid");
        // Uses the recordable config chosen in initEgl, so the encoder's Surface can take EGL
        // output.
        recordingEglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, encoderInput, new int[] {EGL14.EGL_NONE}, 0);
        if (recordingEglSurface == EGL14.EGL_NO_SURFACE) throw eglError("GPU recording surface");
        // The screen surface is made current only so the new texture can be created under this
        // context.
        makeCurrent();
        recordingTextureId = createExternalTexture();
        recordingTexture = new SurfaceTexture(recordingTextureId);
        recordingTexture.setDefaultBufferSize(sourceWidth, sourceHeight);
        recordingTexture.setOnFrameAvailableListener(new PreviewFrameListener(this, 1), renderHandler);
        encoderSurface = new Surface(recordingTexture);
        recordingWidth = width;
        recordingHeight = height;
        // Factors below 1 count as 1; a factor of 1.5 gives an inset of about 0.1667 on each side.
        vertexBuffer = quad(Math.max(1.0f, outputCropFactor));
        // Per-recording timing and cover state are reset so nothing carries over from an earlier
        // recording.
        recordStartNanos = -1L;
        lastRecordNanos = -1L;
        baseTimestamp = coverTimestamp;
        stopRequested = false;
        needsReset = false;
        frameReady = false;
        frameSlot = 0;
        // A null recipe keeps the plan that is already installed.
        if (recipe != null) replacePipeline(recipe, settings);
        // The flag and listener are set last, after every recording resource exists.
        recordingActive = true;
        recordingCallback = listener;
    }

    public void stopRecording() {
        releaseRecording();
    }

    /** Releases the recording side only; the preview keeps running. */
    public void releaseRecording() {
        // The listener and flag are cleared before the resources go, so frame handling stops
        // first.
        recordingCallback = null;
        recordingActive = false;
        // Each resource is nulled, zeroed or reset after release, so a second call does nothing.
        if (recordingTexture != null) {
            recordingTexture.setOnFrameAvailableListener(null);
            recordingTexture.release();
            recordingTexture = null;
        }
        if (encoderSurface != null) {
            encoderSurface.release();
            encoderSurface = null;
        }
        if (recordingTextureId != 0) {
            // Deleting the texture and destroying the surface need this context, so this runs on
            // the render thread.
            GLES20.glDeleteTextures(1, new int[] {recordingTextureId}, 0);
            recordingTextureId = 0;
        }
        if (recordingEglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, recordingEglSurface);
            recordingEglSurface = EGL14.EGL_NO_SURFACE;
        }
        vertexBuffer = null;
    }

    /** Releases everything GL on the render thread (PreviewFrameTask step 3). */
    public void releaseRenderer() {
        // Setting released first makes startRecording and onRecipeInstallFailed refuse work while
        // the teardown runs.
        released = true;
        releaseRecording();
        if (previewTexture != null) {
            previewTexture.setOnFrameAvailableListener(null);
            previewTexture.release();
            previewTexture = null;
            sourceTexture = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is released from this thread before the surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface);
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        HandlerThread thread = renderThread;
        // quitSafely lets messages that are already due finish before the looper stops.
        if (thread != null) thread.quitSafely();
    }

    /** Stops the renderer: no new frames are drawn, and GL is released on the render thread. */
    public void close() {
        if (released) return;
        released = true;
        Handler handler = renderHandler;
        // When there is no handler or the post fails because the looper is already quitting, only
        // the thread is stopped and the GL teardown does not run.
        if (handler == null || !handler.post(new PreviewFrameTask(this, 3))) {
            HandlerThread thread = renderThread;
            if (thread != null) thread.quitSafely();
        }
    }

    /**
     * Frames cost too much while recording (reason says how): the preview drops its recipe for the
     * passthrough plan so the recording keeps up; it happens once per recording.
     */
    public void restartSession(String reason) {
        // Does nothing when no recording is running or the fallback was already taken.
        if (fallbackDisabled || !recordingActive) return;
        Log.w("MMPreviewLifecycle", "Realtime preview recipe too slow while recording: " + reason);
        fallbackDisabled = true;
        // The frame and skip counters restart so measuring starts fresh under the passthrough
        // plan.
        frameCount = 0;
        skippedFrames = 0;
        try {
            replacePipeline(RenderPlan.passthrough(), null);
        } catch (IOException error) {
            // A failed install is only logged; recording goes on with the current plan.
            Log.w("MMPreviewLifecycle", "Unable to install the passthrough recipe", error);
        }
    }

    /** A recipe plan could not be installed (main handler); the owner is told. */
    public void onRecipeInstallFailed(Object plan, Throwable error) {
        // Errors arriving after release are dropped; otherwise the session id is cleared and the
        // owner's callback gets the error.
        if (released) return;
        sessionId = null;
        callback.onError("Unable to install the preview recipe", error);
    }
}
