/*
 * Immutable configuration for a story slide, holding its mode, plans, time range, label and items,
 * plus an optional event sink for slider changes.
 */
package app.camera;

import java.util.Collections;
import java.util.List;

public final class ProSlideConfig {
    public final InstantStoryPlan source;
    public final StoryMode type;
    public final long startTime;
    public final SlideStoryPlan options;
    public final EventSink slider;
    public final List items;
    public final long endTime;
    public final String label;

    public ProSlideConfig(final StoryMode type, final List items, final InstantStoryPlan source, final SlideStoryPlan options, final long startTime, final long endTime, final String label, final EventSink slider) {
        this.type = type;
        // unmodifiableList wraps rather than copies, so changes to the caller's list still show
        // through.
        this.items = Collections.unmodifiableList((List<?>) items);
        this.source = source;
        this.options = options;
        this.startTime = startTime;
        this.endTime = endTime;
        this.label = label;
        this.slider = slider;
    }

    public final void applySliderValue(final double n) {
        // Without a sink the call does nothing.
        if (this.slider != null) {
            final EventSink slider = this.slider;
            final StoryMode storyType = slider.session.storyType;
            final StoryMode storyMode = StoryMode.SLIDE_P;
            int n2;
            // The progress message resource depends on whether the sink's session is in SLIDE_P
            // mode; n is passed through unchanged.
            if (storyType == storyMode) {
                n2 = 2131690455;
            } else {
                n2 = 2131690443;
            }
            slider.session.reportProgress(n2, n);
        }
    }
}
