/*
 * Constraint helper that can push its own visibility and elevation onto the views it references in
 * a ConstraintLayout. readAttributes records which of the two the XML set, and onAttachedToWindow
 * applies them to each referenced view. Each pre-layout pass, and each setVisibility or
 * setElevation call while the parent is a ConstraintLayout, goes to updateLayoutState on that
 * parent. Subclasses supply applyToLayout.
 */
package constraint;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import androidx.constraintlayout.core.widgets.VirtualLayout;
import androidx.constraintlayout.widget.ConstraintLayout;

public abstract class VisibilityElevationHelper extends ConstraintHelperBase {

	/**
	 * Final so every subclass keeps the same pre-layout refresh through updateLayoutState.
	 */
	@Override
	public final void updatePreLayout(ConstraintLayout container) {
		updateLayoutState(container);
	}

	@Override
	public void readAttributes(AttributeSet attrs) {
		super.readAttributes(attrs);
		// With no XML attributes both flags stay false, so onAttachedToWindow later changes
		// nothing on the referenced views.
		if(attrs == null) return;
		TypedArray typedarray = getContext().obtainStyledAttributes(attrs, ConstraintAttrs.helperAttrs);
		int count = typedarray.getIndexCount();
		for(int i = 0; i < count; i++) {
			int attr = typedarray.getIndex(i);
			// 6 = android:visibility, 22 = android:elevation in helperAttrs
			if(attr == 6)
				applyVisibility = true;
			else
				if(attr == 22)
					applyElevation = true;
		}
		typedarray.recycle();
	}

	public abstract void applyToLayout(VirtualLayout layout, int index, int base);

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(applyVisibility || applyElevation) {
			android.view.ViewParent viewparent = getParent();
			if(viewparent instanceof ConstraintLayout) {
				ConstraintLayout constraintlayout = (ConstraintLayout)viewparent;
				int visibility = getVisibility();
				float elevation = getElevation();
				for(int i = 0; i < mCount; i++) {
					int attr = mIds[i];
					View view = constraintlayout.getViewById(attr);
					if(view != null) {
						if(applyVisibility)
							view.setVisibility(visibility);
						// Elevation is added to each view's existing translationZ, not set, and
						// only when positive; a view at translationZ 2 under a helper with
						// elevation 4 ends at 6, and each further attach adds 4 again.
						if(applyElevation && elevation > 0F)
							view.setTranslationZ(view.getTranslationZ() + elevation);
					}
				}
			}
		}
	}

	@Override
	public void setElevation(float elevation) {
		super.setElevation(elevation);
		// Only a ConstraintLayout parent is refreshed; otherwise the call just stores the value
		// through super.
		android.view.ViewParent viewparent = getParent();
		if(viewparent != null && viewparent instanceof ConstraintLayout) {
			updateLayoutState((ConstraintLayout)viewparent);
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		android.view.ViewParent viewparent = getParent();
		if(viewparent != null && viewparent instanceof ConstraintLayout) {
			updateLayoutState((ConstraintLayout)viewparent);
		}
	}

	public VisibilityElevationHelper(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean applyVisibility;
	public boolean applyElevation;
}
