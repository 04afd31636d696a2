/*
 * Turns one pointer gesture on the design canvas into layer edits. beginGesture records the
 * starting DesignLayers, picks the layer and handle under the pointer and sets mode; updateGesture
 * rebuilds currentState from that start on each move and returns a preview snapshot; endGesture
 * settles taps, duplication, reordering and double-tap detection and returns a single ItemSpec.
 * Pointer input is in pixels while layers store frames as fractions of the canvas, so the static
 * helpers convert between the two, build enlarged touch frames and hit-test masks. Calls must run
 * begin, any number of updates, then end; update and end throw unless a gesture is active, and the
 * last-tap fields outlive each gesture.
 */
package app.editor;

import java.util.List;

import app.camera.ClockSupplier;
import app.camera.DoubleRect;
import app.camera.ItemFilter;
import app.camera.MergeRange;
import app.device.IdentifierHelper;

/** Continuous canvas gesture controller with speculative preview and one completion record. */
public final class CanvasGestureController {
  /**
   * Mode value meaning no handle and no selection; any layer hit without a handle switches mode to
   * 2 in beginGesture.
   */
  private static final int HANDLE_NONE = 1;
  /**
   * Longest gap between two taps on the same text layer for endGesture to flag an edit request.
   */
  private static final long DOUBLE_TAP_TIMEOUT_MS = 350L;

  /**
   * Record of the last single text tap, kept across gestures and not reset by endGesture's
   * cleanup, so the next gesture can recognise a double tap; lastTapId returns to null once a
   * double tap fires or a gesture ends without a first tap.
   */
  public String lastTapId;
  public long lastTapTime;
  public double lastTapX;
  public double lastTapY;
  /**
   * Layers as they were at beginGesture; every update computes from this start and the start
   * pointer rather than accumulating, and cancel returns it unchanged.
   */
  public DesignLayers startState;
  /**
   * Preview layers after the latest update, and the base that endGesture returns when not
   * cancelled.
   */
  public DesignLayers currentState;
  /**
   * Layer id the caller targeted at begin, returned again on cancel; selectedId is the layer
   * actually hit, which can differ.
   */
  public String elementId;
  public String selectedId;
  /**
   * Layer as captured at begin (text-fitted when a measurer is present); updates read its frame as
   * the base for every move.
   */
  public Layer selectedElement;
  public Layer hoveredElement;
  public double startX;
  public double startY;
  public double canvasWidth;
  public double canvasHeight;
  public double densityPxPerDp;
  /**
   * Current interaction: 1 none, 2 body drag, 7 text width, 8 to 11 edge resize, 12 scale and
   * rotate; 3 to 6 ignore movement, and 3, 5 and 6 act on a tap in endGesture.
   */
  public int mode = HANDLE_NONE;
  public boolean active;
  public boolean moved;
  public boolean wasTapped;
  public boolean dirty;
  public double dragAngle;
  /**
   * Snap values matched by the last body drag, or null on an axis with no match; text-width and
   * scale updates clear them.
   */
  public Double pendingSnapX;
  public Double pendingSnapY;

  /**
   * When null, text sizes are estimated from character counts; otherwise layers are fitted through
   * DesignRenderer.fitTextLayer and measured through IdentifierHelper.
   */
  public final IdentifierHelper textMeasurer;
  /**
   * Read once per endGesture to time the gap between taps.
   */
  public final ClockSupplier timeSource;

  public CanvasGestureController(IdentifierHelper textMeasurer) {
    this.textMeasurer = textMeasurer;
    this.timeSource = new ClockSupplier(1);
  }

  /** Returns the closest snap whose distance stays within the threshold, keeping the previous best. */
  public static MergeRange nearestSnap(MergeRange best, double value, double[] targets, double threshold) {
    // Offset is value minus target, so adding it to the target lands it on value. The threshold
    // test is inclusive, while the strict less-than against best.lower keeps the earlier candidate
    // on a tie. Example: value 0.5, target 0.49, threshold 0.02 gives distance 0.01 and offset
    // 0.01.
    for (double target : targets) {
      double offset = value - target;
      double distance = Math.abs(offset);
      if (distance <= threshold && (best == null || distance < best.lower)) {
        best = new MergeRange(distance, offset, value, false);
      }
    }
    return best;
  }

  /** Converts the layer's normalized frame into a pixel rectangle around its centre. */
  public static RotatedRect toBounds(Layer layer, double width, double height) {
    // Centre is the fractional left or top plus half the fractional size, scaled to pixels: x 0.1
    // and width 0.2 on a 1000 px canvas give centre 200 and width 200.
    double offsetX = layer.x;
    double layerWidth = layer.width;
    double layerHeight = layer.height;
    double centerY = (0.5 * layerHeight + layer.y) * height;
    double rotation = layer.rotationDegrees;
    return new RotatedRect((layerWidth * 0.5 + offsetX) * width, centerY, layerWidth * width,
        layerHeight * height, rotation, 0);
  }

  /**
   * If min exceeds max the result is min, since max is applied first.
   */
  public static double clamp(double value, double min, double max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Null-safe; only the kinds sticker and shape count.
   */
  public static boolean isStickerOrShape(Layer layer) {
    if (layer != null) {
      String kind = layer.kind;
      if ("sticker".equals(kind) || "shape".equals(kind)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps a normalized rectangle fully on canvas with each side between 0.04 and 1.0: width 0.3 at
   * left 0.8 becomes left 0.7, and width 1.2 becomes 1.0 with left forced to 0.
   */
  public static DoubleRect clampedRect(double left, double top, double width, double height) {
    double clampedWidth = clamp(width, 0.04, 1.0);
    double clampedHeight = clamp(height, 0.04, 1.0);
    return new DoubleRect(clamp(left, 0.0, 1.0 - clampedWidth), clamp(top, 0.0, 1.0 - clampedHeight),
        clampedWidth, clampedHeight, false);
  }

  /**
   * NaN and both infinities are rejected.
   */
  public static void requireFinite(double value, String name) {
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException(name.concat(" is not finite"));
    }
  }

  /**
   * Zero counts as not positive; the finite check runs first, so infinity reports the finite
   * message.
   */
  public static void requirePositive(double value, String name) {
    requireFinite(value, name);
    if (value <= 0.0) {
      throw new IllegalArgumentException(name.concat(" must be positive"));
    }
  }

  /** Tests the point against the enlarged touch frame of a text, sticker or shape layer. */
  public static boolean containsPoint(Layer layer, double x, double y, double width, double height,
      double density) {
    // Hidden layers and layers of other kinds never match; the point is rotated by the negative
    // layer angle about the enlarged frame's centre and compared with its half extents.
    if (layer != null && !layer.isHidden && ("text".equals(layer.kind) || isStickerOrShape(layer))) {
      RotatedRect bounds = hitBounds(layer, width, height, density);
      double radians = Math.toRadians(-bounds.rotationDegrees);
      double dx = x - bounds.centerX;
      double dy = y - bounds.centerY;
      if (Math.abs(Math.cos(radians) * dx - Math.sin(radians) * dy) <= bounds.width / 2.0) {
        double rotated = Math.sin(radians) * dx;
        if (Math.abs(Math.cos(radians) * dy + rotated) <= bounds.height / 2.0) {
          return true;
        }
      }
    }
    return false;
  }

  /** Layer bounds grown to a comfortable touch size. */
  public static RotatedRect hitBounds(Layer layer, double width, double height, double density) {
    // Text frames grow by a factor tied to the on-screen font size: with unit = min side / 1000, a
    // 40-unit frame overhead is kept and the rest scales by 28 / (fontSize * unit / density). On a
    // 1000 px canvas at density 2 with fontSize 14 the factor is 4, so a 200 px wide frame yields
    // (160 * 4 + 40) / 2 = 340 px. The Math.max keeps the original size whenever the result is
    // smaller.
    RotatedRect bounds = toBounds(layer, width, height);
    boolean text = "text".equals(layer.kind);
    double boundsHeight = bounds.height;
    double boundsWidth = bounds.width;
    if (text) {
      double unit = Math.min(width, height) / 1000.0;
      double frame = 40.0 * unit;
      double scale = 28.0 / Math.max(1e-06, layer.fontSize * unit / density);
      double hitWidth = Math.max(boundsWidth, (Math.max(0.0, boundsWidth - frame) * scale + frame) / 2.0);
      double hitHeight = Math.max(boundsHeight, (Math.max(0.0, boundsHeight - frame) * scale + frame) / 2.0);
      return new RotatedRect(bounds.centerX, bounds.centerY, hitWidth, hitHeight, bounds.rotationDegrees, 0);
    }
    // Other layers scale uniformly so the shorter side reaches 72 * density px: a 48 px side at
    // density 2 gets factor 3, and frames already large enough keep factor 1.
    double scale = Math.max(1.0, 72.0 * density / Math.max(1e-06, Math.min(boundsWidth, boundsHeight)));
    return new RotatedRect(bounds.centerX, bounds.centerY, boundsWidth * scale, boundsHeight * scale,
        bounds.rotationDegrees, 0);
  }

  /** Returns the handle under the point, or HANDLE_NONE. */
  public static int hitHandle(Layer layer, double x, double y, double width, double height, double density,
      boolean canReorder) {
    // Locked, hidden or nearly transparent layers (opacity at or below 0.01) never expose handles.
    if (layer != null && !layer.isLocked && !layer.isHidden && !(layer.opacity <= 0.01)) {
      String kind = layer.kind;
      if ("text".equals(kind)) {
        return BoundsMath.findNearestAnchorFive(hitBounds(layer, width, height, density), x, y, density, canReorder);
      }
      if ("sticker".equals(kind) || "shape".equals(kind)) {
        RotatedRect bounds = hitBounds(layer, width, height, density);
        // Candidate order matters: distances use <=, so a later handle at the same distance
        // replaces an earlier one. Handle 5 is offered only when canReorder is true, and handles 5
        // and 3 read each other's anchor point.
        int[] handles = {5, 3, 6, 12, 8, 9, 10, 11};
        // Starts from the squared touch radius of 24 * density px, so anything farther away is
        // ignored.
        double bestDistance = Math.pow(48.0 * density / 2.0, 2.0);
        int best = HANDLE_NONE;
        for (int index = 0; index < 8; index++) {
          int handle = handles[index];
          if (handle != 5 || canReorder) {
            Point2D point;
            if (handle == 5) {
              point = ImageOps.handlePoint(bounds, 3);
            } else if (handle == 3) {
              point = ImageOps.handlePoint(bounds, 5);
            } else if (handle == 8) {
              // Handles 8 to 11 sit at the local points (0, -h/2), (0, h/2), (-w/2, 0) and (w/2,
              // 0), turned into canvas pixels.
              point = ImageOps.toWorldPoint(bounds, 0.0, -bounds.height / 2.0);
            } else if (handle == 9) {
              point = ImageOps.toWorldPoint(bounds, 0.0, bounds.height / 2.0);
            } else if (handle == 10) {
              point = ImageOps.toWorldPoint(bounds, -bounds.width / 2.0, 0.0);
            } else if (handle == 11) {
              point = ImageOps.toWorldPoint(bounds, bounds.width / 2.0, 0.0);
            } else {
              point = ImageOps.handlePoint(bounds, handle);
            }
            double distanceX = Math.pow(x - point.x, 2.0);
            double distance = Math.pow(y - point.y, 2.0) + distanceX;
            if (distance <= bestDistance) {
              bestDistance = distance;
              best = handle;
            }
          }
        }
        return best;
      }
      if (isStickerOrShape(layer)) {
        return BoundsMath.findNearestAnchorFour(toBounds(layer, width, height), x, y, density);
      }
    }
    return HANDLE_NONE;
  }

  public static boolean hasMultipleLayers(DesignLayers state) {
    // limit(2) stops counting after two layers pass ItemFilter(1); the result decides whether
    // handle 5 can be hit.
    return state != null && state.allLayers().stream().filter(new ItemFilter(1)).limit(2L).count() > 1L;
  }

  /** Returns the topmost visible layer whose mask contains the point. */
  public static Layer hitTestElement(DesignLayers state, double x, double y, double width, double height,
      IdentifierHelper textMeasurer) {
    // Validates inputs up front, so a NaN pointer or a zero-sized canvas throws instead of
    // silently missing.
    if (state == null) throw new NullPointerException("state");
    requireFinite(x, "x");
    requireFinite(y, "y");
    requirePositive(width, "canvasWidth");
    requirePositive(height, "canvasHeight");
    List<Layer> layers = state.allLayers();
    // Walks the list from its end, so the last layer in list order wins where layers overlap; the
    // original layer, not the fitted copy, is returned.
    for (int index = layers.size() - 1; index >= 0; index--) {
      Layer layer = layers.get(index);
      Layer measured = textMeasurer == null ? layer : DesignRenderer.fitTextLayer(layer, width, height);
      boolean hit = false;
      // Hidden, nearly transparent and zero-area layers are skipped.
      if (!measured.isHidden && !(measured.opacity <= 0.01)) {
        double layerWidth = measured.width * width;
        double layerHeight = measured.height * height;
        if (!(layerWidth <= 0.0) && !(layerHeight <= 0.0)) {
          double centerX = (measured.width * 0.5 + measured.x) * width;
          double centerY = (measured.height * 0.5 + measured.y) * height;
          double radians = Math.toRadians(-measured.rotationDegrees);
          double dx = x - centerX;
          double dy = y - centerY;
          // Undoes the rotation about the frame centre; the flips then mirror the local axes so
          // the mask is tested in unflipped space.
          double localX = Math.cos(radians) * dx - Math.sin(radians) * dy;
          double rotated = Math.sin(radians) * dx;
          double localY = Math.cos(radians) * dy + rotated;
          if (measured.isHorizontallyFlipped) {
            localX *= -1.0;
          }
          if (measured.isVerticallyFlipped) {
            localY *= -1.0;
          }
          // Maps the frame to 0..1 on both axes; points outside this square miss before any mask
          // test.
          double normalizedX = localX / layerWidth + 0.5;
          double normalizedY = localY / layerHeight + 0.5;
          if (!(normalizedX < 0.0) && !(normalizedX > 1.0) && !(normalizedY < 0.0) && !(normalizedY > 1.0)) {
            String shape = measured.maskShape;
            // Circle masks become an ellipse inscribed in the frame once the coordinates are
            // rescaled to -1..1.
            if ("circle".equals(shape)) {
              double circleX = (normalizedX - 0.5) * 2.0;
              double circleY = (normalizedY - 0.5) * 2.0;
              hit = circleY * circleY + circleX * circleX <= 1.0;
            } else if (("polygon".equals(shape) || "irregular".equals(shape))
                && measured.maskPoints.size() >= 3) {
              // Even-odd ray casting over the normalized polygon outline.
              List<NormalizedPoint> points = measured.maskPoints;
              // Each edge whose endpoints straddle the point's y toggles hit when the crossing
              // lies right of the point; masks with fewer than three points fall through to the
              // rounded rectangle.
              int previous = points.size() - 1;
              for (int current = 0; current < points.size(); previous = current++) {
                NormalizedPoint currentPoint = points.get(current);
                NormalizedPoint previousPoint = points.get(previous);
                if ((currentPoint.fractionY > normalizedY) != (previousPoint.fractionY > normalizedY)
                    && normalizedX < (normalizedY - currentPoint.fractionY) * (previousPoint.fractionX - currentPoint.fractionX)
                        / (previousPoint.fractionY - currentPoint.fractionY) + currentPoint.fractionX) {
                  hit = !hit;
                }
              }
            } else {
              // Rounded rectangle: compare against the nearest corner circle centre.
              double radius = Math.min(layerWidth, layerHeight) * measured.cornerRadius;
              // Radius is cornerRadius times the shorter side in pixels; the point is clamped into
              // the rectangle inset by the radius and must lie within radius of that clamped
              // point. Example: a 100x50 frame with cornerRadius 0.2 gives radius 10, and local
              // point (2, 2) is sqrt(128) from (10, 10), so it misses. A zero radius accepts the
              // whole frame.
              if (!(radius <= 0.0)) {
                double pointX = normalizedX * layerWidth;
                double pointY = normalizedY * layerHeight;
                double nearestX = pointX < radius ? radius
                    : (pointX > layerWidth - radius ? layerWidth - radius : pointX);
                double nearestY = pointY < radius ? radius
                    : (pointY > layerHeight - radius ? layerHeight - radius : pointY);
                double cornerX = pointX - nearestX;
                double cornerY = pointY - nearestY;
                hit = cornerY * cornerY + cornerX * cornerX <= radius * radius;
              } else {
                hit = true;
              }
            }
          }
        }
      }
      if (hit) {
        return layer;
      }
    }
    return null;
  }

  /**
   * Starts a gesture and returns its first snapshot. Resets all per-gesture state before reading
   * the target, and also validates density, since later thresholds scale with it.
   */
  public ItemSpec beginGesture(DesignLayers state, String targetId, double x, double y, double width,
      double height, double density) {
    if (state == null) throw new NullPointerException("state");
    requireFinite(x, "x");
    requireFinite(y, "y");
    requirePositive(width, "canvasWidth");
    requirePositive(height, "canvasHeight");
    requirePositive(density, "densityPxPerDp");
    startState = state;
    elementId = targetId;
    currentState = state;
    canvasWidth = width;
    canvasHeight = height;
    densityPxPerDp = density;
    startX = x;
    startY = y;
    active = true;
    moved = false;
    wasTapped = false;
    dirty = false;
    pendingSnapX = null;
    pendingSnapY = null;
    // Handle detection runs on the targeted layer only, using the fitted copy so text frames match
    // their measured size.
    Layer target = state.findLayer(elementId);
    Layer measured = textMeasurer == null ? target : DesignRenderer.fitTextLayer(target, width, height);
    mode = hitHandle(measured, x, y, width, height, density, hasMultipleLayers(state));
    // Without a handle, selection falls back to the layer hitTestElement finds, then to the
    // target's enlarged touch frame, so small items stay selectable just outside their mask.
    selectedElement = mode == HANDLE_NONE ? hitTestElement(state, x, y, width, height, textMeasurer) : measured;
    if (selectedElement == null && containsPoint(measured, x, y, width, height, density)) {
      selectedElement = measured;
    }
    // Refits the selection so later updates start from measured text bounds.
    if (textMeasurer != null && selectedElement != null) {
      selectedElement = DesignRenderer.fitTextLayer(selectedElement, width, height);
    }
    // A selection with no handle becomes a body drag (mode 2); with no selection mode stays 1 and
    // updates return snapshots unchanged.
    if (selectedElement != null && mode == HANDLE_NONE) {
      mode = 2;
    }
    selectedId = selectedElement == null ? null : selectedElement.layerId;
    hoveredElement = null;
    dragAngle = 0.0;
    return snapshot();
  }

  /**
   * Applies the pointer offset from the start point to the selection's start frame and returns a
   * preview; the result depends only on the start and current pointer, not on earlier updates.
   */
  public ItemSpec updateGesture(double x, double y) {
    requireActive();
    requireFinite(x, "x");
    requireFinite(y, "y");
    if (selectedElement == null) return snapshot();
    double deltaX = x - startX;
    double deltaY = y - startY;
    // Movement within the slop keeps the gesture a tap: 6 dp for most modes, 0.5 px for modes 7
    // and 12. At density 2 a drag must exceed 12 px; once moved is set it stays set for the
    // gesture.
    double threshold = mode == 7 || mode == 12
        ? 0.5
        : densityPxPerDp * 6.0;
    if (!moved && Math.hypot(deltaX, deltaY) <= threshold) return snapshot();
    moved = true;
    Layer layer = selectedElement;
    if (layer.isLocked) return snapshot();
    // These modes act only as taps: endGesture handles them only while moved is false, so a drag
    // leaves the layers as they were.
    if (mode == 3 || mode == 4 || mode == 5 || mode == 6) return snapshot();
    if (mode == 7) {
      RotatedRect bounds = toBounds(layer, canvasWidth, canvasHeight);
      // The pointer offset is added to the position of anchor 7, so the handle follows the pointer
      // without jumping to it.
      double centerX = x + ImageOps.handlePoint(toBounds(layer, canvasWidth, canvasHeight), 7).x - startX;
      double centerY = y + ImageOps.handlePoint(toBounds(layer, canvasWidth, canvasHeight), 7).y - startY;
      // Text width handle: the width follows the pointer and the height follows the wrapped line count.
      double padding = canvasWidth * 1.0E-6;
      double currentText = layer.width * canvasWidth;
      double rendered;
      if (textMeasurer == null) {
        // Estimate without a measurer: the longest line's code points times fontSize, scaled by
        // min side / 1000, times 0.65, plus 2 px. Ten characters at fontSize 40 on a 1000 px
        // canvas give 262 px.
        int columns = 1;
        for (String line : layer.text.split("\n", -1)) {
          columns = Math.max(columns, line.codePointCount(0, line.length()));
        }
        double textExtent = columns * layer.fontSize;
        rendered = Math.min(canvasWidth, canvasHeight) * textExtent / 1_000.0 * 0.65 + 2.0;
      } else {
        rendered = IdentifierHelper.measureTextWidth(layer, canvasWidth, canvasHeight);
      }
      double maxValue = Math.max(currentText, rendered);
      ImageOps.requireFinite(centerX, "pointerX");
      ImageOps.requireFinite(centerY, "pointerY");
      ImageOps.requirePositive(padding, "minimumWidth");
      ImageOps.requirePositive(maxValue, "maximumWidth");
      if (maxValue < padding) {
        throw new IllegalArgumentException("maximumWidth is smaller than minimumWidth");
      }
      // The pointer's local x minus the left edge (-width / 2) is the new width, so dragging pulls
      // the right side while the left stays put.
      Point2D local = ImageOps.toLocalPoint(bounds, centerX, centerY);
      double leftSide = -bounds.width * 0.5;
      double newWidth = Math.max(padding, Math.min(maxValue, local.x - leftSide));
      // Keep the left edge fixed while the width changes.
      Point2D anchoredWorld = ImageOps.toWorldPoint(bounds, newWidth * 0.5 + leftSide, 0.0);
      double normalizedWidth = newWidth / canvasWidth;
      double heightPx;
      if (textMeasurer == null) {
        // Estimated height wraps each line at charsPerLine and adds 1.4 times the font size plus
        // lineSpacing per line. With fontPx 40 and a 130 px width, charsPerLine is 5, so a
        // 12-character line takes 3 lines.
        double fontPx = Math.min(canvasWidth, canvasHeight) * layer.fontSize / 1_000.0;
        double charsPerLine = Math.max(1.0, canvasWidth * normalizedWidth / Math.max(1.0, fontPx * 0.65));
        int lineCount = 0;
        for (String line : layer.text.split("\n", -1)) {
          lineCount += Math.max(1, (int) Math.ceil(line.codePointCount(0, line.length()) / charsPerLine));
        }
        heightPx = (fontPx * 1.4 + layer.lineSpacing) * lineCount + 2.0;
      } else {
        heightPx = IdentifierHelper.measureTextHeight(layer, normalizedWidth * canvasWidth, canvasWidth,
            canvasHeight);
      }
      double normalizedHeight = clamp(heightPx / canvasHeight, 1.0E-6, 1024.0);
      // The height change shifts the centre by half its amount along the rotated vertical axis so
      // the top edge does not move.
      double cosine = Math.cos(Math.toRadians(layer.rotationDegrees));
      double sine = Math.sin(Math.toRadians(layer.rotationDegrees));
      double heightDelta = (normalizedHeight - layer.height) * canvasHeight;
      double centerOffsetX = -sine * heightDelta / 2.0;
      double centerOffsetY = cosine * heightDelta / 2.0;
      // Bounds come from the start-frame layer but are applied to the current copy of the
      // selection, with fontSize reset to its start value.
      Layer selected = findSelected();
      if (selected != null) {
        currentState = currentState.replaceBaseLayer(selected.withBounds(
            anchoredWorld.x / canvasWidth - normalizedWidth * 0.5 + centerOffsetX / canvasWidth,
            anchoredWorld.y / canvasHeight - normalizedHeight * 0.5 + centerOffsetY / canvasHeight,
            normalizedWidth,
            normalizedHeight).withSize(layer.fontSize));
      }
      pendingSnapX = null;
      pendingSnapY = null;
      return snapshot();
    }
    // Edge resize: the drag is projected onto the layer's rotated axis, and modes 8 and 10 invert
    // it so their drags grow or shrink from the other side. The centre moves by half the change
    // along that axis, keeping the opposite edge fixed. Example: width 0.2 at x 0 on a 1000 px
    // canvas, mode 11, 50 px drag right, no rotation: width 0.25, centre 0.125, x stays 0.
    if (mode == 8 || mode == 9 || mode == 10 || mode == 11) {
      boolean horizontal = mode == 10 || mode == 11;
      boolean negative = mode == 8 || mode == 10;
      double radians = Math.toRadians(layer.rotationDegrees);
      double projected = horizontal
          ? deltaX * Math.cos(radians) + deltaY * Math.sin(radians)
          : -deltaX * Math.sin(radians) + deltaY * Math.cos(radians);
      double axisSize = horizontal ? layer.width : layer.height;
      double delta = (negative ? -projected : projected) / (horizontal ? canvasWidth : canvasHeight);
      // Size stays between 1e-6 and 1024 canvas fractions; deltaPixels uses the clamped size so
      // the centre shift matches it.
      double newSize = clamp(axisSize + delta, 1.0E-6, 1024.0);
      double deltaPixels = (newSize - axisSize) * (negative ? -0.5 : 0.5) *
          (horizontal ? canvasWidth : canvasHeight);
      double newWidth = horizontal ? newSize : layer.width;
      double newHeight = horizontal ? layer.height : newSize;
      double centerX = layer.x + layer.width / 2.0 +
          (horizontal ? deltaPixels * Math.cos(radians) : -deltaPixels * Math.sin(radians)) / canvasWidth;
      double centerY = layer.y + layer.height / 2.0 +
          (horizontal ? deltaPixels * Math.sin(radians) : deltaPixels * Math.cos(radians)) / canvasHeight;
      currentState = currentState.replaceBaseLayer(layer
          .withBounds(centerX - newWidth / 2.0, centerY - newHeight / 2.0, newWidth, newHeight));
      return snapshot();
    }
    // Scale and rotate: computeHandleTransform yields the scale in x and the added rotation in
    // degrees in y. Limits keep text fontSize at most 65536 and at least 8, or unshrunk when
    // already below 8, and keep both sides of other layers between 1e-6 and 1024.
    if (mode == 12) {
      boolean textScale = "text".equals(layer.kind);
      double scaleMinimum = textScale
          ? Math.min(1.0, 8.0 / layer.fontSize)
          : Math.max(1.0E-6 / layer.width, 1.0E-6 / layer.height);
      double scaleMaximum = textScale
          ? 65536.0 / layer.fontSize
          : Math.min(1024.0 / layer.width, 1024.0 / layer.height);
      Point2D scaleRotation = ImageOps.computeHandleTransform(
          toBounds(layer, canvasWidth, canvasHeight), startX, startY, x, y,
          scaleMinimum, scaleMaximum);
      Layer selected = findSelected();
      if (selected != null) {
        double scale = scaleRotation.x;
        double rotationDegrees = scaleRotation.y;
        Layer scaled;
        if (textScale) {
          // Text scales only the part of its frame beyond the fixed 40-unit overhead: on a 1000 px
          // canvas a 240 px frame at scale 2 becomes 200 * 2 + 40 = 440 px. Font size, lineSpacing
          // and letterSpacing scale by the same factor.
          double frameOverhead = Math.min(canvasWidth, canvasHeight) * 40.0 / 1_000.0;
          double measuredWidth = Math.max(1.0E-6, layer.width * canvasWidth - frameOverhead) * scale
              + frameOverhead;
          double newWidth = measuredWidth / canvasWidth;
          double measuredHeight = Math.max(1.0E-6, layer.height * canvasHeight - frameOverhead) * scale
              + frameOverhead;
          double newHeight = measuredHeight / canvasHeight;
          // Keep the frame centred while scaling.
          scaled = selected.withBounds(
              layer.x + (layer.width - newWidth) / 2.0,
              layer.y + (layer.height - newHeight) / 2.0,
              newWidth,
              newHeight)
              .withSize(layer.fontSize * scale)
              .withIndent(layer.lineSpacing * scale);
          TextStyle style = layer.textStyle;
          scaled = scaled.withFontOverride(style.withChange(
              "letterSpacing", CompactValue.numberOf(style.letterSpacing * scale)));
          scaled = scaled.withRotation(layer.rotationDegrees + rotationDegrees);
        } else {
          double newWidth = layer.width * scale;
          double newHeight = layer.height * scale;
          scaled = selected.withBounds(layer.x + layer.width * 0.5 - newWidth * 0.5,
              layer.y + layer.height * 0.5 - newHeight * 0.5, newWidth, newHeight)
              .withRotation(layer.rotationDegrees + rotationDegrees);
        }
        currentState = currentState.replaceBaseLayer(scaled);
      }
      pendingSnapX = null;
      pendingSnapY = null;
      return snapshot();
    }
    // Body drag: text, stickers and shapes may slide partly off the canvas (left between -width
    // and 1); other layers stay fully inside with the minimum size clampedRect enforces.
    // DoubleRect's right and bottom hold width and height here.
    DoubleRect proposed;
    if ("text".equals(layer.kind) || isStickerOrShape(layer)) {
      proposed = new DoubleRect(
          clamp(layer.x + deltaX / canvasWidth, -layer.width, 1.0),
          clamp(layer.y + deltaY / canvasHeight, -layer.height, 1.0),
          layer.width,
          layer.height,
          false);
    } else {
      proposed = clampedRect(
          layer.x + deltaX / canvasWidth,
          layer.y + deltaY / canvasHeight,
          layer.width,
          layer.height);
    }
    // Snap radius is 7 dp turned into each axis's fraction: density 2 on a 700 px wide canvas
    // gives 14 px, or 0.02.
    double fullViewportSnap = densityPxPerDp * 7.0;
    double xThreshold = fullViewportSnap / canvasWidth;
    double yThreshold = fullViewportSnap / canvasHeight;
    // The moved frame's left edge, centre and right edge are the candidates; the canvas edges and
    // centre are tried first, then the edges and centres of every other layer that is not hidden,
    // keeping the single closest match per axis.
    double[] xTargets = new double[] {proposed.left, proposed.left + proposed.right * 0.5,
        proposed.left + proposed.right};
    double[] yTargets = new double[] {proposed.top, proposed.top + proposed.bottom * 0.5,
        proposed.top + proposed.bottom};
    double[] reference = new double[] {0.0, 0.5, 1.0};
    MergeRange bestX = null;
    MergeRange bestY = null;
    for (double value : reference) {
      bestX = nearestSnap(bestX, value, xTargets, xThreshold);
      bestY = nearestSnap(bestY, value, yTargets, yThreshold);
    }
    for (Layer other : currentState.allLayers()) {
      // The selected layer and hidden layers never act as snap guides.
      if (other.layerId.equals(selectedId) || other.isHidden) continue;
      double[] otherX = new double[] {other.x, other.x + other.width * 0.5,
          other.x + other.width};
      double[] otherY = new double[] {other.y, other.y + other.height * 0.5,
          other.y + other.height};
      for (double value : otherX) bestX = nearestSnap(bestX, value, xTargets, xThreshold);
      for (double value : otherY) bestY = nearestSnap(bestY, value, yTargets, yThreshold);
    }
    boolean allowOffscreen =
        (layer != null && "text".equals(layer.kind)) || isStickerOrShape(layer);
    // Shift the rectangle by the nearest snap offset.
    double snappedLeft = proposed.left + (bestX == null ? 0.0 : bestX.upper);
    double snappedTop = proposed.top + (bestY == null ? 0.0 : bestY.upper);
    DoubleRect snapped;
    if (allowOffscreen) {
      snapped = new DoubleRect(
          clamp(snappedLeft, -proposed.right, 1.0),
          clamp(snappedTop, -proposed.bottom, 1.0),
          proposed.right,
          proposed.bottom,
          false);
    } else {
      snapped = clampedRect(snappedLeft, snappedTop, proposed.right, proposed.bottom);
    }
    // Pending snap values are stored only after the state is replaced, and stay null on an axis
    // with no match.
    Double nextPendingX = bestX == null ? null : bestX.ratio;
    Double nextPendingY = bestY == null ? null : bestY.ratio;
    Layer selected = findSelected();
    if (selected != null) {
      Layer updated = selected.withBounds(snapped.left, snapped.top, snapped.right, snapped.bottom);
      // Text keeps its start fontSize so repeated updates do not drift.
      if ("text".equals(selected.kind)) {
        updated = updated.withSize(layer.fontSize);
      }
      currentState = currentState.replaceBaseLayer(updated);
    }
    pendingSnapX = nextPendingX;
    pendingSnapY = nextPendingY;
    return snapshot();
  }

  /**
   * Finishes the gesture and returns its only result with pushHistory; each gesture field except
   * the last-tap record is reset afterwards, so a new beginGesture is needed before further
   * updates.
   */
  public ItemSpec endGesture(boolean cancelled) {
    requireActive();
    // Cancel restores the start layers and the originally targeted id, and skips every tap action
    // below.
    DesignLayers source = cancelled ? startState : currentState;
    String id = cancelled ? elementId : selectedId;
    // A tap in mode 3 on an unlocked layer promotes it from the start state and clears the
    // returned selection.
    if (!cancelled && !moved && mode == 3 && selectedElement != null && !selectedElement.isLocked) {
      source = startState.promoteImageLayer(selectedElement.layerId);
      id = null;
    }
    if (!cancelled && !moved && selectedElement != null && !selectedElement.isLocked) {
      // A tap in mode 6 duplicates the selection only while there are fewer than 100 layers and,
      // for non-text layers, fewer than 64 matching ItemFilter(2); the copy becomes the returned
      // selection.
      if (mode == 6 && source.allLayers().size() < 100
          && ("text".equals(selectedElement.kind)
              || source.allLayers().stream().filter(new ItemFilter(2)).count() < 64L)) {
        Layer copy = selectedElement.duplicate(source.maxDepth());
        source = source.withLayer(copy);
        id = copy.layerId;
      } else if (mode == 5) {
        List<Layer> layers = source.allLayers();
        for (int index = 0; index + 1 < layers.size(); index++) {
          if (layers.get(index).layerId.equals(selectedElement.layerId)) {
            Layer next = layers.get(index + 1);
            source = source.replaceBaseLayer(selectedElement.withOrder(next.zIndex));
            source = source.replaceBaseLayer(next.withOrder(selectedElement.zIndex));
            break;
          }
        }
      }
    }
    // changed compares the final layers with the start, so a promote or duplicate counts even
    // though nothing moved.
    boolean changed = !startState.equals(source);
    Layer selected = source == null || id == null ? null : source.findLayer(id);
    // Double tap: a second unmoved body-drag tap on the same unlocked text layer, within 350 ms
    // and 24 dp of the previous tap's start point, requests editing. A first tap is recorded; any
    // other outcome clears the record, so a third tap starts a new pair.
    boolean textTap = !cancelled && !moved && selected != null && !selected.isLocked &&
        "text".equals(selected.kind) && mode == 2;
    long now = timeSource.getAsLong();
    boolean editRequested = textTap && selected.layerId.equals(lastTapId) &&
        now - lastTapTime <= DOUBLE_TAP_TIMEOUT_MS &&
        Math.hypot(startX - lastTapX, startY - lastTapY) <= 24.0 * densityPxPerDp;
    if (textTap && !editRequested) {
      lastTapId = selected.layerId;
      lastTapTime = now;
      lastTapX = startX;
      lastTapY = startY;
    } else {
      lastTapId = null;
    }
    boolean pushHistory = changed && !cancelled;
    // Built before the reset so it captures the final mode; history is pushed only for changed,
    // uncancelled gestures.
    ItemSpec result =
        new ItemSpec(source, id, null, null, changed, pushHistory, editRequested, mode);
    startState = null;
    currentState = null;
    selectedElement = null;
    hoveredElement = null;
    selectedId = null;
    pendingSnapX = null;
    pendingSnapY = null;
    active = false;
    moved = false;
    wasTapped = false;
    dirty = false;
    mode = HANDLE_NONE;
    return result;
  }

  /**
   * Guards update and end, so calls before beginGesture or after endGesture throw
   * IllegalStateException.
   */
  public void requireActive() {
    if (!active) throw new IllegalStateException("No active canvas gesture");
  }

  /**
   * Looks the selection up in the latest preview state, so edits apply to its current copy; null
   * when nothing is selected.
   */
  public Layer findSelected() {
    return currentState == null || selectedId == null ? null : currentState.findLayer(selectedId);
  }

  /**
   * Preview result: changed is true once the preview differs from the start, while the history and
   * edit flags are always false. Needs startState set, so it works only during a gesture.
   */
  public ItemSpec snapshot() {
    return new ItemSpec(currentState, selectedId, pendingSnapX, pendingSnapY,
        !startState.equals(currentState), false, false, mode);
  }
}
