/*
 * Renders depth-shifted versions of one still image into an encoder input Surface through EGL and
 * OpenGL ES 3. The constructor binds an EGL context to the surface and builds a shift shader and a
 * copy shader. It then uploads the still, scaled to the frame size, and the session's depth map as
 * textures, and renders one shifted view per offset texture through an offscreen framebuffer.
 * drawFrame only copies a chosen precomputed view to the surface, stamps its presentation time and
 * swaps. drawFrame never makes the context current itself, so it relies on the thread that built
 * the renderer. close frees everything and also runs when construction fails.
 */
package app.camera;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.view.Surface;

import imaging.FrameSize;
import messages.ShapeFactory;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class DepthGpuRenderer implements AutoCloseable {
    /**
     * Per-vertex texture coordinates paired with VERTEX_COORDS. The vertical coordinate is
     * flipped, so the bottom-left corner samples v = 1; the uploaded bitmap's first row lands at v
     * = 0, so the image appears upright.
     */
    public static final float[] TEXTURE_COORDS = new float[]{0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    /**
     * Full-frame quad in clip space, ordered bottom-left, bottom-right, top-left, top-right, so
     * four vertices draw it as a triangle strip.
     */
    public static final float[] VERTEX_COORDS = new float[]{-1.0f, -1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f};
    public final int blitProgram;
    public final int colorTexture;
    public final int depthTexture;
    public EGLContext eglContext;
    public EGLDisplay eglDisplay;
    public EGLSurface eglSurface;
    public final int framebuffer;
    public final int offsetProgram;
    /**
     * Three RGBA textures at the frame size, each holding one horizontally shifted view; drawFrame
     * picks one by index.
     */
    public final int[] offsetTextures;
    /**
     * Set by the first close, so later calls do nothing.
     */
    public boolean released;
    /**
     * Sizes the viewport, the offset textures and the scaled still; it can differ from the depth
     * map's size in EncoderSession.
     */
    public final FrameSize size;
    public final FloatBuffer texCoordBuffer;
    public final FloatBuffer vertexBuffer;

    public DepthGpuRenderer(Surface surface, FrameSize frameSize, Bitmap bitmap, EncoderSession encoderSession) throws IOException {
        // Direct buffers in native byte order are needed because glVertexAttribPointer reads them
        // as client memory. The position is reset after put so reads start at the first float.
        float[] coords = VERTEX_COORDS;
        this.vertexBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) this.vertexBuffer.put(coords)).position(0);
        coords = TEXTURE_COORDS;
        this.texCoordBuffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) this.texCoordBuffer.put(coords)).position(0);
        // Until initEgl succeeds these stay as the EGL "no" handles. That is how close tells which
        // ones to destroy if construction fails partway.
        this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        this.eglContext = EGL14.EGL_NO_CONTEXT;
        this.eglSurface = EGL14.EGL_NO_SURFACE;
        this.offsetTextures = new int[3];
        this.size = frameSize;
        try {
            initEgl(surface);
            // Shift shader: looks up depth d at the aspect-filled coordinate and treats negative
            // depth as 0.5, which means no shift. It moves the colour lookup sideways by uOffsetX
            // × 0.2 × (d − 0.5), and samples that land outside the image become transparent black.
            // Example: with uOffsetX = 1, d = 1 shifts by 0.1 of the width and d = 0 by −0.1.
            this.offsetProgram = buildProgram("#version 300 es\nprecision highp float;\nuniform sampler2D uColor;uniform sampler2D uDepth;\nuniform vec2 uDepthScale;uniform float uOffsetX;\nin vec2 vTextureCoord;out vec4 outputColor;\nvoid main(){\n vec2 dc=vec2(0.5)+(vTextureCoord-vec2(0.5))*uDepthScale;\n float d=texture(uDepth,dc).r;if(d<0.0)d=0.5;\n vec2 cc=vTextureCoord+vec2(uOffsetX*0.2*(d-0.5),0.0);\n if(any(lessThan(cc,vec2(0.0)))||any(greaterThan(cc,vec2(1.0)))) outputColor=vec4(0.0);else outputColor=texture(uColor,cc);\n}\n");
            // Copy shader that drawFrame uses to put one precomputed view on the surface
            // unchanged.
            this.blitProgram = buildProgram("#version 300 es\nprecision mediump float;uniform sampler2D uSource;\nin vec2 vTextureCoord;out vec4 outputColor;\nvoid main(){outputColor=texture(uSource,vTextureCoord);}\n");
            Bitmap bitmap2;
            boolean scaledCopy;
            int[] maxTextureSize = new int[1];
            // Reads the GPU's maximum texture size into textureLimit.
            GLES20.glGetIntegerv(3379, maxTextureSize, 0);
            int textureLimit = maxTextureSize[0];
            // Both the frame size and the depth-map size become texture dimensions, so each must
            // fit the limit.
            if (this.size.width > textureLimit || this.size.height > textureLimit || encoderSession.width > textureLimit || encoderSession.height > textureLimit) {
                throw new IOException("M3D dimensions exceed the GPU texture limit");
            }
            int sourceWidth = bitmap.getWidth();
            int sourceHeight = bitmap.getHeight();
            // The IllegalArgumentException thrown here reaches callers as an IOException through
            // the catch at the end of the constructor.
            if (sourceWidth <= 0 || sourceHeight <= 0) {
                throw new IllegalArgumentException("M3D source upload geometry is invalid");
            }
            // A still already at the frame size is uploaded as is; otherwise a filtered copy at
            // the frame size is made.
            if (sourceWidth == frameSize.width && sourceHeight == frameSize.height) {
                bitmap2 = bitmap;
                scaledCopy = false;
            } else {
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, frameSize.width, frameSize.height, true);
                // createScaledBitmap may return the same instance. scaledCopy is therefore true
                // only for a new bitmap, and the caller's bitmap is never recycled here.
                scaledCopy = scaledBitmap != bitmap;
                if (scaledBitmap == null) {
                    throw new IOException("Unable to scale the M3D still to delivery geometry");
                }
                bitmap2 = scaledBitmap;
            }
            if (bitmap2.getWidth() > textureLimit || bitmap2.getHeight() > textureLimit) {
                // This throw sits outside the try whose finally recycles the copy, so the copy is
                // recycled here first.
                if (scaledCopy) {
                    bitmap2.recycle();
                }
                throw new IOException("M3D source image exceeds the GPU texture limit");
            }
            try {
                // Hardware bitmaps cannot be uploaded with texImage2D, so a software copy is used
                Bitmap uploadBitmap;
                boolean softwareCopy;
                // Bitmap.Config.HARDWARE exists only from API 26, hence the version check before
                // the comparison.
                if (Build.VERSION.SDK_INT >= 26 && bitmap2.getConfig() == Bitmap.Config.HARDWARE) {
                    uploadBitmap = bitmap2.copy(Bitmap.Config.ARGB_8888, false);
                    if (uploadBitmap == null) {
                        throw new IOException("Unable to materialize M3D source bitmap");
                    }
                    softwareCopy = true;
                } else {
                    uploadBitmap = bitmap2;
                    softwareCopy = false;
                }
                int[] texture = new int[1];
                GLES20.glGenTextures(1, texture, 0);
                int colorTextureId = texture[0];
                if (colorTextureId == 0) {
                    throw new IOException("M3D GPU texture allocation failed");
                }
                GLES20.glBindTexture(3553, colorTextureId);
                setTextureParams();
                GLUtils.texImage2D(3553, 0, uploadBitmap, 0);
                // GL keeps its own copy of the pixels after the upload, so the temporary software
                // copy can be freed at once.
                if (softwareCopy) {
                    uploadBitmap.recycle();
                }
                this.colorTexture = colorTextureId;
            } finally {
                // Runs whether the upload succeeded or threw, so a scaled copy never outlives the
                // constructor.
                if (scaledCopy) {
                    bitmap2.recycle();
                }
            }
            this.depthTexture = uploadDepthTexture(encoderSession);
            int[] buffers = new int[1];
            GLES20.glGenFramebuffers(1, buffers, 0);
            this.framebuffer = buffers[0];
            // Each view's storage is allocated at the frame size with no initial pixels; the null
            // buffer only reserves memory.
            GLES20.glGenTextures(3, this.offsetTextures, 0);
            for (int texture : this.offsetTextures) {
                GLES20.glBindTexture(3553, texture);
                setTextureParams();
                GLES20.glTexImage2D(3553, 0, 6408, this.size.width, this.size.height, 0, 6408, 5121, (Buffer) null);
            }
            // All shifted views are rendered once here, so drawFrame never runs the shift shader.
            renderOffsetPasses(encoderSession);
            checkGlError("prepare M3D offset sources");
        } catch (IOException | RuntimeException e) {
            // Ids not yet assigned still read 0 inside close and are skipped there, as are EGL
            // handles still set to their "no" values. RuntimeExceptions are wrapped so callers
            // only ever see IOException.
            close();
            if (e instanceof IOException) {
                throw ((IOException) e);
            }
            throw new IOException("Unable to initialize M3D GPU renderer", e);
        }
    }

    @Override
    public final void close() {
        // The released flag makes close idempotent, including after the constructor's failure path
        // has already called it.
        if (!this.released) {
            this.released = true;
            if (!(this.eglDisplay == EGL14.EGL_NO_DISPLAY || this.eglContext == EGL14.EGL_NO_CONTEXT || this.eglSurface == EGL14.EGL_NO_SURFACE)) {
                // Makes this context current again so the deletes below act on its objects. This
                // is skipped when any handle is missing, as happens when initEgl failed partway.
                EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
            }
            if (this.framebuffer != 0) {
                GLES20.glDeleteFramebuffers(1, new int[]{this.framebuffer}, 0);
            }
            if (this.colorTexture != 0) {
                GLES20.glDeleteTextures(1, new int[]{this.colorTexture}, 0);
            }
            if (this.depthTexture != 0) {
                GLES20.glDeleteTextures(1, new int[]{this.depthTexture}, 0);
            }
            // Deleted without a zero check, because GL ignores id 0, so entries that were never
            // generated are harmless.
            GLES20.glDeleteTextures(this.offsetTextures.length, this.offsetTextures, 0);
            if (this.offsetProgram != 0) {
                GLES20.glDeleteProgram(this.offsetProgram);
            }
            if (this.blitProgram != 0) {
                GLES20.glDeleteProgram(this.blitProgram);
            }
            if (this.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                // The context is unbound before the surface and context are destroyed; then the
                // thread's EGL state is released and the display terminated.
                EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (this.eglSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(this.eglDisplay, this.eglSurface);
                }
                if (this.eglContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(this.eglDisplay, this.eglContext);
                }
                EGL14.eglReleaseThread();
                EGL14.eglTerminate(this.eglDisplay);
            }
            // Resetting the handles matches the released flag, so nothing refers to destroyed EGL
            // objects.
            this.eglSurface = EGL14.EGL_NO_SURFACE;
            this.eglContext = EGL14.EGL_NO_CONTEXT;
            this.eglDisplay = EGL14.EGL_NO_DISPLAY;
        }
    }

    /**
     * Copies precomputed view i (0 to 2) to the encoder surface and submits it with presentation
     * time j in microseconds. It draws to framebuffer 0, the window surface from initEgl, which
     * renderOffsetPasses left bound. Each call submits exactly one frame.
     */
    public final void drawFrame(int i, long j) throws IOException {
        // An out-of-range index or use after close is reported as an IOException rather than
        // surfacing as an array or GL error.
        if (this.released || i < 0 || i >= this.offsetTextures.length) {
            throw new IOException("M3D GPU source frame is invalid");
        }
        GLES20.glBindFramebuffer(36160, 0);
        GLES20.glViewport(0, 0, this.size.width, this.size.height);
        GLES20.glUseProgram(this.blitProgram);
        bindVertexAttributes();
        // The source texture goes on unit 0, matching the value given to the uSource sampler on
        // the next lines.
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, this.offsetTextures[i]);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.blitProgram, "uSource"), 0);
        GLES20.glDrawArrays(5, 0, 4);
        checkGlError("draw M3D video frame");
        // Presentation time is given in microseconds and passed in nanoseconds
        EGLExt.eglPresentationTimeANDROID(this.eglDisplay, this.eglSurface, j * 1000);
        // A failed swap means the frame never reached the surface, so it is raised to the caller.
        if (!EGL14.eglSwapBuffers(this.eglDisplay, this.eglSurface)) {
            throw new IOException("M3D could not submit a GPU frame");
        }
    }

    /**
     * Sets up EGL on the default display: a config, a context and a window surface on the given
     * Surface, all made current on the calling thread. Each handle is stored as soon as it is
     * obtained, so close can destroy it if a later step fails.
     */
    public final void initEgl(Surface surface) throws IOException {
        this.eglDisplay = EGL14.eglGetDisplay(0);
        if (this.eglDisplay == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(this.eglDisplay, new int[2], 0, new int[2], 0)) {
            throw new IOException("M3D could not initialize EGL");
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] configCount = new int[1];
        // Asks for a single config. A failed call or any count other than one is an error, so
        // configs[0] is valid afterwards.
        if (!EGL14.eglChooseConfig(
                this.eglDisplay,
                new int[]{12324, 8, 12323, 8, 12322, 8, 12321, 8,
                        12352, 64, 12339, 4, 12610, 1, 12344},
                0,
                configs,
                0,
                1,
                configCount,
                0
        ) || configCount[0] != 1) {
            throw new IOException("M3D could not choose an ES3 recordable EGL config");
        }
        this.eglContext = EGL14.eglCreateContext(
                this.eglDisplay,
                configs[0],
                EGL14.EGL_NO_CONTEXT,
                new int[]{12440, 3, 12344},
                0
        );
        this.eglSurface = EGL14.eglCreateWindowSurface(
                this.eglDisplay,
                configs[0],
                surface,
                new int[]{12344},
                0
        );
        // Creation failures are checked together after both calls. A context created before a
        // failed surface is left for close to destroy.
        if (this.eglContext == EGL14.EGL_NO_CONTEXT || this.eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new IOException("M3D could not bind its encoder EGL surface");
        } else if (!EGL14.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
            throw new IOException("M3D could not bind its encoder EGL surface");
        }
    }

    /**
     * Creates a single-channel float texture from encoderSession.depths, read as width × height
     * values, so depths must hold at least width × height floats. Nearest filtering replaces the
     * setting from setTextureParams. The id is returned for the caller to own, and a zero id from
     * glGenTextures fails with an IOException.
     */
    public static int uploadDepthTexture(EncoderSession encoderSession) throws IOException {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        if (texture[0] != 0) {
            GLES20.glBindTexture(3553, texture[0]);
            setTextureParams();
            // Single-channel float textures are only filterable with nearest sampling on plain ES 3.0.
            GLES20.glTexParameteri(3553, 10241, 9728);
            GLES20.glTexParameteri(3553, 10240, 9728);
            float[] depths = encoderSession.depths;
            FloatBuffer depthBuffer = ByteBuffer.allocateDirect(depths.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) depthBuffer.put(depths)).position(0);
            GLES20.glTexImage2D(3553, 0, 33326, encoderSession.width, encoderSession.height, 0, 6403, 5126, depthBuffer);
            checkGlError("upload M3D depth texture");
            return texture[0];
        }
        throw new IOException("M3D GPU texture allocation failed");
    }

    /**
     * Points attribute locations 0 and 1, which the shared vertex shader declares for position and
     * texture coordinate, at the client buffers. Positions are rewound first because GL reads from
     * each buffer's current position.
     */
    public final void bindVertexAttributes() {
        ((Buffer) this.vertexBuffer).position(0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, 5126, false, 0, this.vertexBuffer);
        ((Buffer) this.texCoordBuffer).position(0);
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, 5126, false, 0, this.texCoordBuffer);
    }

    /**
     * Renders one shifted view per offset texture, in index order, into the offscreen framebuffer.
     * It samples the colour texture on unit 0 and the depth texture on unit 1.
     * CameraMediaUtils.factors supplies uOffsetX for each index, so it must have at least as many
     * entries as offsetTextures (three).
     */
    public final void renderOffsetPasses(EncoderSession depth) throws IOException {
        GLES20.glBindFramebuffer(36160, this.framebuffer);
        int width = this.size.width;
        int height = this.size.height;
        GLES20.glViewport(0, 0, width, height);
        GLES20.glUseProgram(this.offsetProgram);
        bindVertexAttributes();
        GLES20.glActiveTexture(33984);
        GLES20.glBindTexture(3553, this.colorTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.offsetProgram, "uColor"), 0);
        GLES20.glActiveTexture(33985);
        GLES20.glBindTexture(3553, this.depthTexture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(this.offsetProgram, "uDepth"), 1);
        // The check comes before the divisions below, so a zero height can never produce an
        // infinite or NaN aspect.
        if (depth.width <= 0 || depth.height <= 0 || width <= 0 || height <= 0) {
            throw new IllegalArgumentException("Aspect-fill dimensions must be positive");
        }
        // Scales depth lookups so the depth map fills the frame while keeping its aspect ratio
        double depthAspect = (double) depth.width / depth.height;
        double frameAspect = (double) width / height;
        float[] depthScale;
        // Worked example: a 4:3 depth map (1.333) on a 16:9 frame (1.778) takes the else branch
        // and gives (1, 0.75). Depth rows are then sampled only from 0.125 to 0.875, cropping the
        // map's top and bottom. A wider depth map instead narrows the x range.
        if (depthAspect > frameAspect) {
            depthScale = new float[]{(float) (frameAspect / depthAspect), 1.0f};
        } else {
            depthScale = new float[]{1.0f, (float) (depthAspect / frameAspect)};
        }
        GLES20.glUniform2f(GLES20.glGetUniformLocation(this.offsetProgram, "uDepthScale"), depthScale[0], depthScale[1]);
        int offsetUniform = GLES20.glGetUniformLocation(this.offsetProgram, "uOffsetX");
        for (int index = 0; index < this.offsetTextures.length; index++) {
            // Each pass reattaches the framebuffer's colour target to the next texture and checks
            // completeness before drawing into it.
            GLES20.glFramebufferTexture2D(36160, 36064, 3553, this.offsetTextures[index], 0);
            if (GLES20.glCheckFramebufferStatus(36160) != 36053) {
                throw new IOException("M3D offset framebuffer is incomplete");
            }
            GLES20.glUniform1f(offsetUniform, CameraMediaUtils.factors[index]);
            GLES20.glDrawArrays(5, 0, 4);
        }
        // Unbinding returns drawing to the window surface for drawFrame.
        GLES20.glBindFramebuffer(36160, 0);
    }

    /**
     * Links a program from the shared pass-through vertex shader and the given fragment shader.
     * The shaders are deleted in the finally once attached; GL only marks attached shaders for
     * deletion, so the linked program keeps working. A link failure raises an IOException carrying
     * the program's info log.
     */
    public static int buildProgram(String fragmentSource) throws IOException {
        int vertexShader = compileShader(
                GLES20.GL_VERTEX_SHADER,
                "#version 300 es\nlayout(location=0) in vec2 aPosition;\nlayout(location=1) in vec2 aTextureCoord;\nout vec2 vTextureCoord;\nvoid main(){gl_Position=vec4(aPosition,0.0,1.0);vTextureCoord=aTextureCoord;}\n"
        );
        int fragmentShaderId = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        try {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShaderId);
            GLES20.glLinkProgram(program);
            int[] link = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, link, 0);
            if (link[0] == 0) {
                throw new IOException("M3D shader link failed: " + GLES20.glGetProgramInfoLog(program));
            }
        } finally {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShaderId);
        }

        return program;
    }

    /**
     * Compiles one shader and returns its id. On failure the shader is deleted and its info log
     * becomes part of the IOException message.
     */
    public static int compileShader(int type, String source) throws IOException {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IOException(ConstantLookups.concatStrings("M3D shader compile failed: ", log));
        }
        return shader;
    }

    /**
     * Sets filtering and edge-wrap parameters on the currently bound texture, so callers must bind
     * first. uploadDepthTexture overrides the two filter settings afterwards.
     */
    public static void setTextureParams() {
        GLES20.glTexParameteri(3553, 10241, 9729);
        GLES20.glTexParameteri(3553, 10240, 9729);
        GLES20.glTexParameteri(3553, 10242, 33071);
        GLES20.glTexParameteri(3553, 10243, 33071);
    }

    /**
     * Reads a single pending GL error and throws with the operation name and the code in hex. Any
     * further queued errors are left for the next check.
     */
    public static void checkGlError(String operation) throws IOException {
        int error;
        if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new IOException(ShapeFactory.withHexCode(error, ConstantLookups.concatStrings(operation, " failed with GL error 0x")));
        }
    }
}
