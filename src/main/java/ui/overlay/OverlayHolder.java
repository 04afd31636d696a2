/*
 * Attaches a mode-0 IconView to a host ViewGroup and keeps the state it shares with that view: the
 * ReferenceCounter layers, the cached background color, and two inset values that start as
 * Insets.NONE. The constructor wires an insets listener and a LayerCallback to the view, then
 * inserts it into the host.
 */
package ui.overlay;


import app.input.CallbackDispatcher;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class OverlayHolder {
    public final IconView view;
    public final ArrayList layers = new ArrayList();
    public Insets previousBounds;
    public Insets currentBounds;
    public int backgroundColor;

    public OverlayHolder(ViewGroup hostView) {
        this.currentBounds = Insets.NONE;
        this.previousBounds = this.currentBounds;
        Drawable background = hostView.getBackground();
        this.backgroundColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : 0;
        this.view = new IconView(this, hostView.getContext(), hostView, 0);
        this.view.setWillNotDraw(true);
        CallbackDispatcher firstEffect = new CallbackDispatcher(3, this);
        ViewCompat.setOnApplyWindowInsetsListener(this.view, firstEffect);
        LayerCallback paintableEffect = new LayerCallback(this);
        ViewCompat.setWindowInsetsAnimationCallback(this.view, paintableEffect);
        // Index 0 puts the view before the host's existing children in drawing order.
        hostView.addView(this.view, 0);
    }
}
