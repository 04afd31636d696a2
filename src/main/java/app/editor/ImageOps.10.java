package app.editor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.camera.ConstantLookups;
import app.device.IdentifierHelper;
import drawable.ShapeFactory;

public abstract class ImageOps {
    /**
     * Four vertices, each as x, y, u, v. The corners run from -1 to 1 and the texture coordinates
     * from 0 to 1, in the order bottom-left, bottom-right, top-left, top-right.
     */
    public static final float[] quadVertices = {-1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
    public static final String[] shapeNames = {"shape.rectangle", "shape.rounded_rectangle", "shape.circle", "shape.triangle", "shape.arrow_right", "shape.arrow_left", "shape.arrow_double", "shape.tag_right", "shape.pentagon", "shape.hexagon_pointed", "shape.star_five", "shape.speech_rectangle"};

    /**
     * Applies one editor parameter and commits the result through updateLayers, stamped with
     * timestampMilliseconds. It returns the layer id to select afterwards, which can be null after
     * a delete that leaves no layers. Unknown parameters or actions throw
     * IllegalArgumentException, and edits that do not fit the current layer throw
     * IllegalStateException.
     */
    public static String applyParameter(ImageStudioProject context, String parameterID, CompactValue value, long timestampMilliseconds, String selectedLayerID, String stringValue, IdentifierHelper identifierHelper) {
        DesignLayers designModel = context.readLayerState();
        List allLayers1 = designModel.allLayers();
        Layer selectedLayer = designModel.findLayer(selectedLayerID);
        // This runs before the fallback below, so toggleCutout is checked against the layer named
        // by selectedLayerID, not against a substituted layer.
        if ("layer.content".equals(parameterID)) {
            value.requireType(6);
            if ("toggleCutout".equals(value.text)) {
                if (!ImageOps.isImageLayer(selectedLayer)) {
                    throw new IllegalStateException("Select a photo first");
                }
                if (selectedLayer.locked) {
                    throw new IllegalStateException("The selected photo is locked");
                }
            }
        }
        // Any other parameter without a matching selection works on a layer taken from the end of
        // allLayers. Return values further down then carry that layer's id.
        if (selectedLayer == null && !allLayers1.isEmpty()) {
            selectedLayer = (Layer) ConstantLookups.getFromEnd(allLayers1, 1);
        }
        // Changing the selection only checks that the id exists and returns it. No layer state is
        // written.
        if ("workspace.selectedLayerID".equals(parameterID)) {
            value.requireType(1);
            String id = value.text;
            if (designModel.findLayer(id) == null) {
                throw new IllegalArgumentException("Design layer does not exist");
            }
            return id;
        } else if ("adjust.filterIdentifier".equals(parameterID)) {
            ImageOps.requireDesignLayer(selectedLayer);
            if (!ImageOps.isImageLayer(selectedLayer)) {
                throw new IllegalStateException("Selected design layer does not support filters");
            } else {
                value.requireType(1);
                String filterID = value.text;
                // The "origin" identifier clears the filter, and the intensity is then stored as
                // 0.0.
                if ("origin".equals(filterID)) {
                    filterID = null;
                }
                double filterIntensity = 0.0;
                if (filterID != null) {
                    double existing = selectedLayer.filterIntensity;
                    // Switching to another filter keeps the layer's current intensity. A layer
                    // with no stored intensity (0.0) starts at 0.65, and anything positive is
                    // raised to at least 0.01. For example, 0.8 stays 0.8 and 0.005 becomes 0.01.
                    filterIntensity = Math.max(0.01, existing == 0.0 ? 0.65 : existing);
                }
                context.updateLayers(designModel.replaceBaseLayer(selectedLayer.withFilter(filterIntensity, filterID)), timestampMilliseconds);
                return selectedLayer.layerId;
            }
        } else if ("adjust.filterIntensity".equals(parameterID)) {
            ImageOps.requireDesignLayer(selectedLayer);
            if (!ImageOps.isImageLayer(selectedLayer) || selectedLayer.filterIdentifier == null) {
                throw new IllegalStateException("Selected design layer has no active filter");
            } else {
                // An intensity can only be set while a filter is active, and it is read in the
                // range 0..1.
                context.updateLayers(designModel.replaceBaseLayer(selectedLayer.withFilter(ImageOps.readBoundedNumber(parameterID, value, 0.0, 1.0), selectedLayer.filterIdentifier)), timestampMilliseconds);
                return selectedLayer.layerId;
            }
        } else {
            Layer updated;
            String rawString;
            if (parameterID.startsWith("allPhotos.layer.")) {
                // Keeps the "layer." prefix of the nested parameter
                String nestedParameterID = parameterID.substring("allPhotos.".length());
                boolean addedLayer = false;

                for (Layer photo : (List<Layer>) designModel.allLayers()) {
                    if (ImageOps.isImageLayer(photo)) {
                        if ("layer.maskShape".equals(nestedParameterID)) {
                            value.requireType(1);
                            updated = photo.withMaskShape(value.text);
                        } else if ("layer.cornerRadius".equals(nestedParameterID)) {
                            updated = photo.withCornerRadius(ImageOps.readBoundedNumber(nestedParameterID, value, 0.0, 0.5));
                        } else if ("layer.borderWidth".equals(nestedParameterID)) {
                            double borderWidth = ImageOps.readBoundedNumber(nestedParameterID, value, 0.0, 0.04);
                            // withMaskInset takes a colour and a width. The part not being edited
                            // is read back from shadowColor or shadowOffset, so changing one never
                            // resets the other.
                            updated = photo.withMaskInset(photo.shadowColor, borderWidth);
                        } else if ("layer.borderColor".equals(nestedParameterID)) {
                            updated = photo.withMaskInset(value.asColor(), photo.shadowOffset);
                        } else {
                            if (!"layer.shadowOpacity".equals(nestedParameterID)) {
                                throw new IllegalArgumentException(ConstantLookups.concat("Unsupported design compact parameter: ", nestedParameterID));
                            }
                            double opacity = ImageOps.readBoundedNumber(nestedParameterID, value, 0.0, 1.0);
                            // Turning shadow opacity above zero on a layer with no blur also sets
                            // the blur to 0.025, so the shadow shows. Opacity 0 leaves the
                            // existing blur alone.
                            updated = photo.withShadow(opacity > 0.0 && photo.shadowBlur <= 0.0 ? 0.025 : photo.shadowBlur, opacity);
                        }

                        designModel = designModel.replaceBaseLayer(updated);
                        addedLayer = true;
                    }
                }

                // Despite its name, addedLayer here means that at least one image layer was
                // edited. A design with no photos fails, and nothing is committed.
                if (!addedLayer) {
                    throw new IllegalStateException("No photo layers are available");
                } else {
                    context.updateLayers(designModel, timestampMilliseconds);
                    return selectedLayer != null ? selectedLayer.layerId : selectedLayerID;
                }
            } else {
                if (BoundsMath.isTextParameter(parameterID)) {
                    // The id comes from the layer that may have been substituted above. The state
                    // is then re-read, and the layer is looked up again in that fresh model.
                    String selectedID = selectedLayer == null ? null : selectedLayer.layerId;
                    if (value == null) {
                        throw new NullPointerException("value");
                    } else if (timestampMilliseconds <= 0L) {
                        throw new IllegalArgumentException("timestamp is invalid");
                    } else {
                        DesignLayers currentModel = context.readLayerState();
                        Layer layer = currentModel.findLayer(selectedID);
                        boolean addedLayer;
                        if ("text.sticker".equals(parameterID)) {
                            value.requireType(1);
                            rawString = value.text;
                            // The sticker goes in at maxDepth order and, unlike the layers from
                            // "text.add", is not run through measureLayer.
                            Layer newLayer = Layer.createGraphic(currentModel.maxDepth(), "sticker", rawString);
                            context.updateLayers(currentModel.withLayer(newLayer), timestampMilliseconds);
                            return newLayer.layerId;
                        } else {
                            String layerKind;
                            if ("text.add".equals(parameterID)) {
                                value.requireType(6);
                                rawString = value.text;
                                if ("applyFrame".equals(rawString)) {
                                    addedLayer = false;
                                    if (layer != null) {
                                        layerKind = layer.kind;
                                        // Only image and cutout layers can take a frame.
                                        // "applyFrame" always sets the fixed "frame.polaroid"
                                        // identifier.
                                        if ("image".equals(layerKind) || "cutout".equals(layerKind)) {
                                            addedLayer = true;
                                        }
                                    }

                                    BoundsMath.requireState("Selected layer does not support photo frames", addedLayer);
                                    context.updateLayers(currentModel.replaceBaseLayer(BoundsMath.withFrame(layer, "frame.polaroid")), timestampMilliseconds);
                                    return layer.layerId;
                                } else {
                                    int order = currentModel.maxDepth();
                                    Layer newLayer;
                                    if ("addText".equals(rawString)) {
                                        newLayer = Layer.createText(order, stringValue);
                                    } else if ("addSticker".equals(rawString)) {
                                        newLayer = Layer.createGraphic(order, "sticker", ImageStudioProject.stickerIds[0]);
                                    } else {
                                        if (!"addShape".equals(rawString)) {
                                            throw new IllegalArgumentException(ConstantLookups.concat("Unknown text add action: ", rawString));
                                        }

                                        newLayer = Layer.createGraphic(order, "shape", ImageStudioProject.shapeIds[0]);
                                    }

                                    // No previous layer is passed, because the layer is new. The
                                    // measured copy is what gets stored, and its id is returned.
                                    Layer updatedLayer = BoundsMath.measureLayer(context, newLayer, (Layer) null, identifierHelper);
                                    context.updateLayers(currentModel.withLayer(updatedLayer), timestampMilliseconds);
                                    return updatedLayer.layerId;
                                }
                            } else if ("image.frameIdentifier".equals(parameterID)) {
                                addedLayer = false;
                                if (layer != null) {
                                    layerKind = layer.kind;
                                    if ("image".equals(layerKind) || "cutout".equals(layerKind)) {
                                        addedLayer = true;
                                    }
                                }

                                BoundsMath.requireState("Selected layer does not support photo frames", addedLayer);
                                value.requireType(1);
                                rawString = value.text;
                                // "none" removes the frame and skips the catalogue check. Any
                                // other value must be a listed frame id.
                                if ("none".equals(rawString)) {
                                    rawString = null;
                                } else {
                                    BoundsMath.requireKnownIdentifier(rawString, "frame", ImageStudioProject.frameIds);
                                }

                                context.updateLayers(currentModel.replaceBaseLayer(BoundsMath.withFrame(layer, rawString)), timestampMilliseconds);
                                return layer.layerId;
                            } else {
                                if (layer == null) {
                                    throw new IllegalStateException("No design layer is selected");
                                }

                                rawString = layer.kind;
                                boolean isText = "text".equals(rawString);
                                // addedLayer is reused here to mean that the layer is a sticker or
                                // a shape.
                                addedLayer = "sticker".equals(rawString) || "shape".equals(rawString);
                                String nestedParameterID2;
                                if ("layer.contentIdentifier".equals(parameterID)) {
                                    BoundsMath.requireState("Selected layer has no graphic collection", addedLayer);
                                    value.requireType(1);
                                    nestedParameterID2 = value.text;
                                    // The id is checked against the catalogue that matches the
                                    // layer kind: shapeIds for shapes, stickerIds for stickers.
                                    BoundsMath.requireKnownIdentifier(nestedParameterID2, "graphic", "shape".equals(rawString) ? ImageStudioProject.shapeIds : ImageStudioProject.stickerIds);
                                    updated = layer.withGraphicId(nestedParameterID2);
                                } else if ("graphic.color".equals(parameterID)) {
                                    BoundsMath.requireState("Selected layer is not a graphic", addedLayer);
                                    updated = layer.withColor(value.asColor());
                                } else {
                                    BoundsMath.requireState("Selected layer is not text", isText);
                                    if ("textStyle.text".equals(parameterID)) {
                                        value.requireType(5);
                                        updated = layer.withText(value.text);
                                    } else if ("textStyle.fontName".equals(parameterID)) {
                                        value.requireType(1);
                                        nestedParameterID2 = value.text;
                                        BoundsMath.requireKnownIdentifier(nestedParameterID2, "font", ImageStudioProject.fontNames);
                                        updated = layer.withFontName(nestedParameterID2);
                                    } else if ("textStyle.fontSize".equals(parameterID)) {
                                        updated = layer.withSize(BoundsMath.readClampedNumber(parameterID, value, 8.0, 160.0));
                                    } else if ("textStyle.color".equals(parameterID)) {
                                        updated = layer.withColor(value.asColor());
                                    } else {
                                        Integer strokeColor;
                                        if ("textStyle.strokeEnabled".equals(parameterID)) {
                                            // Text stroke is kept in fillColor (colour) and
                                            // letterSpacing (width). When it is switched on, the
                                            // colour stays as it was, or -16777216 (0xFF000000) is
                                            // used if none is set. The width is at least 2.0, so
                                            // letterSpacing 0 gives 2.0 and 5 stays 5.
                                            if (value.asToggle()) {
                                                strokeColor = layer.fillColor;
                                                int color = strokeColor == null ? -16777216 : strokeColor;
                                                updated = layer.withBackground(color, Math.max(2.0, layer.letterSpacing));
                                            } else {
                                                // A null fillColor is what marks the stroke as off.
                                                // strokeWidth below depends on that.
                                                updated = layer.withBackground((Integer) null, 0.0);
                                            }
                                        } else if ("textStyle.strokeWidth".equals(parameterID)) {
                                            BoundsMath.requireState("Text stroke is disabled", layer.fillColor != null);
                                            updated = layer.withBackground(layer.fillColor, BoundsMath.readClampedNumber(parameterID, value, 0.0, 12.0));
                                        } else if ("textStyle.strokeColor".equals(parameterID)) {
                                            // Setting a stroke colour also turns the stroke on,
                                            // with a width of at least 2.0.
                                            updated = layer.withBackground(value.asColor(), Math.max(2.0, layer.letterSpacing));
                                        } else if ("textStyle.shadowEnabled".equals(parameterID)) {
                                            // Text shadow is kept in strokeColor (colour) and
                                            // lineSpacing (radius). Switching it on keeps the
                                            // existing colour, or uses -1946157056 (0x8C000000) if
                                            // none is set, and the radius is at least 4.0.
                                            if (value.asToggle()) {
                                                strokeColor = layer.strokeColor;
                                                int color1 = strokeColor == null ? -1946157056 : strokeColor;
                                                updated = layer.withOutline(color1, Math.max(4.0, layer.lineSpacing));
                                            } else {
                                                updated = layer.withOutline((Integer) null, 0.0);
                                            }
                                        } else if ("textStyle.shadowRadius".equals(parameterID)) {
                                            BoundsMath.requireState("Text shadow is disabled", layer.strokeColor != null);
                                            updated = layer.withOutline(layer.strokeColor, BoundsMath.readClampedNumber(parameterID, value, 0.0, 30.0));
                                        } else if ("textStyle.shadowColor".equals(parameterID)) {
                                            // Setting a shadow colour turns the shadow on. The
                                            // radius is 4.0 if the shadow was off, and the stored
                                            // radius is kept as it is if it was on.
                                            double shadowRadius = 4.0;
                                            if (layer.strokeColor != null) {
                                                shadowRadius = layer.lineSpacing;
                                            }

                                            updated = layer.withOutline(value.asColor(), shadowRadius);
                                        } else if ("textStyle.lineSpacing".equals(parameterID)) {
                                            // The textStyle.lineSpacing value is stored through
                                            // withIndent, not in the lineSpacing field, which
                                            // holds the shadow radius.
                                            updated = layer.withIndent(BoundsMath.readClampedNumber(parameterID, value, 0.0, 32.0));
                                        } else if ("textStyle.alignment".equals(parameterID)) {
                                            value.requireType(1);
                                            nestedParameterID2 = value.text;
                                            BoundsMath.requireKnownIdentifier(nestedParameterID2, "alignment", new String[]{"left", "center", "right"});
                                            updated = layer.withAlignment(nestedParameterID2);
                                        } else {
                                            // Any other textStyle.* key accepted by
                                            // isTextParameter is written into fontOverride under
                                            // the key without its prefix. For example,
                                            // "textStyle.bold" becomes "bold".
                                            if (!BoundsMath.isTextParameter(parameterID) || !parameterID.startsWith("textStyle.")) {
                                                throw new IllegalArgumentException("Unsupported text compact parameter: " + parameterID);
                                            }

                                            String fieldID = parameterID.substring("textStyle.".length());
                                            updated = layer.withFontOverride(layer.fontOverride.withValue(fieldID, value));
                                        }
                                    }
                                }

                                // These keys change the text's metrics, so the layer is measured
                                // again against its previous version. Other edits keep the stored
                                // bounds.
                                boolean rasterize = Arrays.asList("textStyle.text", "textStyle.fontSize", "textStyle.fontName", "textStyle.bold", "textStyle.letterSpacing", "textStyle.lineSpacing").contains(parameterID);
                                if (rasterize) {
                                    updated = BoundsMath.measureLayer(context, updated, layer, identifierHelper);
                                }

                                context.updateLayers(currentModel.replaceLayer(updated), timestampMilliseconds);
                                return layer.layerId;
                            }
                        }
                    }
                } else if ("layer.arrange".equals(parameterID)) {
                    value.requireType(6);
                    ImageOps.requireDesignLayer(selectedLayer);
                    rawString = value.text;
                    String selectedIdentifier = selectedLayer.layerId;
                    if ("delete".equals(rawString)) {
                        // Deletion goes through promoteImageLayer. If the result equals the
                        // current model, nothing was removed and the call fails. Otherwise the
                        // next selection is taken from the end of the remaining layers, or is null
                        // when none are left.
                        DesignLayers remainingLayers = designModel.promoteImageLayer(selectedIdentifier);
                        if (remainingLayers.equals(designModel)) {
                            throw new IllegalStateException("The source layer cannot be deleted");
                        } else {
                            context.updateLayers(remainingLayers, timestampMilliseconds);
                            List remainingAllLayers = context.readLayerState().allLayers();
                            return remainingAllLayers.isEmpty() ? null : ((Layer) ConstantLookups.getFromEnd(remainingAllLayers, 1)).layerId;
                        }
                    } else if ("duplicate".equals(rawString)) {
                        // The copy is placed at maxDepth order, and the copy's id becomes the
                        // selection.
                        Layer copyLayer = selectedLayer.duplicate(designModel.maxDepth());
                        context.updateLayers(designModel.withLayer(copyLayer), timestampMilliseconds);
                        return copyLayer.layerId;
                    } else if ("swap".equals(rawString)) {
                        ArrayList<Layer> candidates = new ArrayList<>();

                        for (Layer layer : (List<Layer>) designModel.allLayers()) {
                            // Only image layers that have both assetId and secondaryAssetId set
                            // can swap.
                            if (ImageOps.isImageLayer(layer) && layer.assetId != null && layer.secondaryAssetId != null) {
                                candidates.add(layer);
                            }
                        }

                        int selectedIndex = -1;
                        if (selectedIdentifier != null) {
                            for (int index = 0; index < candidates.size(); ++index) {
                                Layer candidate = candidates.get(index);
                                if (selectedIdentifier.equals(candidate.layerId)) {
                                    selectedIndex = index;
                                    break;
                                }
                            }
                        }

                        // selectedIndex stays -1 when the selected layer is not a candidate. At
                        // least two candidates are needed so there is another one to trade with.
                        if (selectedIndex >= 0 && candidates.size() >= 2) {
                            // The selected layer trades kind and assetId with the next candidate,
                            // wrapping around. With three candidates, index 2 pairs with index 0.
                            Layer next = candidates.get((selectedIndex + 1) % candidates.size());
                            Layer swapped = selectedLayer.withSource(next.kind, next.assetId);
                            // This reads selectedLayer, not swapped, so the next layer gets the
                            // selected layer's original source.
                            Layer nextUpdated = next.withSource(selectedLayer.kind, selectedLayer.assetId);
                            context.updateLayers(designModel.replaceBaseLayer(swapped).replaceBaseLayer(nextUpdated), timestampMilliseconds);
                            return selectedIdentifier;
                        } else {
                            throw new IllegalStateException("The selected layer has no swappable slot");
                        }
                    } else if (!"moveTop".equals(rawString) && !"front".equals(rawString)) {
                        if (!"moveBottom".equals(rawString) && !"back".equals(rawString)) {
                            if ("toggleLock".equals(rawString)) {
                                boolean locked = !selectedLayer.locked;
                                // Every field is copied unchanged except locked.
                                context.updateLayers(designModel.replaceBaseLayer(selectedLayer.rebuild(selectedLayer.layerId, selectedLayer.kind,
                                        selectedLayer.graphicId, selectedLayer.text, selectedLayer.fontName, selectedLayer.size, selectedLayer.color,
                                        selectedLayer.fillColor, selectedLayer.letterSpacing, selectedLayer.strokeColor, selectedLayer.lineSpacing,
                                        selectedLayer.alignment, selectedLayer.indent, selectedLayer.offsetX, selectedLayer.offsetY, selectedLayer.width,
                                        selectedLayer.height, selectedLayer.rotation, selectedLayer.opacity, selectedLayer.order, selectedLayer.assetId,
                                        selectedLayer.secondaryAssetId, locked, selectedLayer.hidden, selectedLayer.flippedX, selectedLayer.flippedY,
                                        selectedLayer.contentMode, selectedLayer.maskX, selectedLayer.maskY, selectedLayer.cornerRadius,
                                        selectedLayer.shadowOffset, selectedLayer.shadowColor, selectedLayer.shadowBlur, selectedLayer.shadowOpacity)),
                                        timestampMilliseconds);
                                return selectedIdentifier;
                            } else if ("toggleVisibility".equals(rawString)) {
                                boolean hidden = !selectedLayer.hidden;
                                // Unlike rebuild, rebuildWithMask also carries maskShape and
                                // points. Only hidden changes.
                                context.updateLayers(designModel.replaceBaseLayer(selectedLayer.rebuildWithMask(selectedLayer.layerId, selectedLayer.kind,
                                        selectedLayer.graphicId, selectedLayer.text, selectedLayer.fontName, selectedLayer.size, selectedLayer.color,
                                        selectedLayer.fillColor, selectedLayer.letterSpacing, selectedLayer.strokeColor, selectedLayer.lineSpacing,
                                        selectedLayer.alignment, selectedLayer.indent, selectedLayer.offsetX, selectedLayer.offsetY, selectedLayer.width,
                                        selectedLayer.height, selectedLayer.rotation, selectedLayer.opacity, selectedLayer.order, selectedLayer.assetId,
                                        selectedLayer.secondaryAssetId, selectedLayer.locked, hidden, selectedLayer.flippedX, selectedLayer.flippedY,
                                        selectedLayer.contentMode, selectedLayer.maskX, selectedLayer.maskY, selectedLayer.cornerRadius,
                                        selectedLayer.shadowOffset, selectedLayer.shadowColor, selectedLayer.shadowBlur, selectedLayer.shadowOpacity,
                                        selectedLayer.maskShape, selectedLayer.points)), timestampMilliseconds);
                                return selectedIdentifier;
                            } else {
                                throw new IllegalArgumentException(ConstantLookups.concat("Unknown design arrange action: ", rawString));
                            }
                        } else {
                            // Moves the layer below the lowest order currently in use
                            int reverse = 0;
                            boolean valueForUpdate = false;

                            for (Layer layer : (List<Layer>) designModel.allLayers()) {
                                // The first layer seeds the minimum. After that, only lower orders
                                // replace it.
                                if (!valueForUpdate || layer.order < reverse) {
                                    reverse = layer.order;
                                }
                                valueForUpdate = true;
                            }

                            // With orders {3, 1, 5}, the layer moves to 0. An empty model gives
                            // -1.
                            int reverse1 = valueForUpdate ? reverse - 1 : -1;
                            context.updateLayers(designModel.replaceBaseLayer(selectedLayer.withOrder(reverse1)), timestampMilliseconds);
                            return selectedIdentifier;
                        }
                    } else {
                        // Bringing a layer to the front reuses maxDepth, the same value new and
                        // duplicated layers get.
                        context.updateLayers(designModel.replaceBaseLayer(selectedLayer.withOrder(designModel.maxDepth())), timestampMilliseconds);
                        return selectedIdentifier;
                    }
                } else if ("layer.content".equals(parameterID)) {
                    value.requireType(6);
                    ImageOps.requireDesignLayer(selectedLayer);
                    rawString = value.text;
                    if ("toggleCutout".equals(rawString) && ImageOps.isImageLayer(selectedLayer)) {
                        String newKind = "image".equals(selectedLayer.kind) ? "cutout" : "image";
                        updated = selectedLayer.rebuild(selectedLayer.layerId, newKind, selectedLayer.graphicId, selectedLayer.text,
                                selectedLayer.fontName, selectedLayer.size, selectedLayer.color, selectedLayer.fillColor, selectedLayer.letterSpacing,
                                selectedLayer.strokeColor, selectedLayer.lineSpacing, selectedLayer.alignment, selectedLayer.indent,
                                selectedLayer.offsetX, selectedLayer.offsetY, selectedLayer.width, selectedLayer.height, selectedLayer.rotation,
                                selectedLayer.opacity, selectedLayer.order, selectedLayer.assetId, selectedLayer.secondaryAssetId,
                                selectedLayer.locked, selectedLayer.hidden, selectedLayer.flippedX, selectedLayer.flippedY, selectedLayer.contentMode,
                                selectedLayer.maskX, selectedLayer.maskY, selectedLayer.cornerRadius, selectedLayer.shadowOffset,
                                selectedLayer.shadowColor, selectedLayer.shadowBlur, selectedLayer.shadowOpacity);
                    } else if ("contentFill".equals(rawString)) {
                        updated = selectedLayer.withContentMode("fill");
                    } else if ("contentFit".equals(rawString)) {
                        updated = selectedLayer.withContentMode("fit");
                    } else {
                        if ("flipHorizontal".equals(rawString)) {
                            updated = selectedLayer.withLockState(true, !selectedLayer.flippedX);
                            context.updateLayers(designModel.replaceBaseLayer(updated), timestampMilliseconds);
                            return selectedLayer.layerId;
                        }

                        if (!"addPhotos".equals(rawString) && !"replaceSelected".equals(rawString)) {
                            throw new IllegalArgumentException(ConstantLookups.concat("Unknown design content action: ", rawString));
                        }

                        // The picker actions always fail in this method.
                        throw new IllegalStateException(ShapeFactory.concat(rawString, " requires the system image picker"));
                    }
                    context.updateLayers(designModel.replaceBaseLayer(updated), timestampMilliseconds);
                    return selectedLayer.layerId;
                } else if ("layer.transformQuick".equals(parameterID)) {
                    value.requireType(6);
                    ImageOps.requireDesignLayer(selectedLayer);
                    rawString = value.text;
                    String selectedIdentifier = selectedLayer.layerId;
                    if ("rotate90".equals(rawString)) {
                        // Java's % keeps the sign of the dividend, so the result is folded into
                        // (-180, 180]. For example, 170 + 90 = 260 becomes -100, 270 + 90 = 360 %
                        // 360 = 0, and -180 + 90 = -90 passes through unchanged.
                        double rotation = (selectedLayer.rotation + 90.0) % 360.0;
                        if (rotation > 180.0) {
                            rotation -= 360.0;
                        }

                        if (rotation < -180.0) {
                            rotation += 360.0;
                        }

                        updated = selectedLayer.withRotation(rotation);
                    } else if ("flipHorizontal".equals(rawString)) {
                        // The boolean argument picks the axis: true for flippedX, false for
                        // flippedY.
                        updated = selectedLayer.withLockState(true, !selectedLayer.flippedX);
                    } else if ("flipVertical".equals(rawString)) {
                        updated = selectedLayer.withLockState(false, !selectedLayer.flippedY);
                    } else if ("alignHorizontal".equals(rawString)) {
                        double width = selectedLayer.width;
                        // Centres the layer in the unit-wide canvas. For example, width 0.4 gives
                        // offsetX 0.3. Size and offsetY are kept.
                        updated = selectedLayer.withBounds((1.0 - width) / 2.0, selectedLayer.offsetY, width, selectedLayer.height);
                    } else if ("alignVertical".equals(rawString)) {
                        double height = selectedLayer.height;
                        updated = selectedLayer.withBounds(selectedLayer.offsetX, (1.0 - height) / 2.0, selectedLayer.width, height);
                    } else if ("reset".equals(rawString)) {
                        // Reset clears rotation, both flips and cornerRadius, and puts the mask
                        // position back at (0.5, 0.5). Bounds, order and styling are kept.
                        updated = selectedLayer.rebuild(selectedLayer.layerId, selectedLayer.kind, selectedLayer.graphicId, selectedLayer.text,
                                selectedLayer.fontName, selectedLayer.size, selectedLayer.color, selectedLayer.fillColor, selectedLayer.letterSpacing,
                                selectedLayer.strokeColor, selectedLayer.lineSpacing, selectedLayer.alignment, selectedLayer.indent,
                                selectedLayer.offsetX, selectedLayer.offsetY, selectedLayer.width, selectedLayer.height, 0.0,
                                selectedLayer.opacity, selectedLayer.order, selectedLayer.assetId, selectedLayer.secondaryAssetId,
                                selectedLayer.locked, selectedLayer.hidden, false, false, selectedLayer.contentMode, 0.5, 0.5, 0.0,
                                selectedLayer.shadowOffset, selectedLayer.shadowColor, selectedLayer.shadowBlur, selectedLayer.shadowOpacity);
                    } else if (!"distributeHorizontal".equals(rawString) && !"distributeVertical".equals(rawString)) {
                        throw new IllegalArgumentException(ConstantLookups.concat("Unknown design transform action: ", rawString));
                    } else {
                        boolean horizontal = "distributeHorizontal".equals(rawString);
                        ArrayList<Layer> candidates = new ArrayList<>();

                        for (Layer layer : (List<Layer>) designModel.allLayers()) {
                            // Hidden and locked layers are neither moved nor used as end points.
                            // At least three are needed, because the first and last only anchor
                            // the spacing.
                            if (!layer.hidden && !layer.locked) {
                                candidates.add(layer);
                            }
                        }

                        if (candidates.size() < 3) {
                            throw new IllegalStateException("At least three unlocked layers are required");
                        } else {
                            Collections.sort(candidates, new LayerOrderComparator(horizontal));
                            Layer first = candidates.get(0);
                            Layer last = (Layer) ShapeFactory.getFromEnd(1, candidates);
                            double firstPosition = horizontal ? first.offsetX : first.offsetY;
                            double firstSize = horizontal ? first.width : first.height;
                            double lastPosition = horizontal ? last.offsetX : last.offsetY;
                            double lastSize = horizontal ? last.width : last.height;

                            // Centers of the outermost layers stay fixed; the rest are spaced evenly between them
                            double middle = firstSize * 0.5 + firstPosition;
                            double end = lastSize * 0.5 + lastPosition;
                            // Only the end layers' centres stay put, and the layers in between are
                            // spaced evenly. For example, centres at 0.1 and 0.9 with five
                            // candidates give a gap of 0.2, so the middle three are centred at
                            // 0.3, 0.5 and 0.7. The selected layer does not have to be among the
                            // candidates.
                            double gap = (end - middle) / (double) (candidates.size() - 1);

                            for (int index = 1; index < candidates.size() - 1; ++index) {
                                Layer item = candidates.get(index);
                                double target = middle + gap * (double) index;
                                Layer moved;
                                if (horizontal) {
                                    moved = item.withBounds(target - item.width * 0.5, item.offsetY, item.width, item.height);
                                } else {
                                    moved = item.withBounds(item.offsetX, target - item.height * 0.5, item.width, item.height);
                                }

                                designModel = designModel.replaceBaseLayer(moved);
                            }

                            // The distribute path commits and returns here, so it never reaches
                            // the shared commit below.
                            context.updateLayers(designModel, timestampMilliseconds);
                            return selectedIdentifier;
                        }
                    }
                    context.updateLayers(designModel.replaceBaseLayer(updated), timestampMilliseconds);
                    return selectedIdentifier;
                } else if ("history.undo".equals(parameterID)) {
                    EditHistory history = context.history;
                    ImageOps.expectAction("undo", value);
                    // The history is committed only when a step was actually taken. An empty undo
                    // or redo stack changes nothing.
                    if (history.stepBack()) {
                        history.commit(ImageStudioProject.stateAt(timestampMilliseconds));
                    }
                    // The caller's selection id is returned as given, without any lookup.
                    return selectedLayerID;
                } else if ("history.redo".equals(parameterID)) {
                    EditHistory history = context.history;
                    ImageOps.expectAction("redo", value);
                    if (history.stepForward()) {
                        history.commit(ImageStudioProject.stateAt(timestampMilliseconds));
                    }
                    return selectedLayerID;
                } else {
                    ImageOps.requireDesignLayer(selectedLayer);
                    if ("layer.opacity".equals(parameterID)) {
                        updated = selectedLayer.withOpacity(ImageOps.readBoundedNumber(parameterID, value, 0.0, 1.0));
                    } else if ("layer.rotationDegrees".equals(parameterID)) {
                        // Direct rotation input is read in the range -180..180, the same range
                        // rotate90 folds into.
                        updated = selectedLayer.withRotation(ImageOps.readBoundedNumber(parameterID, value, -180.0, 180.0));
                    } else if ("layer.cropFocalPoint.x".equals(parameterID)) {
                        updated = selectedLayer.withMaskPosition(ImageOps.readBoundedNumber(parameterID, value, 0.0, 1.0), selectedLayer.maskY);
                    } else if ("layer.cropFocalPoint.y".equals(parameterID)) {
                        double focalY = ImageOps.readBoundedNumber(parameterID, value, 0.0, 1.0);
                        updated = selectedLayer.withMaskPosition(selectedLayer.maskX, focalY);
                    } else if ("layer.cornerRadius".equals(parameterID)) {
                        updated = selectedLayer.withCornerRadius(ImageOps.readBoundedNumber(parameterID, value, 0.0, 0.5));
                    } else if ("layer.borderWidth".equals(parameterID)) {
                        double borderWidth = ImageOps.readBoundedNumber(parameterID, value, 0.0, 0.04);
                        // As in the all-photos branch, the border colour is kept in shadowColor
                        // and the width in shadowOffset.
                        updated = selectedLayer.withMaskInset(selectedLayer.shadowColor, borderWidth);
                    } else if ("layer.borderColor".equals(parameterID)) {
                        double borderWidth = selectedLayer.shadowOffset;
                        updated = selectedLayer.withMaskInset(value.asColor(), borderWidth);
                    } else if ("layer.shadowOpacity".equals(parameterID)) {
                        double opacity = ImageOps.readBoundedNumber(parameterID, value, 0.0, 1.0);
                        double shadowBlur = selectedLayer.shadowBlur;
                        // Same rule as the all-photos branch: positive opacity with blur <= 0 sets
                        // the blur to 0.025.
                        updated = selectedLayer.withShadow(opacity > 0.0 && shadowBlur <= 0.0 ? 0.025 : shadowBlur, opacity);
                    } else {
                        if (!"layer.maskShape".equals(parameterID)) {
                            throw new IllegalArgumentException("Unsupported design compact parameter: " + parameterID);
                        }

                        value.requireType(1);
                        updated = selectedLayer.withMaskShape(value.text);
                    }

                    context.updateLayers(designModel.replaceBaseLayer(updated), timestampMilliseconds);
                    return selectedLayer.layerId;
                }
            }
        }
    }

}
