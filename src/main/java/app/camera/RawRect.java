/*
 * Holds an integer rectangle. In mode 1 the constructor throws IOException for a negative left or
 * top or for an empty or inverted extent; other modes store any values. translate always builds in
 * mode 1, so every shifted rectangle is revalidated.
 */
package app.camera;

import java.io.IOException;

/** Camera2 RAW rectangle; mode 1 validates the bounds on construction. */
public final class RawRect {
    public RawRect(int l, int t, int r, int b, int mode) throws IOException {
        if (mode == 1 && (l < 0 || t < 0 || r <= l || b <= t)) {
            throw new IOException("Camera2 RAW active array is invalid");
        }
        left = l; top = t; right = r; bottom = b;
    }

    /**
     * Joins the edges with colons, for example 0:0:4000:3000.
     */
    public String toKey() { return left + ":" + top + ":" + right + ":" + bottom; }

    /**
     * Shared edges count as inside, so a rectangle contains itself.
     */
    public boolean contains(RawRect r) {
        return r.left >= left && r.top >= top && r.right <= right && r.bottom <= bottom;
    }

    public void checkWithin(int width, int height) throws IOException {
        // Only the far edges are checked; a rectangle ending exactly at width or height passes.
        if (right > width || bottom > height) {
            throw new IOException("Camera2 RAW active array exceeds the RAW plane");
        }
    }

    /** Offsets the rectangle and validates the result; overflow is reported as IOException. */
    public RawRect translate(int x, int y) throws IOException {
        try {
            return new RawRect(Math.addExact(left, x), Math.addExact(top, y),
                    Math.addExact(right, x), Math.addExact(bottom, y), 1);
        } catch (ArithmeticException exception) {
            throw new IOException("Camera2 RAW rectangle translation overflow");
        }
    }

    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
}
