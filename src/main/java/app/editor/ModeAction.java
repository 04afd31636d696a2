/*
 * Dispatches small actions for a PhotoEditorView, chosen by kind, mostly forwarding to its
 * EditorCallback listener when one is set. Some kinds act on the view itself: refreshing the
 * sticker panel, closing an open submenu with or without animation, clearing the animating flag or
 * redrawing. Kinds 14 and 15 switch a highlight on and post kind 19 or 20 after 900 ms to switch
 * it off. Kind 23 steps stepTarget by -1 and every kind above 23 by +1.
 */
package app.editor;

import android.animation.ValueAnimator;
import android.os.Build;

public final class ModeAction implements Runnable {
    /**
     * Several kinds share behaviour: 0 and 5 send the primary action, 10 and 13 the curve action,
     * 11 and 12 the channel action.
     */
    public final int kind;
    public final PhotoEditorView owner;

    public ModeAction(PhotoEditorView photoEditorView, int kind) {
        this.kind = kind;
        owner = photoEditorView;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EditorCallback editorCallback = owner.listener;
                if (editorCallback != null) {
                    editorCallback.onPrimaryAction();
                }
                return;
            }
            case 1: {
                PhotoEditorView photoEditorView = owner;
                // The sticker panel is refreshed only while "sticker" is the current module.
                if ("sticker".equals(photoEditorView.module)) {
                    photoEditorView.rebuildPanels();
                }
                return;
            }
            case 2: {
                "oneKey".equals(owner.module);
                return;
            }
            case 3: {
                "oneKey".equals(owner.module);
                return;
            }
            case 4: {
                EditorCallback editorCallback = owner.listener;
                if (editorCallback != null) {
                    editorCallback.onSecondaryAction();
                }
                return;
            }
            case 5: {
                EditorCallback editorCallback = owner.listener;
                if (editorCallback != null) {
                    editorCallback.onPrimaryAction();
                }
                return;
            }
            case 6: {
                PhotoEditorView photoEditorView = owner;
                String parameter = photoEditorView.currentParameter();
                // A reset is sent only with a listener and edit state present, a parameter
                // accepted by isParameter, and a value that is not already neutral.
                if (photoEditorView.listener != null && photoEditorView.session != null
                        && PhotoEditorView.isParameter(parameter) && !photoEditorView.isPresetOff()) {
                    EditorCallback editorCallback = photoEditorView.listener;
                    // Reset the parameter to its default value
                    double d;
                    // "filter" resets to 0.5; contrast, saturation, hslSaturation, zoom,
                    // stickerIntensity and stickerScale to 1.0; temperature to 5000.0;
                    // hslSimilarity to 0.8; anything else to its BeautyPresets default, or 0.0 for
                    // an unknown key. For "saturation" the negated test is false, so d is 1.0.
                    if ("filter".equals(parameter)) {
                        d = 0.5;
                    } else if (!"contrast".equals(parameter) && !"saturation".equals(parameter)
                            && !"hslSaturation".equals(parameter) && !"zoom".equals(parameter)
                            && !"stickerIntensity".equals(parameter) && !"stickerScale".equals(parameter)) {
                        if ("temperature".equals(parameter)) {
                            d = 5000.0;
                        } else if ("hslSimilarity".equals(parameter)) {
                            d = 0.8;
                        } else {
                            String knownKey = BeautyPresets.toKnownKey(parameter);
                            d = knownKey == null ? 0.0 : BeautyPresets.getDefaultValue(knownKey);
                        }
                    } else {
                        d = 1.0;
                    }
                    editorCallback.onValueChanged(parameter, d, true);
                }
                return;
            }
            case 7: {
                PhotoEditorView photoEditorView = owner;
                EditSession editSession = photoEditorView.session;
                // Kind 7 requests a toggle only when the mode is not already "RGB", and kind 8
                // only when it is not "CMYK", so choosing the active mode does nothing.
                if (editSession != null && !"RGB".equals(editSession.getCurveMode())) {
                    EditorCallback editorCallback = photoEditorView.listener;
                    if (editorCallback != null) {
                        editorCallback.toggleCurveMode();
                    }
                }
                return;
            }
            case 8: {
                PhotoEditorView photoEditorView = owner;
                EditSession editSession = photoEditorView.session;
                if (editSession != null && !"CMYK".equals(editSession.getCurveMode())) {
                    EditorCallback editorCallback = photoEditorView.listener;
                    if (editorCallback != null) {
                        editorCallback.toggleCurveMode();
                    }
                }
                return;
            }
            case 9: {
                PhotoEditorView photoEditorView = owner;
                if (photoEditorView.panelMode != null) {
                    String section = photoEditorView.panelRevision;
                    // The kind 27 close step is given a kind 26 step that opens pendingSection,
                    // tying the section change to the closing of the submenu.
                    ActionRunnable showSection = new ActionRunnable(26, photoEditorView, section);
                    ActionRunnable closeSubmenu = new ActionRunnable(27, photoEditorView, showSection);
                    // Skip the animation when animators are disabled
                    if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
                        closeSubmenu.run();
                    } else {
                        // Otherwise the panel is animated toward 0.0 and the close step is handed
                        // to animatePanel.
                        photoEditorView.animateDetail(0.0f, closeSubmenu);
                    }
                }
                return;
            }
            case 10: {
                EditorCallback editorCallback = owner.listener;
                if (editorCallback != null) {
                    editorCallback.onCurveAction();
                }
                return;
            }
            case 11: {
                PhotoEditorView photoEditorView = owner;
                EditorCallback editorCallback = photoEditorView.listener;
                if (editorCallback != null) {
                    editorCallback.onChannelAction(photoEditorView.curveChannel);
                }
                return;
            }
            case 12: {
                PhotoEditorView photoEditorView = owner;
                EditorCallback editorCallback = photoEditorView.listener;
                if (editorCallback != null) {
                    editorCallback.onChannelAction(photoEditorView.curveChannel);
                }
                return;
            }
            case 13: {
                EditorCallback editorCallback = owner.listener;
                if (editorCallback != null) {
                    editorCallback.onCurveAction();
                }
                return;
            }
            case 14: {
                PhotoEditorView photoEditorView = owner;
                EditorCallback editorCallback = photoEditorView.listener;
                if (editorCallback != null) {
                    editorCallback.setHighlight(true);
                    // Kind 19 is posted on the view 900 ms later to switch the highlight back off.
                    photoEditorView.postDelayed(new ModeAction(photoEditorView, 19), 900L);
                }
                return;
            }
            case 15: {
                PhotoEditorView photoEditorView = owner;
                EditorCallback editorCallback = photoEditorView.listener;
                if (editorCallback != null) {
                    editorCallback.setHighlight(true);
                    photoEditorView.postDelayed(new ModeAction(photoEditorView, 20), 900L);
                }
                return;
            }
            case 16: {
                EditorCallback editorCallback = owner.listener;
                if (editorCallback != null) {
                    editorCallback.onConfirm();
                }
                return;
            }
            case 17: {
                EditorCallback editorCallback = owner.listener;
                if (editorCallback != null) {
                    // The save button: the listener renders and saves the edited photo.
                    editorCallback.onDone();
                }
                return;
            }
            case 18: {
                PhotoEditorView photoEditorView = owner;
                if (photoEditorView.panelMode != null) {
                    // Same close path as kind 9, but with null in place of a follow-up step, so no
                    // section is opened.
                    ActionRunnable closeSubmenu = new ActionRunnable(27, photoEditorView, null);
                    if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
                        closeSubmenu.run();
                    } else {
                        photoEditorView.animateDetail(0.0f, closeSubmenu);
                    }
                }
                return;
            }
            case 19:
                owner.listener.setHighlight(false);
                return;
            case 20:
                owner.listener.setHighlight(false);
                return;
            case 21:
                owner.frameScheduled = false;
                return;
            case 22:
                owner.invalidate();
                return;
            case 23: {
                PhotoEditorView photoEditorView = owner;
                EditorCallback editorCallback = photoEditorView.listener;
                if (editorCallback != null) {
                    editorCallback.onStep(-1, photoEditorView.currentParameter());
                }
                return;
            }
            default: {
                PhotoEditorView photoEditorView = owner;
                EditorCallback editorCallback = photoEditorView.listener;
                if (editorCallback != null) {
                    editorCallback.onStep(1, photoEditorView.currentParameter());
                }
                return;
            }
        }
    }
}
