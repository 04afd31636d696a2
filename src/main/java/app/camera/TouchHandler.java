/*
 * One touch listener serves several widgets, and mode decides how target and payload are cast and
 * handled. Mode 1 drags a settings-sheet slider and stores the value. Mode 3 hands the event to
 * QuickControlsView. Mode 0 toggles the pressed state and redraws a picker category. Mode 2 drives
 * an exposure overlay's ISO, shutter or focus from the touch x. Any other mode manages a
 * brightness slider's parent intercept and commits staged brightness on cancel. Action codes are
 * MotionEvent's: 0 down, 1 up, 2 move, 3 cancel.
 */
package app.camera;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.editor.BrightnessSliderRow;
import app.editor.EditorActionHandler;
import app.editor.StudioCallbacks;

import java.util.ArrayList;
import java.util.Calendar;

public final class TouchHandler implements View.OnTouchListener {
  public final ViewGroup target;
  public final Object payload;
  public final int mode;

  public TouchHandler(ViewGroup group, Object data, int op) {
    this.mode = op;
    this.target = group;
    this.payload = data;
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    Object effect = this.payload;
    switch (this.mode) {
      case 1: {
        SettingsSheetView sheet = (SettingsSheetView) this.target;
        int actionMasked = event.getActionMasked();
        // Down and move set the value; up and cancel only clear the pressed state and consume the
        // event; any other action is left unhandled.
        if (actionMasked != 0 && actionMasked != 2) {
          if (actionMasked != 1 && actionMasked != 3) {
            return false;
          }
          view.setPressed(false);
          sheet.invalidate();
          return true;
        }
        float inset = sheet.dpToPx(2.0F);
        // The x position is measured inside a 2dp inset, and the width is floored at 1 to avoid
        // dividing by zero; the ratio is not clamped before quantizePercent.
        float ratio = (event.getX() - inset) / Math.max(1.0F, view.getWidth() - (inset * 2.0F));
        String key = ((OverlayItem2) effect).name;
        // For the year key the clamped ratio spans 1980 to the current year, so a ratio of 0.5
        // lands halfway between them, rounded.
        int value = "recipe132_date_year".equals(key)
            ? Math.round(Math.max(0.0F, Math.min(1.0F, ratio)) * (Calendar.getInstance().get(Calendar.YEAR) - 1980)) + 1980
            : CameraPhotoUtils.quantizePercent(ratio);
        String valueText = Integer.toString(value);
        // The value is saved and the sheet refreshed only when the text changes, so repeated move
        // events at the same value do no work.
        if (!valueText.equals(sheet.getSettingValue(key)) && sheet.saveSettingValue(key, valueText)) {
          sheet.refreshSheet();
        }
        view.setPressed(true);
        return true;
      }
      case 3: {
        CameraOverlay supplier = (CameraOverlay) effect;
        QuickControlsView quick = (QuickControlsView) this.target;
        QuickControlsView.handleActionTouch(quick, supplier, event);
        return false;
      }
      case 0: {
        CameraPickerScene picker = (CameraPickerScene) this.target;
        int actionMasked = event.getActionMasked();
        if (actionMasked == 0) {
          view.setPressed(true);
        } else if (actionMasked == 1 || actionMasked == 3) {
          view.setPressed(false);
        }
        // NONE redraws the whole picker; any real category redraws just that category.
        if (effect == ItemCategory.NONE) {
          picker.invalidate();
        } else {
          picker.invalidateCategory((ItemCategory) effect);
        }
        return false;
      }
      // Mode 2 breaks out of the switch to reach the exposure-slider code below.
      case 2:
        break;
      default: {
        BrightnessSliderRow slider = (BrightnessSliderRow) this.target;
        // Down stops the parent from intercepting the drag; cancel also commits any in-progress
        // brightness drag, while up only releases the parent.
        if (event.getActionMasked() == 0) {
          slider.updatingFromCode = false;
          slider.getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() == 3) {
          slider.updatingFromCode = true;
          if (slider.dragging) {
            slider.dragging = false;
            slider.setBrightness(slider.value);
            StudioCallbacks callbacks = ((EditorActionHandler) effect).editor.editListener;
            if (callbacks != null) {
              callbacks.commitStaged("background.brightness");
            }
          }
          slider.getParent().requestDisallowInterceptTouchEvent(false);
        } else if (event.getActionMasked() == 1) {
          slider.getParent().requestDisallowInterceptTouchEvent(false);
        }
        return false;
      }
    }
    if (!view.isEnabled()) {
      return false;
    }
    int actionCode = event.getActionMasked();
    // Any other action, such as a secondary pointer, clears the pressed state, and only cancel is
    // consumed.
    if (actionCode != 0 && actionCode != 2 && actionCode != 1) {
      view.setPressed(false);
      return actionCode == 3;
    }
    ExposureOverlay overlay = (ExposureOverlay) this.target;
    // Position is clamped to 0..1 across the width minus 20dp on each side; at density 1, a 240px
    // view touched at x 120 gives (120-20)/200 = 0.5.
    float position = Math.max(0.0F,
        Math.min(1.0F, (event.getX() - overlay.dpToPx(20.0F)) /
            Math.max(1.0F, view.getWidth() - overlay.dpToPx(40.0F))));
    boolean isGestureDone = actionCode == 1;
    switch (((IndexedRef) effect).index) {
      case 0: {
        ExposureOverlay handler = ((IndexedRef) effect).owner;
        // ISO is interpolated linearly: min 100 and max 3200 at position 0.5 give
        // round(3100*0.5)+100 = 1650, and an inverted range collapses to minIso.
        handler.isoValue
            = Math.round(Math.max(0, handler.exposureConfig.maxIso - handler.exposureConfig.minIso) * position) + handler.exposureConfig
            .minIso;
        // Move events only update the displayed value; the controller is called on up alone.
        if (isGestureDone) {
          ExposureState state = handler.getState();
          handler.controller.applyExposure(handler.isoValue, handler.shutterSeconds,
              state.angleOverride);
        }
        break;
      }
      case 1: {
        ExposureOverlay fraction = ((IndexedRef) effect).owner;
        ArrayList<Double> result = fraction.shutterStops;
        // With no shutter stops nothing changes, but the view is still redrawn below.
        if (result.isEmpty()) {
          break;
        }
        // The position picks the nearest stop: with 5 stops, 0.6 maps to round(2.4) = index 2.
        int stopIndex = Math.max(0, Math.min(result.size() - 1, Math.round(position *
            (result.size() - 1))));
        fraction.shutterSeconds = result.get(stopIndex);
        if (isGestureDone) {
          ExposureState state = fraction.getState();
          fraction.controller.applyExposure(fraction.isoValue, fraction.shutterSeconds,
              state.angleOverride);
        }
        break;
      }
      default: {
        ExposureOverlay result = ((IndexedRef) effect).owner;
        result.focusValue = position;
        if (isGestureDone) {
          result.controller.applyFocus(position);
        }
        break;
      }
    }
    // The control stays pressed while dragging and is released on up.
    view.setPressed(actionCode != 1);
    overlay.invalidate();
    return true;
  }
}
