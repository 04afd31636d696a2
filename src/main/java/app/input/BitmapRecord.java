package app.input;

import java.util.List;

/**
 * A small immutable record with two uses. As the two-in-one studio's UI state it holds the layout
 * mode (1 side by side, 2 stacked), the stage, a message and the picked items; the stages are
 * 1 nothing picked, 2 a pick that isn't two photos, 3 two photos (ready), 4 a video was picked,
 * 5 loading, 6 composing, 7 done, 8 failed or unsupported, 9 closing. As an image identity it
 * holds a name (or fingerprint), a width, a height and the origin. Callers read the fields under
 * several names; each alias holds the same value.
 */
public final class BitmapRecord {
    public final int mode;
    public final int status;
    public final int tag;
    public final int slot;
    public final int revision;
    public final int stage;
    public final int phase;
    public final int kind;
    public final int state;
    public final Object message;
    public final List items;
    public final List mediaTypes;

    public final Object name;
    public final int width;
    public final int height;
    public final Object origin;

    public BitmapRecord(int mode, int stage, Object message, List items) {
        this.mode = mode;
        this.status = mode;
        this.tag = mode;
        this.slot = mode;
        this.revision = mode;
        this.stage = stage;
        this.phase = stage;
        this.kind = stage;
        this.state = stage;
        this.message = message;
        this.items = items;
        this.mediaTypes = items;
        this.name = null;
        this.width = 0;
        this.height = 0;
        this.origin = null;
    }

    public BitmapRecord(Object name, int width, int height, Object origin) {
        this.mode = 0;
        this.status = 0;
        this.tag = 0;
        this.slot = 0;
        this.revision = 0;
        this.stage = 0;
        this.phase = 0;
        this.kind = 0;
        this.state = 0;
        this.message = null;
        this.items = null;
        this.mediaTypes = null;
        this.name = name;
        this.width = width;
        this.height = height;
        this.origin = origin;
    }

    /** Loading or composing: no new pick or layout change is taken. */
    public boolean isBusy() {
        return stage == 5 || stage == 6;
    }

    public boolean isLocked() {
        return isBusy();
    }

    /** Exactly two photos are picked, so the composition can start. */
    public boolean isComplete() {
        return stage == 3;
    }

    public boolean isReady() {
        return isComplete();
    }

    /** One line naming an image identity for a stage receipt: its digest and pixel size. */
    public String describe() {
        return name + ":" + width + "x" + height;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof BitmapRecord)) return false;
        BitmapRecord that = (BitmapRecord) other;
        return mode == that.mode && stage == that.stage && width == that.width && height == that.height
                && java.util.Objects.equals(message, that.message) && java.util.Objects.equals(items, that.items)
                && java.util.Objects.equals(name, that.name) && java.util.Objects.equals(origin, that.origin);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(mode, stage, message, items, name, width, height, origin);
    }
}
