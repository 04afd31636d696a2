/*
 * Immutable copy of a width-by-height byte mask that records its peak value and whether a subject
 * is present.
 */
package app.editor;

public final class PersonMask {
    public final int width;
    public final int height;
    public final byte[] mask;
    public final boolean hasSubject;
    public final int maxValue;

    public PersonMask(byte[] maskData, int w, int h) {
        // multiplyExact throws on int overflow of w*h, rather than wrapping into a false length
        // match.
        if (w < 1 || h < 1 || maskData == null || maskData.length != Math.multiplyExact(w, h)) {
            throw new IllegalArgumentException("Person mask geometry is invalid");
        }
        this.width = w;
        this.height = h;
        this.mask = maskData.clone();
        int max = 0;
        int subjectCount = 0;
        for (byte b : maskData) {
            int value = b & 0xFF;
            max = Math.max(max, value);
            if (value >= 128) subjectCount++;
        }
        this.maxValue = max;
        double coverage = (double) subjectCount / maskData.length;
        // A subject needs bytes of at least 128 covering at least 0.25% of the mask. A 100x100
        // mask therefore needs 25 such bytes.
        this.hasSubject = max >= 128 && coverage >= 0.0025d;
    }
}
