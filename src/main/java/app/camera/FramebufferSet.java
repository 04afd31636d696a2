package app.camera;

import android.opengl.GLES20;

/**
 * GL textures owned together; close deletes them once, on the thread whose context made them.
 */
public final class FramebufferSet implements AutoCloseable {
    public final int[] textures;
    public boolean closed;

    public FramebufferSet(int[] textures) {
        this.textures = textures;
    }

    @Override
    public final void close() {
        if (closed) {
            return;
        }
        closed = true;
        GLES20.glDeleteTextures(textures.length, textures, 0);
    }
}
