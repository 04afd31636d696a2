package app.camera;

import android.content.Context;
import android.widget.TextView;

import app.input.ClickActionListener;

/** The title row of a CollapsibleSection; a tap expands or folds the section (kind 10). */
public final class SectionHeader extends TextView {
    public final CollapsibleSection section;

    public SectionHeader(Context context, CharSequence title, CollapsibleSection section) {
        super(context);
        this.section = section;
        setText(title);
        setOnClickListener(new ClickActionListener(10, this));
    }
}
