/*
 * Builds a collage layout template from its constructor argument. The id and count keys supply
 * layoutId and count. Each element under slots yields a NormalizedRect made from its values at
 * positions 0 to 3, kept in the same order. toLayoutConfig converts the template into a
 * TemplateInfo, passing count twice and fixed values for everything else.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Iterator;

public final class LayoutTemplate {
    public final String layoutId;
    public final int count;
    public final ArrayList slots;

    public LayoutTemplate(I1.t_2 json) {
        this.layoutId = json.q("id").k();
        this.count = json.q("count").f();
        this.slots = new ArrayList();
        Iterator iterator = json
                .r("slots").a
                .iterator();
        while (iterator.hasNext()) {
            I1.p_2 coordinates = ((I1.q_2) iterator.next()).g();
            this.slots.add(
                    new NormalizedRect(
                            coordinates.p(0).d(),
                            coordinates.p(1).d(),
                            coordinates.p(2).d(),
                            coordinates.p(3).d()));
        }
    }

    public final TemplateInfo toLayoutConfig() {
        return new TemplateInfo(
                this.layoutId, "", "minimal", "smartGrid", this.count, this.count, 0);
    }
}
