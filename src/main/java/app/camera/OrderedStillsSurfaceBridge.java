/*
 * The constructor sets up EGL 1.4: it takes the default display, picks an RGBA8888 ES 2.0 config
 * flagged recordable, and creates a context and a window surface over the given encoder Surface.
 * It makes them current on the calling thread, then links the textured-quad program and creates
 * one texture. Any failure during setup runs close() before rethrowing, so a half-built bridge
 * frees what it already made. Drawing state sits in public fields for the caller; textureWidth and
 * textureHeight are not set here. close() issues GL deletes before unbinding, so it belongs on the
 * thread where the context is current.
 */
package app.camera;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The EGL window surface over an H.264 encoder's input surface, with one RGBA texture and a
 * full-screen quad program. StillsVideoWriter uploads each frame into the texture, draws the quad
 * at the encoder size, stamps the presentation time and swaps.
 */
public final class OrderedStillsSurfaceBridge {
    /**
     * Passes the clip-space position straight through and forwards the texture coordinate, with no
     * transform matrix.
     */
    public static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\nattribute vec2 aTextureCoord;\nvarying vec2 vTextureCoord;\n"
            + "void main(){gl_Position=vec4(aPosition,0.0,1.0);vTextureCoord=aTextureCoord;}\n";
    // Texture rows are uploaded top row first, so v is flipped against the quad's y.
    public static final String FRAGMENT_SHADER =
            "precision mediump float;\nvarying vec2 vTextureCoord;\nuniform sampler2D uTexture;\n"
            + "void main(){gl_FragColor=texture2D(uTexture,vTextureCoord);}\n";

    public final int width;
    public final int height;
    /**
     * These start as the EGL "no object" sentinels, so close() can tell which objects exist even
     * after the constructor fails partway.
     */
    public EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    public EGLContext context = EGL14.EGL_NO_CONTEXT;
    public EGLSurface surface = EGL14.EGL_NO_SURFACE;
    public int program;
    public int textureId;
    public int textureWidth;
    public int textureHeight;
    public int positionLocation;
    public int texCoordLocation;
    public int textureLocation;
    /**
     * The four corners are ordered bottom-left, bottom-right, top-left, top-right, the order a
     * four-vertex triangle strip needs to cover the full clip square.
     */
    public final FloatBuffer positionBuffer = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f);
    /**
     * In the matching texture coordinates, the bottom corners take v=1 and the top corners v=0, so
     * the first uploaded row lands at the top of the frame.
     */
    public final FloatBuffer textureBuffer = floats(0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f);
    public boolean closed;

    public OrderedStillsSurfaceBridge(Surface encoderSurface, int width, int height) throws IOException {
        this.width = width;
        this.height = height;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // The EGL version numbers that eglInitialize writes go into throwaway arrays; only its
            // success matters.
            if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, new int[2], 0, new int[2], 0)) {
                throw new IOException("Ordered stills could not initialize EGL");
            }
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for exactly one config, and a failure or zero matches throws.
            // EGL_RECORDABLE_ANDROID is what lets the surface feed a MediaCodec encoder.
            if (!EGL14.eglChooseConfig(display, new int[]{
                    EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGLExt.EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE}, 0, configs, 0, 1, count, 0)
                    || count[0] != 1) {
                throw new IOException("Ordered stills could not choose a recordable EGL config");
            }
            // Client version 2 matches the ES2 renderable bit requested in the config.
            context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            surface = EGL14.eglCreateWindowSurface(display, configs[0], encoderSurface,
                    new int[]{EGL14.EGL_NONE}, 0);
            // A failed create returns the sentinel rather than throwing, so both results are
            // checked here along with the bind.
            if (context == EGL14.EGL_NO_CONTEXT || surface == EGL14.EGL_NO_SURFACE
                    || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
                throw new IOException("Ordered stills could not bind its encoder EGL surface");
            }
            // The shaders are compiled by DepthGpuRenderer and handed over; linkProgram deletes
            // them whether or not the link succeeds.
            program = linkProgram(
                    DepthGpuRenderer.compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER),
                    DepthGpuRenderer.compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            positionLocation = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordLocation = GLES20.glGetAttribLocation(program, "aTextureCoord");
            textureLocation = GLES20.glGetUniformLocation(program, "uTexture");
            int[] textures = new int[1];
            GLES20.glGenTextures(1, textures, 0);
            textureId = textures[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // The texture parameters come from DepthGpuRenderer and apply to the texture bound
            // just above.
            DepthGpuRenderer.setTextureParams();
            // Reports any GL error still pending from the setup calls above as an IOException.
            checkGlError("prepare ordered-stills encoder texture");
        } catch (IOException | RuntimeException error) {
            close();
            throw error;
        }
    }

    /** Links the two shaders; they are freed with the program. */
    public static int linkProgram(int vertexShader, int fragmentShader) throws IOException {
        // On a link failure the program is deleted before throwing. The finally deletes both
        // shaders in every case, which for attached shaders only marks them until the program
        // goes.
        int linked = GLES20.glCreateProgram();
        try {
            GLES20.glAttachShader(linked, vertexShader);
            GLES20.glAttachShader(linked, fragmentShader);
            GLES20.glLinkProgram(linked);
            int[] status = new int[1];
            GLES20.glGetProgramiv(linked, GLES20.GL_LINK_STATUS, status, 0);
            if (status[0] == 0) {
                String log = GLES20.glGetProgramInfoLog(linked);
                GLES20.glDeleteProgram(linked);
                throw new IOException("Ordered-stills shader link failed: " + log);
            }
        } finally {
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
        }
        return linked;
    }

    public static FloatBuffer floats(float... values) {
        // Uses four bytes per float in native byte order, and is rewound to position 0 so readers
        // start at the first value.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }

    public static void checkGlError(String operation) throws IOException {
        int error = GLES20.glGetError();
        // The error is shown in hex; for example, GL_INVALID_OPERATION appears as 0x502.
        if (error != GLES20.GL_NO_ERROR) {
            throw new IOException(operation + " failed with GL error 0x" + Integer.toHexString(error));
        }
    }

    /** Frees the GL objects and the EGL surface and context; repeated calls do nothing. */
    public void close() {
        if (closed) return;
        closed = true;
        // GL objects are deleted first, while the context may still be current, then everything is
        // unbound before the surface and context are destroyed.
        if (display != EGL14.EGL_NO_DISPLAY) {
            // A zero means the object was never created, since glGenTextures and glCreateProgram
            // never hand out 0.
            if (textureId != 0) GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            if (program != 0) GLES20.glDeleteProgram(program);
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            // Drops this thread's EGL binding state before the display is terminated.
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        // Reset to the sentinels so no field still refers to a destroyed object.
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
