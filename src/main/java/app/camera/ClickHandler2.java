/*
 * Dispatches a click to one of several actions picked by mode, reading parent, primary and
 * secondary as different types in each case, so each mode must be built with matching object types
 * or the casts in onClick throw ClassCastException. Modes 0 and 1 run an action unless a pending
 * gesture flag swallows the click. Modes 2 to 4 and 8 forward values to an edit listener or
 * editor. Mode 5 opens a color swatch popup, mode 6 applies a collage layout, mode 7 toggles or
 * opens an output thumbnail, and any other mode opens a text-style color sheet.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.PopupWindow;
import android.widget.Switch;

import cache.CacheEntry;
import app.camera.state.CaptureProfile;
import app.editor.ActionChip;
import app.editor.ActionClickListener2;
import app.editor.BackendMenuClickListener;
import app.editor.CollageTemplateView;
import app.editor.ColorPickerView;
import app.editor.CompactPanelView;
import app.editor.CompactParameter;
import app.editor.CompactValue;
import app.editor.EditListener;
import app.editor.LabelView;
import app.editor.LayoutTemplate;
import app.editor.OutputPhotoThumbnail;
import app.editor.OutputSettingsSheet;
import app.editor.StudioCallbacks;
import app.editor.TemplateRegistry;
import app.editor.TextStyleCallback;
import app.editor.TextStylePanel;
import app.editor.ThumbnailStrip;

import com.mm.camera.editor.CanvasTouchState;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCollageProject;
import com.mm.camera.editor.FilterSheetLayout;
import com.mm.camera.editor.StudioHandle;

import java.util.Locale;

/**
 * Click listener shared by several camera and editor views; the mode selects
 * which action runs and how the stored objects are interpreted.
 */
public final class ClickHandler2 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value outside 0 to 8 falls to the text-style color sheet
     * branch.
     */
    public final int mode;
    public final ViewGroup parent;
    /**
     * Its runtime type depends on mode: an ItemCategory in mode 0, a LabelView in mode 2, a
     * CompactParameter in modes 3 and 5, and a String key or path in modes 7, 8 and the default
     * branch.
     */
    public final Object primary;
    /**
     * Also mode-dependent: the Runnable to run in mode 0, the Switch read in mode 3, the
     * ActionChip in mode 5, a ratio string in mode 6, and a nullable Integer color in the default
     * branch.
     */
    public final Object secondary;

    /**
     * Stores the values without checks, so a type mismatch only shows up when onClick casts them.
     */
    public ClickHandler2(ViewGroup parent, Object primary, Object secondary, int mode) {
        this.mode = mode;
        this.parent = parent;
        this.primary = primary;
        this.secondary = secondary;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0: {
                // Outside NONE, a click that follows a gesture which set pending is swallowed
                // once and the flag is cleared, so the next click runs normally.
                if (((ItemCategory)this.primary) != ItemCategory.NONE) {
                    final CacheEntry gestureState = ((CameraPickerScene)parent).gestureState;
                    if (gestureState.pending) {
                        gestureState.pending = false;
                        return;
                    }
                }
                ((Runnable)this.secondary).run();
                break;
            }
            case 1: {
                // Swallows one click in the same way as mode 0, but reads the category from the
                // controller's host field and runs a CameraTask.
                if (((TouchTargetController)this.primary).host != ItemCategory.NONE) {
                    final CacheEntry gestureState2 = ((CameraPickerScene)this.parent).gestureState;
                    if (gestureState2.pending) {
                        gestureState2.pending = false;
                        return;
                    }
                }
                ((CameraTask)this.secondary).run();
                break;
            }
            case 2: {
                final EditListener editListener = ((CompactPanelView)this.parent).listener;
                if (editListener != null) {
                    final LabelView labelView = (LabelView) this.primary;
                    if (labelView.enabled) {
                        // A disabled label sends nothing. Parameter type 5 sends the label's
                        // action name through onStringChanged, and every other type sends it
                        // through onSetting.
                        if (((CompactParameter)this.secondary).type == 5) {
                            editListener.onStringChanged(((CompactParameter)this.secondary).identifier, labelView.actionName);
                        } else {
                            editListener.onSetting(((CompactParameter)this.secondary).identifier, labelView.actionName);
                        }
                    }
                    break;
                }
                break;
            }
            case 3: {
                final EditListener editListener2 = ((CompactPanelView)this.parent).listener;
                if (editListener2 != null) {
                    // Sends the switch's checked state, read at the moment of the click, under the
                    // parameter identifier.
                    editListener2.onToggle(((CompactParameter)this.primary).identifier, ((Switch)this.secondary).isChecked());
                    break;
                }
                break;
            }
            case 4: {
                final EditListener editListener3 = ((CompactPanelView)this.parent).listener;
                if (editListener3 != null) {
                    final CollageTemplateView collageTemplateView = (CollageTemplateView) this.primary;
                    // A template that is not interactive ignores the click; otherwise its name
                    // becomes the parameter's setting.
                    if (collageTemplateView.interactive) {
                        editListener3.onSetting(((CompactParameter)this.secondary).identifier, collageTemplateView.templateName);
                    }
                }
                break;
            }
            case 5: {
                final CompactPanelView compactPanelView = (CompactPanelView)this.parent;
                final CompactParameter compactParameter = (CompactParameter) this.primary;
                // Builds a new grid on each click. With 48 dp swatches, 4 dp margins and 8 dp
                // padding, the 224 by 120 dp popup fits four columns and two rows: 4 × 52 + 16 =
                // 224 and 2 × 52 + 16 = 120.
                final GridLayout gridLayout = new GridLayout(compactPanelView.getContext());
                gridLayout.setColumnCount(4);
                gridLayout.setPadding(compactPanelView.dp(8), compactPanelView.dp(8), compactPanelView.dp(8), compactPanelView.dp(8));
                // The final true makes the popup focusable. Together with the background drawable
                // and setOutsideTouchable, this lets a touch outside the popup dismiss it.
                final PopupWindow popupWindow = new PopupWindow((View)gridLayout, compactPanelView.dp(224), compactPanelView.dp(120), true);
                popupWindow.setBackgroundDrawable(new ColorDrawable(Color.rgb(31, 30, 34)));
                popupWindow.setOutsideTouchable(true);
                popupWindow.setElevation((float)compactPanelView.dp(8));
                for (final int i : app.editor.CompactPanelView.presetColors) {
                    final View view = new View(compactPanelView.getContext());
                    // The tag joins the parameter identifier and the color in hex. For example,
                    // identifier fill and color 0xFF336699 give
                    // imageStudio.parameter.fill.ff336699.
                    view.setTag((Object)("imageStudio.parameter." + compactParameter.identifier + '.' + Integer.toHexString(i)));
                    final String compactParameter2 = compactPanelView.labelFor(compactParameter.identifier);
                    // Masking with 0xFFFFFF drops the alpha byte, so color 0xFF336699 is described
                    // as #336699.
                    final Object[] args = { Integer.valueOf(i & 0xFFFFFF) };
                    view.setContentDescription((CharSequence)(compactParameter2 + ' ' + String.format(Locale.ROOT, "#%06X", args)));
                    // A swatch is marked selected when its color equals the chip's selectedIndex,
                    // so that field is compared against color values here.
                    view.setSelected(i == ((ActionChip)this.secondary).selectedIndex);
                    view.setBackground(compactPanelView.makeSwatch(i, i == ((ActionChip)this.secondary).selectedIndex));
                    view.setClickable(true);
                    view.setFocusable(true);
                    // Each swatch's listener receives the panel, the chip, its color, the
                    // parameter identifier and the popup itself.
                    view.setOnClickListener((View.OnClickListener)new BackendMenuClickListener(compactPanelView, (ActionChip)this.secondary, i, compactParameter.identifier, popupWindow));
                    final GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();
                    layoutParams.width = compactPanelView.dp(48);
                    layoutParams.height = compactPanelView.dp(48);
                    layoutParams.rightMargin = compactPanelView.dp(4);
                    layoutParams.bottomMargin = compactPanelView.dp(4);
                    gridLayout.addView(view, layoutParams);
                }
                // The visible display frame gives the bounds that keep the popup on screen.
                final Rect rect = new Rect();
                ((ActionChip)this.secondary).getWindowVisibleDisplayFrame(rect);
                final int[] array2 = new int[2];
                ((ActionChip)this.secondary).getLocationOnScreen(array2);
                // The x position centres the popup on the chip and then clamps it to stay 8 dp
                // inside the visible frame. The y position places the popup 8 dp above the chip,
                // clamped the same way. For example, at density 1 with a frame of 0..1080 by
                // 0..1920 and a 100 px chip at (500, 100): x = 550 − 112 = 438, which lies inside
                // [8, 848]; y = 100 − 128 = −28, which is raised to 8, so the popup overlaps the
                // chip when there is no room above. Max is applied last, so the left and top
                // margins win when the frame is too small.
                popupWindow.showAtLocation((View)this.secondary, 8388659, Math.max(rect.left + compactPanelView.dp(8), Math.min(array2[0] + ((ActionChip)this.secondary).getWidth() / 2 - compactPanelView.dp(224) / 2, rect.right - compactPanelView.dp(224) - compactPanelView.dp(8))), Math.max(rect.top + compactPanelView.dp(8), Math.min(array2[1] - compactPanelView.dp(120) - compactPanelView.dp(8), rect.bottom - compactPanelView.dp(120) - compactPanelView.dp(8))));
                break;
            }
            case 6: {
                // Nothing happens if there is no sheet host or if the studio has no collage
                // project.
                if (((FilterSheetLayout)this.parent).sheetHost != null) {
                    final LayoutTemplate layoutTemplate = (LayoutTemplate) this.primary;
                    final CollageEditorView studio = ((FilterSheetLayout)this.parent).sheetHost.studio;
                    if (studio.collageProject != null) {
                        // ratioToSize turns the ratio string into a size; its first two entries
                        // are compared with the canvas width and height.
                        final int[] tag = TemplateRegistry.ratioToSize((String)this.secondary);
                        final ImageStudioCollageProject.State state = studio.collageProject.state();
                        // The edit is skipped only when the project already uses this template at
                        // this size with zero outer margin and zero spacing. Reselecting an
                        // unchanged layout therefore leaves the touch state and the panel alone.
                        if (!layoutTemplate.layoutId.equals(state.templateIdentifier) || state.canvasWidth != tag[0] || state.canvasHeight != tag[1] || state.outerMargin != 0.0 || state.spacing != 0.0) {
                            final CanvasTouchState touchState = studio.touchState;
                            // Before the edit, the active cell is deselected, the bottom panel is
                            // toggled with canShowPanel cleared, and zoom and pan are reset to
                            // scale 1 and zero offset.
                            touchState.activeIndex = -1;
                            studio.canShowPanel = false;
                            studio.toggleBottomPanel();
                            touchState.scale = 1.0f;
                            touchState.offsetX = 0.0f;
                            touchState.offsetY = 0.0f;
                            // The option value joins the template id and the ratio string with an
                            // at sign.
                            studio.notifyEdit("layout.templateIdentifier", CompactValue.ofOption(1, layoutTemplate.layoutId + '@' + (String)this.secondary), true);
                        }
                    }
                    break;
                }
                break;
            }
            case 7: {
                final ThumbnailStrip factory = ((OutputPhotoThumbnail)this.parent).factory;
                // Clicks are ignored while the strip is disabled or has no callback.
                if (factory.isEnabled() && factory.callback != null) {
                    // A click on the current photo toggles its selection. If it was already
                    // selected, the selection is only cleared. Otherwise any selection is cleared,
                    // this path is recorded, and the supplied overlay is shown.
                    if (((String)this.primary).equals(factory.currentPath)) {
                        final boolean equals = ((String)this.primary).equals(factory.selectedPath);
                        factory.clearSelection();
                        if (!equals) {
                            factory.selectedPath = (String) this.primary;
                            (factory.overlay = (FrameLayout) this.secondary).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // A click on a different photo clears the selection and asks the activity
                        // to switch to it. The switch happens only when the editor's listener is
                        // set.
                        factory.clearSelection();
                        final StudioCallbacks editListener4 = factory.callback.editor.editListener;
                        if (editListener4 != null) {
                            final int initialIndex = ImageStudioActivity.INITIAL_INDEX;
                            editListener4.activity.selectOutputPhoto((String) this.primary);
                        }
                    }
                    break;
                }
                break;
            }
            case 8: {
                ((OutputSettingsSheet)this.parent).host.editor.notifyEdit(((String)this.primary), CompactValue.ofOption(1, ((String)this.secondary)), true);
                break;
            }
            default: {
                final TextStyleCallback listener = ((TextStylePanel)this.parent).listener;
                if (listener != null) {
                    // The primary string names the style property; for example, color gives the
                    // key textStyle.color.
                    final String key = "textStyle.".concat((String) this.primary);
                    final Integer n = (Integer) this.secondary;
                    int intValue;
                    // A null current color is passed on as -1.
                    if (n == null) {
                        intValue = -1;
                    }
                    else {
                        intValue = n;
                    }
                    // Casts the callback to CaptureProfile to reach the editor and the panel it
                    // carries; any other TextStyleCallback implementation fails this cast.
                    final CaptureProfile profile = (CaptureProfile) listener;
                    final CollageEditorView editor = (CollageEditorView) profile.tokenBytes;
                    // Clears any earlier overlay before building the new one.
                    editor.removeOverlayLayout();
                    // A one-element array holding the starting color is passed to the
                    // WorkflowHolder as a mutable cell.
                    final int[] array3 = { intValue };
                    final FrameLayout frameOverlay = new FrameLayout(editor.getContext());
                    frameOverlay.setBackgroundColor(1711276032);
                    // Because the dimming layer is clickable, it takes taps outside the sheet and
                    // sends them to ActionClickListener2 instead of the canvas beneath.
                    frameOverlay.setClickable(true);
                    frameOverlay.setOnClickListener((View.OnClickListener)new ActionClickListener2(editor, 1));
                    // The sheet height is the editor height minus the larger of 240 dp and half
                    // that height, with a minimum of 1 px. At density 3, a height of 2000 gives
                    // 2000 − max(720, 1000) = 1000; a height of 1000 gives 280; a height of 600
                    // gives −120, which is raised to 1.
                    frameOverlay.addView(ColorPickerView.createSheet(editor.getContext(), intValue, new WorkflowHolder(editor, array3, (TextStylePanel) profile.primaryValue, key)), (ViewGroup.LayoutParams)new FrameLayout.LayoutParams(-1, Math.max(1, (int)(editor.getHeight() - Math.max(editor.dpToPx(240.0f), editor.getHeight() * 0.5f))), 80));
                    // The overlay is stored on the editor before it is attached to the canvas
                    // container.
                    editor.frameOverlay = frameOverlay;
                    editor.canvasContainer.addView((View)frameOverlay, (ViewGroup.LayoutParams)new FrameLayout.LayoutParams(-1, -1));
                    break;
                }
                break;
            }
        }
    }
}
