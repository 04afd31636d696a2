/*
 * Holds mutable per-session counters, sizes and flags, with reset returning most of them to their
 * starting values.
 */
package app.camera;

import java.util.IdentityHashMap;

public final class SessionState {
        public int state;
        public final IdentityHashMap seen = new IdentityHashMap();
        public boolean flag;
        public int count;
        public int width;
        public long time;
        public boolean ready;
        public int height;
        public boolean cancelled;
        public FramebufferSet target;
        public int index;
        public int multiplier;

        public final void reset(int seed) {
            // The seed is mixed with a constant and never left at zero: a seed of 0x16a0c4d3 gives
            // 0, which becomes 1. reset does not touch target, multiplier or state's other fields.
            state = seed ^ 0x16a0c4d3;
            if (state == 0) {
                state = 1;
            }
            time = 0L;
            count = 0;
            flag = false;
            index = 0;
            seen.clear();
            ready = false;
            this.cancelled = false;
            width = 0;
            height = 0;
        }
    }
