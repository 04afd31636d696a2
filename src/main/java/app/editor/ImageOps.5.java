package app.editor;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import app.camera.ConstantLookups;
import app.json.JsonTextParser;
import com.mm.camera.editor.PhotoCorrections;
import java.io.File;

/**
 * These are static helpers for drawing editor icons into a Canvas and for expanding a saved batch
 * project into per-image workspaces.
 */
public abstract class ImageOps {

  // Quad corners as x, y, u, v.
  public static final float[] QUAD_VERTICES = {-1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F, 1.0F,
      1.0F, 1.0F, 1.0F};
  public static final String[][] STRING_GROUPS;

  public static void drawIcon(Canvas c, String slot, float cx, float cy, float size, int color, float scale, Paint p) {
    // l, t, r, b is the size-by-size square centred on (cx, cy). The fallback shapes are laid out
    // as fractions of it.
    float l = cx - size * .5f, t = cy - size * .5f, r = cx + size * .5f, b = cy + size * .5f;
    p.reset();
    p.setAntiAlias(true);
    p.setColor(color);
    p.setStyle(Paint.Style.STROKE);
    // The stroke is scaled with the icon but never thinner than 1.25 * scale. For size 24 and
    // scale 2 that gives max(2.5, 2.04) = 2.5.
    p.setStrokeWidth(Math.max(1.25f * scale, size * .085f));
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeJoin(Paint.Join.ROUND);
    // A null slot is treated like an empty key, which matches no prefix or keyword and ends in the
    // default ring-and-dot.
    String key = slot == null ? "" : slot;
    boolean portrait = false;
    if (key.startsWith("portrait.")) {
      portrait = true;
      int save = c.save();
      c.translate(cx, cy);
      // Glyphs below are authored in a 22-unit box centred on the origin. With size 44 every unit
      // becomes 2 px, and the 1.55 stroke renders about 3.1 px wide.
      c.scale(size / 22f, size / 22f);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(1.55f);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeJoin(Paint.Join.ROUND);
      // 9 is the length of "portrait.", so only the part after the prefix is matched.
      switch (key.substring(9)) {
        case "shape.vFace":
          BoundsMath.drawFaceBase(c, p);
          c.drawLine(-5f, 1f, 0f, 8f, p);
          c.drawLine(5f, 1f, 0f, 8f, p);
          break;
        case "shape.longNose":
          BoundsMath.drawNoseBase(c, p);
          c.drawLine(0f, -9f, 0f, -5f, p);
          c.drawLine(0f, 6f, 0f, 10f, p);
          break;
        case "shape.smallHead":
          BoundsMath.drawFaceBase(c, p);
          BoundsMath.drawSegment(c, p, -10f, -6f, -6f, -6f);
          BoundsMath.drawSegment(c, p, 10f, -6f, 6f, -6f);
          break;
        case "shape.forehead":
          BoundsMath.drawFaceBase(c, p);
          c.drawLine(-5f, -4f, 5f, -4f, p);
          BoundsMath.drawSegment(c, p, 0f, -5f, 0f, -10f);
          break;
        case "shape.browDistance":
          BoundsMath.drawBrowBar(c, p, -5f);
          BoundsMath.drawBrowBar(c, p, 5f);
          BoundsMath.drawSegment(c, p, -1f, 5f, -4f, 5f);
          BoundsMath.drawSegment(c, p, 1f, 5f, 4f, 5f);
          break;
        case "shape.eyeY":
          BoundsMath.drawEyeOval(c, p, -2f, 0f, 1f);
          c.drawLine(8f, -7f, 8f, 7f, p);
          BoundsMath.drawDot(c, p, 8f, -7f, 1f);
          BoundsMath.drawDot(c, p, 8f, 7f, 1f);
          break;
        case "shape.eyeHeight":
          BoundsMath.drawEyeOval(c, p, -2f, 0f, 1f);
          BoundsMath.drawSegment(c, p, 8f, 0f, 8f, -7f);
          BoundsMath.drawSegment(c, p, 8f, 0f, 8f, 7f);
          break;
        case "shape.eyeSpace":
          BoundsMath.drawEyeOval(c, p, -5f, -1f, .55f);
          BoundsMath.drawEyeOval(c, p, 5f, -1f, .55f);
          BoundsMath.drawSegment(c, p, -1f, 5f, -4f, 5f);
          BoundsMath.drawSegment(c, p, 1f, 5f, 4f, 5f);
          break;
        case "shape.canthus":
          BoundsMath.drawEyeOval(c, p, 0f, 0f, 1f);
          c.drawLine(-9f, -4f, -6f, -2f, p);
          c.drawLine(9f, -4f, 6f, -2f, p);
          break;
        case "shape.eyeStrength":
          BoundsMath.drawEyeOval(c, p, 0f, 0f, 1f);
          BoundsMath.drawSegment(c, p, -6f, 5f, -9f, 5f);
          BoundsMath.drawSegment(c, p, 6f, 5f, 9f, 5f);
          break;
        case "shape.eyeRotate":
          // A nested save means only the oval is turned by -18 degrees. The arc after the restore
          // is drawn unrotated.
          int rotate = c.save();
          c.rotate(-18f);
          BoundsMath.drawEyeOval(c, p, 0f, 0f, 1f);
          c.restoreToCount(rotate);
          BoundsMath.drawArcSegment(c, p, -8f, -9f, 8f, 9f, 30f, 65f);
          break;
        case "shape.browLength":
          BoundsMath.drawBrowBar(c, p, 0f);
          BoundsMath.drawSegment(c, p, -5f, 4f, -9f, 4f);
          BoundsMath.drawSegment(c, p, 5f, 4f, 9f, 4f);
          break;
        case "shape.browLift":
          BoundsMath.drawBrowBar(c, p, 1f);
          BoundsMath.drawSegment(c, p, 0f, -3f, 0f, -9f);
          break;
        case "shape.browTilt":
          c.drawLine(-8f, 1f, 6f, -5f, p);
          c.drawLine(-6f, 5f, 8f, -1f, p);
          break;
        case "shape.browThickness":
          BoundsMath.drawBrowBar(c, p, 0f);
          c.drawLine(-7f, -1f, 0f, -4f, p);
          c.drawLine(0f, -4f, 7f, -1f, p);
          break;
        case "shape.noseWing":
          BoundsMath.drawNoseBase(c, p);
          BoundsMath.drawSegment(c, p, -9f, 5f, -4f, 5f);
          BoundsMath.drawSegment(c, p, 9f, 5f, 4f, 5f);
          break;
        case "shape.noseBridge":
          BoundsMath.drawNoseBase(c, p);
          c.drawLine(-3f, -8f, -3f, 2f, p);
          c.drawLine(3f, -8f, 3f, 2f, p);
          break;
        case "shape.noseTip":
          BoundsMath.drawNoseBase(c, p);
          BoundsMath.drawDot(c, p, 0f, 7f, 1.7f);
          break;
        case "shape.noseY":
          BoundsMath.drawNoseBase(c, p);
          c.drawLine(8f, -6f, 8f, 6f, p);
          BoundsMath.drawDot(c, p, 8f, -6f, 1f);
          BoundsMath.drawDot(c, p, 8f, 6f, 1f);
          break;
        case "shape.noseHeight":
          BoundsMath.drawNoseBase(c, p);
          BoundsMath.drawSegment(c, p, 8f, -5f, 8f, -9f);
          BoundsMath.drawSegment(c, p, 8f, 4f, 8f, 8f);
          break;
        case "shape.noseSize":
          BoundsMath.drawNoseBase(c, p);
          BoundsMath.drawSegment(c, p, -5f, 7f, -9f, 7f);
          BoundsMath.drawSegment(c, p, 5f, 7f, 9f, 7f);
          break;
        case "shape.chin":
          BoundsMath.drawFaceBase(c, p);
          BoundsMath.drawSegment(c, p, 0f, 4f, 0f, 10f);
          break;
        case "shape.mouth":
          BoundsMath.drawMouthLine(c, p, 0f);
          break;
        case "shape.philtrum":
          c.drawLine(-2f, -7f, -2f, 1f, p);
          c.drawLine(2f, -7f, 2f, 1f, p);
          BoundsMath.drawMouthLine(c, p, 5f);
          break;
        case "shape.lipFullness":
          BoundsMath.drawMouthLine(c, p, 0f);
          BoundsMath.drawArcSegment(c, p, -6f, 0f, 6f, 9f, 5f, 170f);
          break;
        case "shape.smile":
          BoundsMath.drawMouthLine(c, p, 1f);
          BoundsMath.drawSegment(c, p, -7f, 2f, -7f, -3f);
          BoundsMath.drawSegment(c, p, 7f, 2f, 7f, -3f);
          break;
        case "shape.mouthWidth":
          BoundsMath.drawMouthLine(c, p, 0f);
          BoundsMath.drawSegment(c, p, -6f, 8f, -10f, 8f);
          BoundsMath.drawSegment(c, p, 6f, 8f, 10f, 8f);
          break;
        case "shape.narrow":
          BoundsMath.drawFaceBase(c, p);
          BoundsMath.drawSegment(c, p, -10f, 1f, -5f, 1f);
          BoundsMath.drawSegment(c, p, 10f, 1f, 5f, 1f);
          break;
        case "shape.thinning":
          BoundsMath.drawFaceBase(c, p);
          c.drawLine(-6f, -1f, -3f, 5f, p);
          c.drawLine(6f, -1f, 3f, 5f, p);
          break;
        case "skin.smooth":
          BoundsMath.drawFaceBase(c, p);
          BoundsMath.drawArcSegment(c, p, -5f, -2f, 5f, 3f, 20f, 140f);
          BoundsMath.drawArcSegment(c, p, -4f, 2f, 4f, 6f, 20f, 140f);
          break;
        case "skin.fleckFlaw":
          BoundsMath.drawDot(c, p, -3f, -2f, 2f);
          BoundsMath.drawDot(c, p, 2f, 3f, 1f);
          c.drawLine(-7f, 7f, 7f, -7f, p);
          break;
        case "skin.whiten":
          BoundsMath.drawFaceBase(c, p);
          BoundsMath.drawRing(c, p, 5f, -5f, 3f);
          break;
        case "skin.darkCircle":
          BoundsMath.drawEyeOval(c, p, 0f, -3f, 1f);
          BoundsMath.drawArcSegment(c, p, -7f, -1f, 0f, 5f, 15f, 140f);
          BoundsMath.drawArcSegment(c, p, 0f, -1f, 7f, 5f, 25f, 140f);
          break;
        case "skin.eyeBrighten":
          BoundsMath.drawEyeOval(c, p, 0f, 1f, 1f);
          BoundsMath.drawRing(c, p, 6f, -6f, 2.6f);
          break;
        case "skin.teeth":
          BoundsMath.drawMouthLine(c, p, 0f);
          c.drawLine(-5f, 1f, 5f, 1f, p);
          c.drawLine(-2f, 1f, -2f, 4f, p);
          c.drawLine(2f, 1f, 2f, 4f, p);
          break;
        case "skin.nasolabial":
          BoundsMath.drawNoseBase(c, p);
          BoundsMath.drawMouthLine(c, p, 4f);
          BoundsMath.drawArcSegment(c, p, -8f, -2f, -2f, 7f, -70f, 90f);
          BoundsMath.drawArcSegment(c, p, 2f, -2f, 8f, 7f, 160f, 90f);
          break;
        case "skin.ruddy":
          BoundsMath.drawFaceBase(c, p);
          BoundsMath.drawDot(c, p, -4f, 2f, 1.8f);
          BoundsMath.drawDot(c, p, 4f, 2f, 1.8f);
          break;
        case "skin.newWhiten":
          BoundsMath.drawRing(c, p, -4f, 0f, 4f);
          BoundsMath.drawRing(c, p, 5f, -5f, 3f);
          BoundsMath.drawDot(c, p, 5f, 5f, .9f);
          break;
        case "skin.quality":
          Path hex = new Path();
          int sides = 6;
          for (int i = 0; i < sides; i++) {
            // Starting at -pi/2 puts the first vertex straight above the centre at (0, -8). The
            // remaining five follow every 60 degrees.
            double a = -Math.PI * .5 + 2 * Math.PI * i / sides;
            float x = 0f + (float) Math.cos(a) * 8f;
            float y = 0f + (float) Math.sin(a) * 8f;
            if (i == 0) {
              hex.moveTo(x, y);
            } else {
              hex.lineTo(x, y);
            }
          }
          hex.close();
          c.drawPath(hex, p);
          BoundsMath.drawDot(c, p, 0f, 0f, 2f);
          break;
        case "skin.sharpen":
          c.drawLine(-7f, 7f, 6f, -6f, p);
          c.drawLine(-7f, 1f, -7f, -5f, p);
          c.drawLine(-7f, -5f, -1f, -5f, p);
          c.drawLine(3f, 7f, 8f, 7f, p);
          c.drawLine(8f, 7f, 8f, 2f, p);
          break;
        default:
          // An unknown portrait key falls through to the keyword chain using the full key, prefix
          // included. For example, "portrait.shape.other" contains "shape" and gets the user icon.
          portrait = false;
          break;
      }
      // This restore happens before the fallback, so fallback shapes are drawn in plain pixel
      // coordinates.
      c.restoreToCount(save);
    }
    // The fallback runs only when no portrait glyph was drawn and drawSymbol returned false.
    // Keyword tests then go in order, and the first substring match wins. So the longer keys must
    // stay above their shorter prefixes: "geometryCorrection" and "geometryTransform" before
    // "geometry", "skinTone" and "skinDetail" before "skin", "backgroundColors" before
    // "background".
    if (!portrait && !drawSymbol(c, key, cx, cy, size, scale, p)) {
      if (containsAny(key, "Position")) {
        drawCrosshair2(c, p, cx, cy, size * .5f * .86f);
      } else if (containsAny(key, "Actions")) {
        Path flow = new Path();
        flow.moveTo(r, b - (b - t) * .18f);
        flow.cubicTo(r, t + (b - t) * .34f, l + (r - l) * .38f, t + (b - t) * .24f, l + (r - l) * .18f, t + (b - t) * .5f);
        c.drawPath(flow, p);
        c.drawLine(l + (r - l) * .18f, t + (b - t) * .5f, l + (r - l) * .18f, t + (b - t) * .18f, p);
        c.drawLine(l + (r - l) * .18f, t + (b - t) * .5f, l + (r - l) * .48f, t + (b - t) * .5f, p);
      } else if (containsAny(key, "geometryCorrection", "Perspective")) {
        drawTagShape(c, p, l, t, r, b);
      } else if (containsAny(key, "geometryTransform")) {
        drawCurveArrowIcon(c, p, l, t, r, b);
      } else if (containsAny(key, "geometry", "crop", "transform")) {
        drawFrame(c, p, l, t, r, b);
      } else if (containsAny(key, "curve")) {
        drawCurve(c, p, l, t, r, b);
      } else if (containsAny(key, "hsl", "skinTone", "backgroundColors")) {
        drawCircleTriad(c, p, cx, cy, size);
      } else if (containsAny(key, "sticker", "presets")) {
        float star = size * .5f * .86f;
        Path sp = new Path();
        for (int i = 0; i < 10; i++) {
          double a = ConstantLookups.linearStep(i, Math.PI, 5.0, -Math.PI * .5);
          // Even points sit on the outer radius and odd points at 43% of it. With ten points this
          // alternates into a five-pointed star.
          float rr = i % 2 == 0 ? star : star * .43f;
          float px = cx + (float) Math.cos(a) * rr;
          float py = cy + (float) Math.sin(a) * rr;
          if (i == 0) {
            sp.moveTo(px, py);
          } else {
            sp.lineTo(px, py);
          }
        }
        sp.close();
        c.drawPath(sp, p);
      } else if (containsAny(key, "parameter", "adjust", "spacing", "intensity", "Brush")) {
        drawHandleLines(c, p, l, t, r, b);
      } else if (containsAny(key, "oneKey", "enhance", "skinDetail")) {
        drawPlusIcon(c, p, l, t, r, b);
      } else if (containsAny(key, "layout")) {
        drawRoundedColumns(c, p, l, t, r, b);
      } else if (containsAny(key, "layer")) {
        drawLayeredRects(c, p, l, t, r, b);
      } else if (containsAny(key, "mask")) {
        // The bracket arms are 28% of the box width. For size 24 that is about 6.7 px from each
        // corner.
        float d = (r - l) * .28f;
        c.drawLine(l, t, l + d, t, p);
        c.drawLine(l, t, l, t + d, p);
        c.drawLine(r, t, r - d, t, p);
        c.drawLine(r, t, r, t + d, p);
        c.drawLine(l, b, l + d, b, p);
        c.drawLine(l, b, l, b - d, p);
        c.drawLine(r, b, r - d, b, p);
        c.drawLine(r, b, r, b - d, p);
        c.drawCircle((l + r) * .5f, (t + b) * .5f, (r - l) * .18f, p);
      } else if (containsAny(key, "background")) {
        drawCheckIcon2(c, p, l, t, r, b);
      } else if (containsAny(key, "text", "makeup")) {
        c.drawLine(l + (r - l) * .18f, b - (b - t) * .18f, r - (r - l) * .15f, t + (b - t) * .15f, p);
        c.drawLine(l + (r - l) * .14f, b - (b - t) * .1f, l + (r - l) * .26f, b - (b - t) * .28f, p);
        c.drawLine(r - (r - l) * .25f, t + (b - t) * .08f, r - (r - l) * .08f, t + (b - t) * .25f, p);
      } else if (containsAny(key, "output")) {
        drawArrowShape(c, p, l, t, r, b);
      } else if (containsAny(key, "shape", "body", "skin")) {
        drawUserIcon(c, p, cx, cy, size);
      } else {
        // The default ring radius is 34% of size. The filled dot is 10% of size but never smaller
        // than scale.
        c.drawCircle(cx, cy, size * .5f * .68f, p);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy, Math.max(scale, size * .1f), p);
      }
    }
    // The shared paint is left with no path effect and in FILL style for whatever the caller draws
    // next.
    p.setPathEffect(null);
    p.setStyle(Paint.Style.FILL);
  }

  /**
   * This returns the state untouched when it already carries output photos or when no batch
   * project exists for the entry. Otherwise it returns the first item's workspace with the whole
   * batch attached under OUTPUT_PHOTOS.
   */
  public static FaceResults.EffectSettings buildCollageState(File outputDir, StudioHistoryEntry entry, FaceResults.EffectSettings state) {
    if (getOutputPhotosState(state) != null) {
      return state;
    }
    if (!getOutputBatch(outputDir).hasProject(entry.projectId)) {
      return state;
    }
    OutputBatchProject project = getOutputBatch(outputDir).loadBatchProject(entry.projectId);
    // An OUTPUT block in the state overrides the stored export settings. The project's existing
    // updatedAtMillis is kept rather than changed.
    if (state.fields.containsKey("OUTPUT")) {
      project = project.withOutputSettings(ImageStudioWorkspace.parseExportSettings(state.getObject("OUTPUT").getObject("state").toString()), project.updatedAtMillis);
    }
    FaceResults.EffectSettings result = new FaceResults.EffectSettings();
    FaceResults.ItemArray images = new FaceResults.ItemArray();
    SourceImage lead = project.firstSource();
    for (BatchItem item : project.items) {
      FaceResults.EffectSettings resultItem = new FaceResults.EffectSettings();
      resultItem.put("id", item.source.sourceId);
      resultItem.set(assetToMap(item.source), "source");
      FaceResults.EffectSettings base = state.copy();
      // These keys are dropped so per-item workspaces don't carry the batch or collage data
      // themselves.
      base.remove("OUTPUT_PHOTOS");
      base.remove("COLLAGE");
      // Point the copied workspace at this item's source instead of the lead one.
      String localized = base.toString().replace(new FaceResults.NumberStyleValue(lead.sourcePath).toString(), new FaceResults.NumberStyleValue(item.source.sourcePath).toString()).replace(new FaceResults.NumberStyleValue(lead.sha256).toString(), new FaceResults.NumberStyleValue(item.source.sha256).toString());
      FaceResults.EffectSettings workspace = JsonTextParser.parse(localized).asObject();
      // Each item gets its own export recipe, built from its own resolved settings and its own
      // source width and height.
      workspace.set(buildQuickAction(JsonTextParser.parse(PhotoCorrections.buildExportRecipe(project.resolveOutputSettings(item), project.quickAction, item.source.width, item.source.height)).asObject(), project.quickAction), "OUTPUT");
      resultItem.set(workspace, "workspace");
      images.add(resultItem);
    }
    result.set(images, "items");
    result.put("activeID", project.firstSource().sourceId);
    // The project needs at least one item here. The returned workspace is a copy of the first
    // item's, matching activeID.
    FaceResults.EffectSettings active = images.get(0).asObject().getObject("workspace").copy();
    active.set(buildQuickAction(result, project.quickAction), "OUTPUT_PHOTOS");
    return active;
  }

}
