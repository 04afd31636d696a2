package app.camera.device;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

/**
 * Stand-in for the phone's GPU limits (host runs only; registered in robolectric.properties):
 * Robolectric's GLES20 answers no glGetIntegerv query, so the offscreen photo renderer would see a
 * texture limit of 0. This GPU reports 4096 pixels as its largest texture and renderbuffer, a
 * common value on phones; other queries are left unanswered as before.
 */
@Implements(GLES20.class)
public class InputGpuShadow extends ShadowGLES20 {
    public static final int MAX_SIZE = 4096;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES20.GL_MAX_TEXTURE_SIZE || pname == GLES20.GL_MAX_RENDERBUFFER_SIZE) {
            params[offset] = MAX_SIZE;
        }
    }
}
