/*
 * Pairs a view with its own RectF, created per instance at all zeros; the reference is final but
 * its coordinates can change.
 */
package app.editor;

import android.graphics.RectF;
import android.view.View;

public final class ViewBounds {
	  public final View view;
	   public final RectF bounds = new RectF();
	   public ViewBounds( View v) { 
	    view = v;
	   }
	 }
