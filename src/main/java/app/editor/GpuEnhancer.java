/*
 * Runs photo enhancements on the GPU without a window, using an offscreen EGL context on a 1x1
 * pbuffer. The constructor opens the context, links the enhancement shader and attaches one or two
 * RGBA textures of the enhancer's size to their own framebuffers, in that order, since every GL
 * call needs the context to be current. Any setup failure closes whatever was made and is reported
 * as IOException. uploadSourceTexture, findLocation and the framebuffer arrays are what drawing
 * uses. close deletes the GL objects and then the EGL context and display. The context is current
 * only on the thread that built the enhancer.
 */
package app.editor;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import java.io.IOException;

/**
 * An offscreen GL ES 2 context for ImageOps.applyEnhancement: one shader that runs an enhancement
 * kind (EnhancementActions.actionIndex) with its four parameters (EnhancementActions.shaderParams),
 * and passCount framebuffers that the passes write in turn.
 */
public final class GpuEnhancer implements AutoCloseable {
    /**
     * Positions are passed straight through as clip-space coordinates, so a full-screen quad from
     * -1 to 1 covers the whole target texture. Texture coordinates go to the fragment shader
     * unchanged.
     */
    static final String VERTEX_SHADER =
            "attribute vec2 aPosition;\n"
            + "attribute vec2 aTextureCoordinate;\n"
            + "varying vec2 vCoordinate;\n"
            + "void main() {\n"
            + "  vCoordinate = aTextureCoordinate;\n"
            + "  gl_Position = vec4(aPosition, 0.0, 1.0);\n"
            + "}\n";

    // 0 dehaze/clarity (contrast, saturation, blur radius, detail), 1 low light (gain, lift,
    // shadow range), 2 backlight (shadow lift, highlight scale), 3 HDR (shadow lift, highlight
    // scale, detail), 4 document cleanup (contrast, saturation, whitening), 5 colour correction
    // (saturation, contrast), 6 denoise (blend, edge threshold), 7 text sharpen (amount).
    static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTexture;\n"
            + "uniform vec2 uTexel;\n"
            + "uniform int uKind;\n"
            + "uniform vec4 uParameters;\n"
            + "varying vec2 vCoordinate;\n"
            + "float luma(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n"
            + "vec3 saturate3(vec3 c, float s) { float l = luma(c); return mix(vec3(l), c, s); }\n"
            + "vec3 around(float r) {\n"
            + "  vec2 d = uTexel * r;\n"
            + "  return (texture2D(uTexture, vCoordinate + vec2(d.x, 0.0)).rgb\n"
            + "      + texture2D(uTexture, vCoordinate - vec2(d.x, 0.0)).rgb\n"
            + "      + texture2D(uTexture, vCoordinate + vec2(0.0, d.y)).rgb\n"
            + "      + texture2D(uTexture, vCoordinate - vec2(0.0, d.y)).rgb) * 0.25;\n"
            + "}\n"
            + "void main() {\n"
            + "  vec4 source = texture2D(uTexture, vCoordinate);\n"
            + "  vec3 c = source.rgb;\n"
            + "  vec4 p = uParameters;\n"
            + "  float l = luma(c);\n"
            + "  if (uKind == 0) {\n"
            + "    c += (c - around(p.z)) * p.w;\n"
            + "    c = saturate3((c - 0.5) * p.x + 0.5, p.y);\n"
            + "  } else if (uKind == 1) {\n"
            + "    c = c * (1.0 + p.x * (1.0 - smoothstep(0.0, p.z, l))) + p.y;\n"
            + "  } else if (uKind == 2) {\n"
            + "    c = mix(c, sqrt(max(c, 0.0)), p.x * (1.0 - l));\n"
            + "    c = mix(c, c * p.y, smoothstep(0.6, 1.0, l));\n"
            + "  } else if (uKind == 3) {\n"
            + "    c = mix(c, sqrt(max(c, 0.0)), p.x * (1.0 - l));\n"
            + "    c = mix(c, c * p.y + (1.0 - p.y) * 0.6, smoothstep(0.5, 1.0, l));\n"
            + "    c += (c - around(2.0)) * p.z;\n"
            + "  } else if (uKind == 4) {\n"
            + "    c = saturate3((c - 0.5) * p.x + 0.5 + p.z, p.y);\n"
            + "  } else if (uKind == 5) {\n"
            + "    vec3 balanced = c * (vec3(l) / max(vec3(0.04), around(8.0)));\n"
            + "    c = saturate3((mix(c, balanced, 0.25) - 0.5) * p.y + 0.5, p.x);\n"
            + "  } else if (uKind == 6) {\n"
            + "    vec3 blurred = around(1.0);\n"
            + "    float edge = length(c - blurred);\n"
            + "    c = mix(c, blurred, (1.0 - smoothstep(0.0, p.y, edge)) * min(1.0, p.x * 20.0));\n"
            + "  } else if (uKind == 7) {\n"
            + "    c += (c - around(1.0)) * p.x;\n"
            + "  }\n"
            + "  gl_FragColor = vec4(clamp(c, 0.0, 1.0), source.a);\n"
            + "}\n";

    /**
     * Width and height are the size of every pass texture. The pbuffer is only 1x1 because drawing
     * goes into the framebuffers.
     */
    public final int width;
    public final int height;
    /** Two framebuffers suffice for any number of steps: each pass reads the one before. */
    public final int passCount;
    /**
     * passFramebuffers[i] draws into passTextures[i]. Both arrays have exactly passCount entries,
     * which close relies on.
     */
    public final int[] passFramebuffers;
    public final int[] passTextures;
    public final int program;
    /** The uploaded source texture; deleted on close. */
    public int scratchTexture;
    /**
     * These stay null until openContext sets them. close sets context and display back to null.
     */
    public EGLDisplay display;
    public EGLContext context;
    public EGLSurface surface;

    /**
     * stepCount is only clamped, never rejected. For example, 5 steps give 2 framebuffers and 0
     * steps give 1.
     */
    public GpuEnhancer(int width, int height, int stepCount) throws IOException {
        if (width <= 0 || height <= 0) {
            throw new IOException("Invalid enhancement size");
        }
        this.width = width;
        this.height = height;
        this.passCount = Math.max(1, Math.min(2, stepCount));
        this.passFramebuffers = new int[passCount];
        this.passTextures = new int[passCount];
        // Everything from here on creates GL or EGL objects, so any failure must go through close
        // to release what already exists.
        try {
            openContext();
            program = linkProgram();
            // This needs the context that openContext made current. Without it the generated names
            // would be invalid.
            GLES20.glGenFramebuffers(passCount, passFramebuffers, 0);
            GLES20.glGenTextures(passCount, passTextures, 0);
            for (int i = 0; i < passCount; i++) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, passTextures[i]);
                setTextureParameters();
                // Null pixel data allocates width x height RGBA storage without filling it. The
                // pass that draws into it supplies the content.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, passFramebuffers[i]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, passTextures[i], 0);
                // An incomplete framebuffer throws an IOException, which the catch below rethrows
                // unchanged after cleanup.
                if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                    throw new IOException("Enhancement framebuffer is incomplete");
                }
            }
            // This catches a GL error from any setup call above that was not checked on its own.
            checkGlError("enhancement setup");
        } catch (IOException | RuntimeException failure) {
            close();
            throw failure instanceof IOException ? (IOException) failure
                    : new IOException("GPU enhancement is unavailable", failure);
        }
    }

    void openContext() throws IOException {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // eglInitialize writes the major version to version[0] and the minor version to
        // version[1]. A missing display and a failed initialisation are reported the same way.
        if (display == null || display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IOException("No EGL display for enhancement");
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // This asks for an 8-bit RGBA config that supports ES 2 rendering and pbuffer surfaces.
        int[] attributes = {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_SURFACE_TYPE,
                EGL14.EGL_PBUFFER_BIT, EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_NONE};
        // At most one config is requested. A count of 0 means no config matched even though the
        // call returned true.
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new IOException("No EGL config for enhancement");
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        // The 1x1 pbuffer exists only so eglMakeCurrent has a surface to bind. None of the results
        // are read from it.
        surface = EGL14.eglCreatePbufferSurface(display, configs[0],
                new int[] {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        if (context == null || context == EGL14.EGL_NO_CONTEXT || surface == null || surface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new IOException("No EGL context for enhancement");
        }
    }

    static int linkProgram() throws IOException {
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int linked = GLES20.glCreateProgram();
        GLES20.glAttachShader(linked, vertex);
        GLES20.glAttachShader(linked, fragment);
        GLES20.glLinkProgram(linked);
        int[] status = new int[1];
        GLES20.glGetProgramiv(linked, GLES20.GL_LINK_STATUS, status, 0);
        // Deleting the shaders after linking is allowed, because attached shaders live on until
        // the program itself is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        // The info log must be read before the program is deleted, or it is lost.
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(linked);
            GLES20.glDeleteProgram(linked);
            throw new IOException("Enhancement shader did not link: " + log);
        }
        return linked;
    }

    static int compileShader(int type, String source) throws IOException {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Here too the log is read before deleting, so the exception carries the compiler's
        // message.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new IOException("Enhancement shader did not compile: " + log);
        }
        return shader;
    }

    /**
     * Linear filtering with no mipmaps and clamp-to-edge wrapping is what ES 2 needs for textures
     * whose sides are not powers of two. Clamping also makes the neighbour samples of around()
     * repeat border pixels instead of wrapping to the opposite edge.
     */
    static void setTextureParameters() {
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    /** Uploads the bitmap to a new texture and returns its name. */
    public static int uploadSourceTexture(Bitmap source) throws IOException {
        // The new texture is not tracked here. It is freed on close only if it is stored in
        // scratchTexture.
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        setTextureParameters();
        // GLUtils picks the texture format and type from the bitmap's own config.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, source, 0);
        checkGlError("enhancement upload");
        return texture[0];
    }

    public int findLocation(String name) {
        // The first letter decides the lookup, so "aPosition" is read as an attribute and "uTexel"
        // as a uniform. A negative location means the name is missing or was optimised out of the
        // shader.
        int location = name.startsWith("a") ? GLES20.glGetAttribLocation(program, name)
                : GLES20.glGetUniformLocation(program, name);
        if (location < 0) {
            throw new IllegalStateException("Enhancement shader has no " + name);
        }
        return location;
    }

    public static void checkGlError(String stage) throws IOException {
        // glGetError reports one pending error flag. It is shown in hex, so error 1282 reads as
        // 0x502.
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new IOException(stage + " failed with GL error 0x" + Integer.toHexString(error));
        }
    }

    @Override
    public void close() {
        // This path covers a constructor that failed before a context existed, where only the
        // display may be initialised. It also makes a second close return here, because context
        // and display are null after the first one.
        if (display == null || context == null || context == EGL14.EGL_NO_CONTEXT) {
            if (display != null && display != EGL14.EGL_NO_DISPLAY) {
                EGL14.eglTerminate(display);
                display = null;
            }
            return;
        }
        // A scratchTexture of 0 means nothing was uploaded into it.
        if (scratchTexture != 0) {
            GLES20.glDeleteTextures(1, new int[] {scratchTexture}, 0);
            scratchTexture = 0;
        }
        // GL ignores zero names, so deleting pass objects that were never generated is harmless.
        GLES20.glDeleteTextures(passCount, passTextures, 0);
        GLES20.glDeleteFramebuffers(passCount, passFramebuffers, 0);
        if (program != 0) {
            GLES20.glDeleteProgram(program);
        }
        // The context is released from this thread before the surface and context are destroyed,
        // so both are freed right away instead of waiting until they are no longer current.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (surface != null) {
            EGL14.eglDestroySurface(display, surface);
        }
        EGL14.eglDestroyContext(display, context);
        EGL14.eglTerminate(display);
        // Clearing these fields sends any later close into the early-return branch.
        context = null;
        display = null;
    }
}
