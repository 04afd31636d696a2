package imaging;

import app.input.BitmapRecord;

/** A bitmap's pixel identity taken at one moment: its record (digest, size, origin) and generation id. */
public final class CaptureResult2 {
    public final BitmapRecord record;
    public final int generationId;

    public CaptureResult2(BitmapRecord record, int generationId) {
        this.record = record;
        this.generationId = generationId;
    }
}
