/*
 * Carries out one editor command on an EditorView, queued as a Runnable with a fixed caseId. Most
 * commands check the view's busy flag and the presence of a design or listener, then either hand
 * off to the StudioCallback or build a changed DesignLayers and pass it to notifyDesignChanged.
 * Several cases step through a fixed list (fonts, palette colours, alignments, frame ids), moving
 * from the current value to the next one and wrapping to the first.
 */
package app.editor;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.List;

import app.camera.ConstantLookups;

/**
 * Runs one editor action on a EditorView, chosen by caseId; any caseId outside 0 to 17
 * hides the message view.
 */
public final class EditorAction2 implements Runnable {
    public final int caseId;
    public final EditorView editor;

    /**
     * caseId is fixed at construction, so each instance always performs the same command.
     */
    public EditorAction2(EditorView designvalue, int caseId) {
        this.caseId = caseId;
        this.editor = designvalue;
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 0:
                EditorView designvalue = this.editor;
                // "input_method" is the system service name for InputMethodManager; flag 1 is
                // SHOW_IMPLICIT. If the service is unavailable, nothing happens.
                InputMethodManager inputmethodmanager = (InputMethodManager) designvalue.getContext().getSystemService("input_method");
                if (inputmethodmanager != null) {
                    inputmethodmanager.showSoftInput(designvalue.textInput, 1);
                    return;
                }
                return;
            case 1:
                EditorView designvalue2 = this.editor;
                StudioCallback editorcallback;
                // Cases 1 to 4 forward to the listener only while the view is not busy; case 2
                // also needs canUndo, case 3 canRedo, and case 4 a loaded design.
                if (!designvalue2.busy && (editorcallback = designvalue2.listener) != null) {
                    editorcallback.onClose();
                    return;
                }
                return;
            case 2:
                EditorView designvalue3 = this.editor;
                StudioCallback editorcallback2;
                if (!designvalue3.busy && designvalue3.canUndo && (editorcallback2 = designvalue3.listener) != null) {
                    editorcallback2.onApply();
                    return;
                }
                return;
            case 3:
                EditorView designvalue4 = this.editor;
                StudioCallback editorcallback3;
                if (!designvalue4.busy && designvalue4.canRedo && (editorcallback3 = designvalue4.listener) != null) {
                    editorcallback3.onRevert();
                    return;
                }
                return;
            case 4:
                EditorView designvalue5 = this.editor;
                StudioCallback editorcallback4;
                if (!designvalue5.busy && designvalue5.design != null && (editorcallback4 = designvalue5.listener) != null) {
                    editorcallback4.onSave();
                    return;
                }
                return;
            case 5:
                EditorView designvalue6 = this.editor;
                StudioCallback editorcallback5;
                // Unlike the other callback cases, this one fires only while the view is busy.
                if (designvalue6.busy && (editorcallback5 = designvalue6.listener) != null) {
                    editorcallback5.onLock();
                    return;
                }
                return;
            case 6:
                EditorView designvalue7 = this.editor;
                DesignLayers designlayers2;
                if (!designvalue7.busy && (designlayers2 = designvalue7.design) != null) {
                    String string = designvalue7.getContext().getString(2131689826);
                    // The new text layer gets the design's maxDepth as its depth and a default
                    // string from resources. It is selected before the change is published.
                    Layer createText = Layer.createText(designlayers2.maxDepth(), string);
                    designvalue7.selectedLayerId = createText.layerId;
                    designvalue7.notifyDesignChanged(designvalue7.design.withLayer(createText));
                    return;
                }
                return;
            case 7:
                this.editor.addGraphic("sticker");
                return;
            case 8:
                this.editor.addGraphic("shape");
                return;
            case 9:
                EditorView designvalue8 = this.editor;
                DesignLayers designlayers3;
                if (!designvalue8.busy && (designlayers3 = designvalue8.design) != null && designvalue8.selectedLayerId != null) {
                    DesignLayers withoutLayer = designlayers3.withoutLayer(designvalue8.selectedLayerId);
                    List<Layer> list = withoutLayer.layers;
                    // After the deletion, selection moves to the layer that getFromEnd returns
                    // from the remaining list, or to null when none remain.
                    designvalue8.selectedLayerId = list.isEmpty() ? null : ((Layer) ConstantLookups.getFromEnd(list, 1)).layerId;
                    designvalue8.notifyDesignChanged(withoutLayer);
                    return;
                }
                return;
            case 10:
                EditorView designvalue9 = this.editor;
                DesignLayers designlayers4;
                StudioCallback editorcallback6;
                // The result is delivered only when the view is neither updating nor busy and has
                // both a design and a listener.
                if (!designvalue9.updating && !designvalue9.busy && (designlayers4 = designvalue9.design) != null && (editorcallback6 = designvalue9.listener) != null) {
                    editorcallback6.onResult(designlayers4);
                    return;
                }
                return;
            case 11:
                EditorView designvalue10 = this.editor;
                // Clearing catalogType closes the open catalog; the buttons are refreshed and the
                // view redrawn to match.
                designvalue10.catalogType = null;
                designvalue10.updateButtonStates();
                designvalue10.invalidate();
                return;
            case 12:
                EditorView designvalue11 = this.editor;
                Layer findSelectedLayer = designvalue11.findSelectedLayer();
                if (findSelectedLayer == null) {
                    return;
                }
                String str2 = findSelectedLayer.kind;
                if ("text".equals(str2)) {
                    String[] strArr = ImageStudioProject.FONT_NAMES;
                    String str3 = findSelectedLayer.fontName;
                    int i3 = 0;
                    // The scan records one past the index of the last matching font, so the font
                    // at index 4 gives 5 % 5 = 0 and wraps to the first. A font not in the list
                    // leaves i3 at 0 and also picks the first.
                    for (int i4 = 0; i4 < 5; i4++) {
                        if (strArr[i4].equals(str3)) {
                            i3 = i4 + 1;
                        }
                    }
                    findSelectedLayer = findSelectedLayer.withFontName(strArr[i3 % 5]);
                } else if ("sticker".equals(str2) || "shape".equals(str2)) {
                    // Sticker and shape layers open their catalog instead and publish no change.
                    // Any other kind is republished unchanged.
                    designvalue11.showCatalog(str2);
                    return;
                }
                designvalue11.notifyDesignChanged(designvalue11.design.replaceLayer(findSelectedLayer));
                return;
            case 13:
                EditorView designvalue12 = this.editor;
                Layer findSelectedLayer2 = designvalue12.findSelectedLayer();
                if (findSelectedLayer2 == null) {
                    return;
                }
                int i5 = findSelectedLayer2.color;
                int i6 = 0;
                int i7 = 0;
                // Same cycling as the fonts, but over the full PALETTE length. A colour not in the
                // palette selects PALETTE[0], and a colour listed twice advances from its last
                // occurrence.
                while (true) {
                    int[] iArr = EditorView.PALETTE;
                    if (i6 >= iArr.length) {
                        designvalue12.notifyDesignChanged(designvalue12.design.replaceLayer(findSelectedLayer2.withColor(iArr[i7 % iArr.length])));
                        return;
                    }
                    if (iArr[i6] == i5) {
                        i7 = i6 + 1;
                    }
                    i6++;
                }
            case 14:
                EditorView designvalue13 = this.editor;
                Layer findSelectedLayer3 = designvalue13.findSelectedLayer();
                if (findSelectedLayer3 == null) {
                    return;
                }
                if ("text".equals(findSelectedLayer3.kind)) {
                    Layer layer3;
                    // z2 is true when a stroke colour is set with a positive width, z3 when a
                    // shadow colour is set with a positive radius.
                    boolean z2 = findSelectedLayer3.strokeColor != null && findSelectedLayer3.strokeWidth > 0.0d;
                    boolean z3 = findSelectedLayer3.shadowColor != null && findSelectedLayer3.textShadowRadius > 0.0d;
                    // The four combinations pick a step: neither set, or only the shadow set,
                    // applies a white background; only the stroke set clears the background and
                    // sets an outline; both set clears background and outline.
                    if (!z2 && !z3) {
                        layer3 = findSelectedLayer3.withBackground(-1, 3.0d);
                    } else if (z2 && !z3) {
                        layer3 = findSelectedLayer3.withBackground(null, 0.0d).withOutline(-1442840576, 8.0d);
                    } else if (!z2) {
                        layer3 = findSelectedLayer3.withBackground(-1, 3.0d);
                    } else {
                        layer3 = findSelectedLayer3.withBackground(null, 0.0d).withOutline(null, 0.0d);
                    }
                    designvalue13.notifyDesignChanged(designvalue13.design.replaceLayer(layer3));
                    return;
                }
                return;
            case 15:
                EditorView designvalue14 = this.editor;
                Layer findSelectedLayer4 = designvalue14.findSelectedLayer();
                if (findSelectedLayer4 == null) {
                    return;
                }
                if ("text".equals(findSelectedLayer4.kind)) {
                    String str;
                    String str4 = findSelectedLayer4.alignment;
                    // Alignment cycles left, center, right. Any other value, including null,
                    // becomes left.
                    if ("left".equals(str4)) {
                        str = "center";
                    } else {
                        str = "center".equals(str4) ? "right" : "left";
                    }
                    designvalue14.notifyDesignChanged(designvalue14.design.replaceLayer(findSelectedLayer4.withAlignment(str)));
                    return;
                }
                return;
            case 16:
                EditorView designvalue15 = this.editor;
                DesignLayers designlayers5;
                if (!designvalue15.busy && (designlayers5 = designvalue15.design) != null) {
                    String str5 = designlayers5.id;
                    String[] strArr2 = ImageStudioProject.FRAME_IDENTIFIERS;
                    int i8 = 0;
                    int i9 = 0;
                    // Four frame ids are compared null-safely. The design moves to the id after
                    // the last match, wrapping at 4, and an unknown id selects the first.
                    while (true) {
                        if (i8 >= 4) {
                            str5 = strArr2[i9 % 4];
                            break;
                        }
                        String str6 = strArr2[i8];
                        if (str5 == null ? str6 == null : str5.equals(str6)) {
                            i9 = i8 + 1;
                        }
                        i8++;
                    }
                    // The chosen id is validated, then written both to the new DesignLayers and to
                    // the base layer's graphic id. A null base layer stays null.
                    String frameId = ImageStudioProject.requireFrameIdentifier(str5);
                    Layer layer4 = designlayers5.baseLayer;
                    Layer background;
                    if (layer4 == null) {
                        background = null;
                    } else {
                        background = layer4.withGraphicId(frameId);
                    }
                    designvalue15.notifyDesignChanged(new DesignLayers(frameId, background, designlayers5.layers));
                    return;
                }
                return;
            case 17:
                EditorView designvalue16 = this.editor;
                Layer findSelectedLayer5 = designvalue16.findSelectedLayer();
                if (findSelectedLayer5 == null) {
                    return;
                }
                // The selected layer's order is set to the design's current maxDepth.
                designvalue16.notifyDesignChanged(designvalue16.design.replaceLayer(findSelectedLayer5.withOrder(designvalue16.design.maxDepth())));
                return;
            default:
                this.editor.messageView.setVisibility(View.GONE);
                return;
        }
    }
}
