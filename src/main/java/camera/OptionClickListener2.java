package camera;

import android.view.View;

import com.mm.camera.editor.PosterTextPanel;

/** A colour swatch of the poster text panel: kind 5 sets the text colour, then commits it. */
public final class OptionClickListener2 implements View.OnClickListener {
    public final PosterTextPanel panel;
    public final int value;
    public final int kind;

    public OptionClickListener2(PosterTextPanel panel, int value, int kind) {
        this.panel = panel;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        if (kind != 5) throw new IllegalStateException("Unknown poster text option " + kind);
        panel.posterText.color = value;
        panel.refreshSelections();
        panel.commitChanges();
    }
}
