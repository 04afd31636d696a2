/*
 * Turns a mostly vertical drag on the top band of the editor's bottom sheet into a sheet drag,
 * then settles the sheet when the pointer lifts. All gesture state lives in fields of the shared
 * CollageEditorView. On ACTION_DOWN, onInterceptTouchEvent records the start point, the sheet
 * offset and a VelocityTracker; on ACTION_MOVE it claims the gesture by setting multiTouch and
 * returning true. onTouchEvent then moves overlayView with the pointer and, on release, picks a
 * target from the fling velocity and the sheet position.
 */
package app.editor;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.FrameLayout;

import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;

import app.camera.ConstantLookups;

/**
 * Lets a vertical drag on the header of the editor's bottom sheet take over
 * the gesture, and settles the sheet when the pointer is released.
 */
public final class SheetDragLayout extends FrameLayout {
  /**
   * When true, every event is intercepted, whatever its position or panel.
   */
  public boolean dragEnabled;
  public final CollageEditorView editor;

  public SheetDragLayout(CollageEditorView mcve, ImageStudioActivity ctx) { super(ctx);
    this.editor=mcve;
  }

  /**
   * Also mirrors the flag into the view's activated state.
   */
  public final void setDragEnabled(boolean enabled) {
    dragEnabled = enabled;
    setActivated(enabled);
  }

  @Override public final boolean onInterceptTouchEvent(MotionEvent event) {
    // While a gallery picker is open, nothing is intercepted and no gesture state is touched.
    if (editor.galleryPicker != null) return false;
    boolean intercept = dragEnabled;
    // Header dragging applies only to an expanded editor with an overlay and an active panel, and
    // never to the three excluded panel types or the panel tagged as the text-sticker panel.
    if (!dragEnabled && editor.expanded && editor.overlayView != null
        && editor.activePanel != null && !(editor.activePanel instanceof TextStylePanel)
        && !(editor.activePanel instanceof ColorSheetView)
        && !(editor.activePanel instanceof OutputSettingsSheet)
        && !"imageStudio.textStickers.panel".equals(editor.activePanel.getTag())) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          editor.resetTouchState();
          // The pointer Y is measured from the sheet's moved top edge; for example, a translationY
          // of 600 and a touch at 650 give 50, inside the 76 dp band (152 px at density 2).
          float localY = event.getY()
              - editor.overlayView.getTranslationY();
          editor.touchHandled = localY >= 0
              && localY <= editor.dpToPx(76);
          if (editor.touchHandled) {
            editor.touchStartX = event.getX();
            editor.touchStartY = event.getY();
            editor.sheetStartY = editor.overlayView.getTranslationY();
            // A snapshot of whether the sheet was at full height; the release logic uses it to
            // pick its thresholds.
            editor.startedFullHeight = editor.fullHeightSheet;
            editor.velocityTracker = VelocityTracker.obtain();
            editor.velocityTracker.addMovement(event);
          }
          break;
        case MotionEvent.ACTION_MOVE:
          if (!editor.touchHandled) break;
          if (editor.velocityTracker != null) {
            editor.velocityTracker.addMovement(event);
          }
          float mx = event.getX() - editor.touchStartX;
          float my = event.getY() - editor.touchStartY;
          // The drag is claimed only after more than 8 dp of vertical travel that is also over 1.2
          // times the horizontal travel; at density 2, dy=20 and dx=10 pass (20 > 16 and 20 > 12).
          if (Math.abs(my) > editor.dpToPx(8) && Math.abs(my) > Math.abs(mx) * 1.2f) {
            editor.multiTouch = true;
            // A running settle animation is cancelled so the drag continues from the sheet's
            // current offset.
            editor.overlayView.animate().cancel();
            editor.applyCanvasHeight(true);
            intercept = true;
          }
          break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
          editor.resetTouchState();
          break;
        default:
          // For other actions, such as extra pointers, interception continues only if a drag was
          // already claimed.
          intercept = editor.multiTouch;
          break;
      }
    } else if (!dragEnabled) {
      // Touch state is reset when header dragging doesn't apply, so no old start values carry into
      // a later gesture.
      editor.resetTouchState();
    }
    return intercept || super.onInterceptTouchEvent(event);
  }

  @Override public final boolean onTouchEvent(MotionEvent event) {
    // A collapsed editor gets FrameLayout's default handling; an expanded one consumes every event
    // below.
    if (!editor.expanded) return super.onTouchEvent(event);
    if (editor.overlayView == null) return true;
    if (editor.velocityTracker != null) editor.velocityTracker.addMovement(event);
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_MOVE:
        if (editor.multiTouch) {
          // The sheet follows the pointer from its recorded start offset, clamped to [0, editor
          // height]; for example, a start of 400 and a move of -150 give 250.
          float ty = editor.sheetStartY
              + event.getY() - editor.touchStartY;
          editor.overlayView.setTranslationY(Math.max(0, Math.min(editor.getHeight(), ty)));
          editor.updateDimBackground(editor.overlayView.getTranslationY());
        }
        return true;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (editor.multiTouch) {
          boolean cancelled = event.getActionMasked() == MotionEvent.ACTION_CANCEL;
          float vy = 0;
          if (editor.velocityTracker != null) {
            // Units of 1000 give pixels per second, and a positive value means a downward fling.
            editor.velocityTracker.computeCurrentVelocity(1000);
            vy = editor.velocityTracker.getYVelocity();
          }
          float ty = editor.overlayView == null ? editor.getPanelTopLimit()
              : editor.overlayView.getTranslationY();
          // Read before resetTouchState so the decision uses the value recorded at ACTION_DOWN.
          boolean full = editor.startedFullHeight;
          editor.resetTouchState();
          if (cancelled) {
            // A cancelled gesture returns the sheet to where it started: 0 for full height,
            // otherwise the panel top limit.
            editor.slideSheet(full
                ? 0f : editor.getPanelTopLimit(), full);
          } else {
            float top = editor.getPanelTopLimit();
            if (full) {
              // From full height, a downward fling over 900 dp/s or a drag past half the top limit
              // collapses the sheet; with top=800, ty=450 collapses it to 800.
              boolean collapse = vy > editor.dpToPx(900)
                  || ty > top * 0.5f;
              editor.slideSheet(collapse ? top : 0f, !collapse);
            } else if (vy > editor.dpToPx(900)
                || ty > ConstantLookups.interpolateFloat(editor.getHeight(),
                    top, 0.25f, top)) {
              // From the partial state, a fast downward fling or a drop past the threshold
              // interpolated between editor height and top limit hands off to applyPendingState.
              editor.applyPendingState();
            } else if (vy < -editor.dpToPx(900)
                || ty < top * 0.5f) {
              // A fast upward fling or a position above half the top limit expands the sheet to
              // full height.
              editor.slideSheet(0f, true);
            } else {
              editor.slideSheet(top, false);
            }
          }
        } else {
          editor.resetTouchState();
          // A tap with no drag that lands above the sheet's top edge, while the overlay is the
          // current layer, also goes to applyPendingState.
          if (event.getActionMasked() == MotionEvent.ACTION_UP
              && editor.overlayView == editor.currentLayer
              && event.getY() < editor.overlayView.getTranslationY()) {
            editor.applyPendingState();
          }
        }
        return true;
      // ACTION_DOWN is consumed so the rest of the gesture keeps arriving here.
      case MotionEvent.ACTION_DOWN:
      default:
        return true;
    }
  }

}
