/*
 * Holds a status code and an ordered list of sections, built either as a validated panel or as a
 * plain lookup result. The validating constructor requires a well-formed id and a nonzero title,
 * which becomes the status. It rejects empty panels and duplicate section titles or control names.
 * The other constructors give status 0 with the supplied list, or status 1 with one null section,
 * which fetchTypeface maps to -2. Static factories build MoreControl instances with the third
 * argument fixed per factory.
 */
package app.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import app.editor.ControlSection;
import app.editor.MoreControl;
import app.editor.MoreOption;
import support.Messages;

public final class PanelConfig {
    public final int status;
    public final List<ControlSection> sections;

    public static MoreControl createItem(String str, int i, int i2, boolean z, boolean z2, boolean z3,
                                          MoreOption... moreOptionArr) {
        return new MoreControl(str, i, 1, i2, 0.0d, 0.0d, 0.0d, null, null, null, null, null, z, z2, z3, moreOptionArr);
    }

    public PanelConfig(ArrayList sectionList) {
        this.status = 0;
        this.sections = sectionList;
    }

    public static MoreControl createSwitch(String str, int i, int i2, boolean z, boolean z2) {
        return new MoreControl(str, i, 5,  1, 0.0d, 0.0d, 0.0d, null, null, i2, null, null, z, z2, false, new MoreOption[0]);
    }

    public static MoreControl createRange(double d, double d2, double d3, double d4, int i, String str, boolean z, boolean z2) {
        return new MoreControl(str, i, 3,  1, d, d2, d3, d4, null, null, null, null, z, z2, false, new MoreOption[0]);
    }

    public PanelConfig(String listName, int contract, ControlSection... controlSections) {
        requireValidId(listName, "panel");
        requireTitle(contract, "panel title");
        this.status = contract;
        // The view is backed by the varargs array, so later writes to that array show through.
        this.sections = Collections.unmodifiableList(Arrays.asList(controlSections));
        if  (this.sections.isEmpty()) {
            throw new IllegalArgumentException("More panel is empty");
         } else {
            LinkedHashMap controlMap = new LinkedHashMap();
            LinkedHashMap sectionSet = new LinkedHashMap();
            Iterator iterator = this.sections.iterator();
            while (iterator.hasNext()) {
                ControlSection controlSection = (ControlSection) iterator.next();
                // put returns null only for a title not yet seen, so a second section with the
                // same titleRes throws before its controls are checked.
                if (sectionSet.put(controlSection.titleRes, Boolean.TRUE) == null) {
                    Iterator iterator2 = controlSection.controls.iterator();
                    while (iterator2.hasNext()) {
                        MoreControl moreControl = (MoreControl) iterator2.next();
                        // Control names must be unique across the whole panel, not just within one
                        // section.
                        if (controlMap.put(moreControl.name, moreControl) != null) {
                            throw new IllegalArgumentException("Duplicate More parameter " + moreControl.name);
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Duplicate More section " + controlSection.titleRes);
                }
            }
            Collections.unmodifiableMap(controlMap);
        }
    }

    public PanelConfig() {
        this.status = 1;
        this.sections = Collections.singletonList(null);
    }

    public static void requireValidId(String str, String str2) {
        // Rejects null, blank and padded ids; " menu" fails because it differs from its trimmed
        // form.
        if (str == null || str.trim().isEmpty() || !str.equals(str.trim())) {
            throw new IllegalArgumentException(Messages.format("Invalid More ", str2, " identifier"));
        }
    }

    public static void requireTitle(int i, String str) {
        // A title of 0 counts as missing, giving the message "panel title is missing".
        if (i == 0) {
            throw new IllegalArgumentException(str.concat(" is missing"));
        }
    }

    public static MoreControl createLink(String str, int i, int i2, String str2, String str3, boolean z, boolean z2,
                                     MoreOption... moreOptionArr) {
        return new MoreControl(str, i, 2,  i2, 0.0d, 0.0d, 0.0d, null, null, null, str2, str3, z, z2, false, moreOptionArr);
    }
}
