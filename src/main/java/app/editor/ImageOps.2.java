package app.editor;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import app.camera.OutputLimits;
import backend.StageBackend;
import collage.CollageTransaction;
import com.mm.camera.editor.CollageProjectUtil;
import com.mm.camera.editor.ImageStudioActivity;
import commit.CommitResult;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import parser.StyleParser;
import app.editor.EffectSettings;
import app.editor.NullStyleValue;
import style.StyleValue;

public abstract class ImageOps {
    /**
     * Four vertices of x, y, u, v covering clip space, ordered so consecutive triples form the two
     * triangles of a strip.
     */
    public static final float[] quadVertices = {-1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F,
            1.0F, 1.0F, 1.0F, 1.0F, 1.0F};
    public static final String[] shapeNames = {"shape.rectangle", "shape.rounded_rectangle", "shape.circle",
            "shape.triangle", "shape.arrow_right", "shape.arrow_left", "shape.arrow_double", "shape.tag_right",
            "shape.pentagon", "shape.hexagon_pointed", "shape.star_five", "shape.speech_rectangle"};
    public static final String[][] presetTable;

    /**
     * Deletion failures are attached to the given failure instead of replacing it. Null entries
     * and files that no longer exist are skipped.
     */
    public static void deleteUncommittedSources(List sources, Exception failure) {
        for (File file : (List<File>) sources) {
            if (file != null && file.exists() && !file.delete()) {
                failure.addSuppressed(
                        new IOException("Unable to remove uncommitted Image Studio source " + file.getName()));
            }
        }
    }

    public static boolean isImageLayer(DesignLayer layer) {
        if (layer != null) {
            String kind = layer.kind;
            if ("image".equals(kind) || "cutout".equals(kind)) {
                return true;
            }
        }
        return false;
    }

    /** Returns the scale (x) and rotation delta in degrees (y) of a handle drag around the rectangle's center. */
    public static Point2D computeHandleTransform(RotatedRect rect, double startX, double startY, double currentX,
            double currentY, double minimumScale, double maximumScale) {
        // Rejects non-finite points and a scale range that is empty or not positive.
        requireFinite(startX, "startX");
        requireFinite(startY, "startY");
        requireFinite(currentX, "currentX");
        requireFinite(currentY, "currentY");
        requirePositive(minimumScale, "minimumScale");
        requirePositive(maximumScale, "maximumScale");
        if (maximumScale < minimumScale) {
            throw new IllegalArgumentException("maximumScale is smaller than minimumScale");
        }
        double centerX = rect.centerX;
        double startDx = startX - centerX;
        double centerY = rect.centerY;
        double startDy = startY - centerY;
        double startDistance = Math.hypot(startDx, startDy);
        // A start under 1 px from the centre would make the ratio unstable. The divisor is kept at
        // 1 or more.
        if (startDistance < 1.0) {
            // Too close to the center: measure from the handle instead
            Point2D handle = handlePoint(rect, 12);
            startDx = handle.x - centerX;
            startDy = handle.y - centerY;
            startDistance = Math.max(1.0, Math.hypot(startDx, startDy));
        }
        double currentDx = currentX - centerX;
        double currentDy = currentY - centerY;
        // Scale is the ratio of current to start distance from the centre: start 50 px and current
        // 100 px gives 2, clamped to the range.
        double scale = Math.max(minimumScale, Math.min(maximumScale, Math.hypot(currentDx, currentDy) / startDistance));
        double startAngle = Math.toDegrees(Math.atan2(startDy, startDx));
        double rotation = Math.toDegrees(Math.atan2(currentDy, currentDx)) - startAngle;
        // Wraps into -180..180, so a drag across the ±180 line yields a small delta instead of
        // about 360.
        while (rotation > 180.0) {
            rotation -= 360.0;
        }
        while (rotation < -180.0) {
            rotation += 360.0;
        }
        return new Point2D(scale, rotation, false);
    }

    public static void makeBackgroundTransparent(EffectSettings project) {
        // A missing background object is created. The asset and texture are cleared with explicit
        // nulls rather than removed.
        EffectSettings background = copyOrEmpty(project.getObject("background"));
        background.putString("kind", "transparent");
        NullStyleValue none = NullStyleValue.INSTANCE;
        background.put(none, "assetID");
        background.put(none, "textureIdentifier");
        background.putNumber("textureOpacity", 1);
        Integer zero = 0;
        background.putNumber("blurRadius", zero);
        background.putNumber("brightness", zero);
        project.put(background, "background");
        // PNG keeps the alpha channel, which a transparent background needs.
        project.getObject("output").putString("format", "png");
    }

    public static void drawLayersIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        // Three offset squares, each side 68% of the width (1 - 2 × 0.16).
        float step = (right - left) * 0.16F;
        float offset = 2.0F * step;
        canvas.drawRect(left + offset, top, right, bottom - offset, paint);
        canvas.drawRect(left + step, top + step, right - step, bottom - step, paint);
        canvas.drawRect(left, top + offset, right - offset, bottom, paint);
    }

    public static PrivacyMask applyHandleDrag(PrivacyMask mask, double startX, double startY, double currentX,
            double currentY, double canvasWidth, double canvasHeight, double minimumPixels) {
        checkCanvasSize(mask, canvasWidth, canvasHeight);
        double width = mask.width;
        double pixelWidth = width * canvasWidth;
        double height = mask.height;
        double pixelHeight = height * canvasHeight;
        // The mask is stored in canvas fractions with a top-left origin: x = 0.25, width = 0.5 on
        // a 1000 px canvas gives centre 500.
        double centerX = (width * 0.5 + mask.x) * canvasWidth;
        double centerY = (0.5 * height + mask.y) * canvasHeight;
        RotatedRect rect = new RotatedRect(centerX, centerY, pixelWidth, pixelHeight, mask.rotation, 0);
        // Keeps the smaller side at least minimumPixels: a 200 px side with minimumPixels 20 gives
        // a minimum scale of 0.1.
        double minimumScale = Math.max(minimumPixels / Math.max(1.0, pixelWidth),
                minimumPixels / Math.max(1.0, pixelHeight));
        Point2D transform = computeHandleTransform(rect, startX, startY, currentX, currentY, minimumScale, 100.0);
        // Adding the drag delta can leave -180..180 again, so the rotation is wrapped a second
        // time.
        double rotation = mask.rotation + transform.y;
        while (rotation > 180.0) {
            rotation -= 360.0;
        }
        while (rotation < -180.0) {
            rotation += 360.0;
        }
        double[] bounds = rotatedBounds(pixelWidth, pixelHeight, rotation);
        // Largest scale that keeps the rotated mask inside the canvas
        double scale = Math.min(
                Math.min(canvasWidth / Math.max(1e-06, bounds[0] * 2.0),
                        canvasHeight / Math.max(1e-06, 2.0 * bounds[1])),
                Math.min(1.0 / width, 1.0 / height));
        // This replaces the canvas-based upper limit entirely.
        if (usesFixedLimit(mask)) {
            scale = Math.min(1024.0 / width, 1024.0 / height);
        }
        // When the upper limit is below the minimum, the clamp is skipped and the upper limit
        // wins.
        if (scale >= minimumScale) {
            scale = clampScale(transform.x, minimumScale, scale);
        }
        return withGeometry(mask, width * scale, height * scale, rotation, centerX, centerY, canvasWidth, canvasHeight);
    }

    public static void drawTrefoilIcon(Canvas canvas, Paint paint, float centerX, float centerY, float size) {
        float radius = size * 0.25F;
        canvas.drawCircle(centerX, centerY - 0.72F * radius, radius, paint);
        float dx = 0.7F * radius;
        float lowerY = 0.55F * radius + centerY;
        canvas.drawCircle(centerX - dx, lowerY, radius, paint);
        canvas.drawCircle(centerX + dx, lowerY, radius, paint);
    }

    public static void drawCollageIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float corner = (right - left) * 0.12F;
        float middleX = (left + right) * 0.5F;
        // The gap between the columns equals the corner radius (12% of the width). The gap between
        // the right-hand rows is half that.
        float halfGap = corner * 0.5F;
        canvas.drawRoundRect(new RectF(left, top, middleX - halfGap, bottom), corner, corner, paint);
        float columnLeft = middleX + halfGap;
        float middleY = (top + bottom) * 0.5F;
        float rowGap = 0.25F * corner;
        canvas.drawRoundRect(new RectF(columnLeft, top, right, middleY - rowGap), corner, corner, paint);
        canvas.drawRoundRect(new RectF(columnLeft, middleY + rowGap, right, bottom), corner, corner, paint);
    }

    /**
     * Row-major 3x3 homogeneous matrix: 90 degrees gives approximately {0,-1,0, 1,0,0, 0,0,1}.
     */
    public static double[] rotationMatrix(double degrees){
      double radians=Math.toRadians(degrees),cos=Math.cos(radians),sin=Math.sin(radians);
      return new double[]{cos,-sin,0,sin,cos,0,0,0,1};
    }

    public static CommitResult commitStage(StageBackend backend, String mode, String id, String json)
            throws IOException {
        LoadedProject loaded = ((ImageStudioActivity) backend.activity).loadedProject;
        ProjectStore store = (ProjectStore) backend.store;
        // Non-workspace stages of a loaded project go through the compact path, which folds them
        // into the workspace.
        if (loaded != null && !"WORKSPACE".equals(mode)) {
            return commitCompactStage(backend, mode, id, store.read(mode, id), json);
        }
        // Read before writing, so a failed commit can put this stage back.
        String previous = store.read(mode, id);
        WorkspaceSession session = backend.currentSession();
        Exception failure;
        boolean stageWritten = false;
        try {
            backend.writeStage(mode, id, json);
            stageWritten = true;
            boolean changed = session.pushHistory(json);
            session.putStage(mode, id, json);
            backend.saveSession(session);
            return new CommitResult(session, changed);
        } catch (IOException | RuntimeException e) {
            failure = e;
        }
        // Only the stage file is rolled back here. History and session changes already made in
        // memory are left as they are.
        if (stageWritten) {
            // Put the previously stored stage back
            try {
                backend.writeStage(mode, id, previous);
            } catch (Exception e) {
                failure.addSuppressed(e);
            }
        }
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        // Runtime failures are wrapped, so callers only need to handle IOException.
        throw new IOException("Image Studio backend commit was rejected", failure);
    }

    public static OutputLimits buildCacheConfig(Context c){
      // Without an ActivityManager, 256 MB is assumed, which always selects the smaller limits.
      ActivityManager a=(ActivityManager)c.getSystemService("activity"); int mb=a==null?256:a.getMemoryClass();
      // Low-RAM devices and memory classes under 384 MB get the smaller limits.
      if((a!=null&&a.isLowRamDevice())||mb<384)return new OutputLimits(12000,34000000L);
      return new OutputLimits(20000,72000000L);
    }

    /**
     * Same row-major 3x3 layout as rotationMatrix.
     */
    public static double[] scaleMatrix(double scaleX, double scaleY) {
        return new double[]{scaleX, 0.0, 0.0, 0.0, scaleY, 0.0, 0.0, 0.0, 1.0};
    }

    public static void commitFirstCollage(CollageTransaction transaction, WorkspaceSession currentSession, String id,
            String projectJson, ArrayList sources) {
        try {
            ImageStudioActivity activity = (ImageStudioActivity) transaction.activity;
            if (currentSession == null) {
                throw new NullPointerException("currentSession");
            }
            if (projectJson == null) {
                throw new NullPointerException("projectJson");
            }
            ProjectStore store = (ProjectStore) transaction.store;
            String previousCollage = store.read("COLLAGE", id);
            // JSON round-trips give three independent sessions, so later edits never touch
            // currentSession or each other.
            WorkspaceSession original = WorkspaceSession.fromJson(currentSession.toJson());
            WorkspaceSession staged = WorkspaceSession.fromJson(original.toJson());
            staged.putStage("COLLAGE", id, previousCollage);
            WorkspaceSession committed = WorkspaceSession.fromJson(staged.toJson());
            // Fails before anything is written if the project adds no history entry, and the new
            // sources are deleted.
            if (!committed.pushHistory(projectJson)) {
                IOException failure = new IOException("First collage did not create a history entry");
                deleteUncommittedSources(sources, failure);
                throw failure;
            }
            try {
                // Order matters: the session holding the previous collage is saved before the
                // collage is overwritten, so an interruption leaves a recoverable stage.
                activity.sessionStore.save(staged);
                store.write("COLLAGE", id, projectJson);
                activity.sessionStore.save(committed);
                activity.editorView.openProject((LoadedProject) transaction.project);
            } catch (IOException | RuntimeException failure) {
                // Roll back the stored collage and the session
                try {
                    store.write("COLLAGE", id, previousCollage);
                } catch (Exception e) {
                    failure.addSuppressed(e);
                }
                try {
                    activity.sessionStore.save(original);
                } catch (Exception e) {
                    failure.addSuppressed(e);
                }
                deleteUncommittedSources(sources, failure);
                if (failure instanceof IOException) {
                    throw (IOException) failure;
                }
                throw new IOException("First collage transaction was rejected", failure);
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static EffectSettings getOutputPhotosState(EffectSettings project) {
        if (project.values.containsKey("OUTPUT_PHOTOS")) {
            return project.getObject("OUTPUT_PHOTOS").getObject("state");
        }
        return null;
    }

    public static EffectSettings activateOutputPhoto(EffectSettings project, String photoId) {
        // Works on a copy, so the given project is unchanged. It throws if the photo id is not
        // found.
        EffectSettings copy = project.copy();
        normalizeWorkspace(copy);
        EffectSettings state = getOutputPhotosState(copy);
        EffectSettings photo = findItemById(state, photoId);
        if (photo == null) {
            throw new IllegalArgumentException("Output photo missing");
        }
        state.putString("activeID", photoId);
        EffectSettings workspace = photo.getObject("workspace").copy();
        // The returned workspace carries the updated state with activeID set to photoId.
        workspace.put(tagged(state.copy(), "resize"), "OUTPUT_PHOTOS");
        return workspace;
    }

    public static CommitResult commitCompactStage(StageBackend backend, String mode, String id, String previousJson,
            String json) {
        try {
            LoadedProject loaded = ((ImageStudioActivity) backend.activity).loadedProject;
            ProjectStore store = (ProjectStore) backend.store;
            if (loaded != null && !"WORKSPACE".equals(mode)) {
                // Fold the stage into the workspace project and commit that instead
                EffectSettings before = StyleParser.parse(store.read("WORKSPACE", id)).asObject();
                if (previousJson == null) {
                    before.removeProperty(mode);
                } else {
                    before.put(tagged(StyleParser.parse(previousJson).asObject(), id), mode);
                }
                normalizeWorkspace(before);
                EffectSettings after = before.copy();
                if (json == null) {
                    after.removeProperty(mode);
                } else {
                    after.put(tagged(StyleParser.parse(json).asObject(), id), mode);
                }
                normalizeWorkspace(after);
                // Recurses once in WORKSPACE mode, which takes the direct path below.
                return commitCompactStage(backend, "WORKSPACE", id, before.toString(), after.toString());
            }
            if ("WORKSPACE".equals(mode)) {
                json = CollageProjectUtil.applyTransform(previousJson, json, (double[]) backend.transform);
            }
            // Rollback restores what is on disk, which may differ from previousJson.
            String stored = store.read(mode, id);
            WorkspaceSession session = backend.currentSession();
            Exception failure;
            boolean sessionStaged = false;
            boolean stageWritten = false;
            try {
                // The previous state is staged and saved before the new stage is written, so a
                // crash between the two steps leaves the old content recoverable.
                session.putStage(mode, id, previousJson);
                backend.saveSession(session);
                sessionStaged = true;
                backend.writeStage(mode, id, json);
                stageWritten = true;
                boolean changed = session.pushHistory(json);
                backend.saveSession(session);
                return new CommitResult(session, changed);
            } catch (IOException | RuntimeException e) {
                failure = e;
            }
            if (stageWritten) {
                try {
                    backend.writeStage(mode, id, stored);
                } catch (Exception e) {
                    failure.addSuppressed(e);
                }
            }
            // Clears the pending state and saves the refreshed session, so the staged entry does
            // not survive a failed commit.
            if (sessionStaged) {
                try {
                    session.pendingState = null;
                    session.refresh();
                    backend.saveSession(session);
                } catch (Exception e) {
                    failure.addSuppressed(e);
                }
            }
            if (failure instanceof IOException) {
                throw (IOException) failure;
            }
            throw new IOException("Image Studio compact commit was rejected", failure);
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public static ModelOption buildModelOption(String modelId, int index, DeviceCapabilities capabilities) {
        int minimumLevel = ModelRequirements.minimumLevel(modelId);
        ModelRequirements.validate(modelId);
        // Available only when support is reported and the level lies between the model's minimum
        // and 12 inclusive.
        boolean available = capabilities.supported && capabilities.level >= minimumLevel && capabilities.level <= 12;
        boolean selected = modelId.equals(capabilities.selectedId);
        return new ModelOption(modelId, index, 1, available, false, selected);
    }

    public static LoadedProject applyActiveOutputPhoto(LoadedProject project, EffectSettings workspace) {
        // Projects without output photos are returned unchanged.
        EffectSettings state = getOutputPhotosState(workspace);
        if (state == null) {
            return project;
        }
        return withOutputPhoto(project, findItemById(state, state.get("activeID").asString()));
    }

    /**
     * Samples the mask bilinearly at each target pixel and either scales the source alpha by it (cutout) or
     * blends the source over the target pixels by it.
     */
    public static void applyMask(Bitmap source, Bitmap target, ByteMask mask, boolean cutout, AtomicBoolean cancelled)
            throws IOException {
        // Maps each target pixel centre into mask space and interpolates the four nearest mask
        // bytes. The target must be at least as large as the source, since rows are written at
        // source width. In cutout mode the target row is never read: colour comes from the source
        // and only alpha is scaled. Otherwise the result is always opaque.
        int width = source.getWidth();
        int height = source.getHeight();
        int[] sourceRow = new int[width];
        int[] targetRow = new int[width];
        for (int y = 0; y < height; y++) {
            // Cancellation is checked once every 32 rows, so a cancel takes effect at the next
            // multiple of 32.
            if ((y & 0x1f) == 0) {
                throwIfCancelled(cancelled);
            }
            source.getPixels(sourceRow, 0, width, 0, y, width, 1);
            if (!cutout) {
                target.getPixels(targetRow, 0, width, 0, y, width, 1);
            }
            for (int x = 0; x < width; x++) {
                // Pixel-centre mapping: with source width 100 and mask width 50, x = 0 gives maskX
                // = -0.25, so left = -1 and the sample leans on the first mask column.
                double maskX = (x + 0.5) * mask.width / width - 0.5;
                int maskHeight = mask.height;
                double maskY = (y + 0.5) * maskHeight / height - 0.5;
                int left = (int) Math.floor(maskX);
                int top = (int) Math.floor(maskY);
                int maskWidth = mask.width;
                int x0 = clampIndex(left, maskWidth);
                int y0 = clampIndex(top, maskHeight);
                int x1 = clampIndex(left + 1, maskWidth);
                int y1 = clampIndex(top + 1, maskHeight);
                double fractionX = Math.max(0.0, Math.min(1.0, maskX - left));
                double fractionY = Math.max(0.0, Math.min(1.0, maskY - top));
                int row0 = y0 * maskWidth;
                byte[] values = mask.values;
                int topLeft = values[row0 + x0] & 0xff;
                int topRight = values[row0 + x1] & 0xff;
                int row1 = maskWidth * y1;
                int bottomLeft = values[x0 + row1] & 0xff;
                int bottomRight = values[row1 + x1] & 0xff;
                double topValue = (topRight - topLeft) * fractionX + topLeft;
                int coverage = Math.max(0, Math.min(255, (int) Math.round(
                        ((bottomRight - bottomLeft) * fractionX + bottomLeft - topValue) * fractionY + topValue)));
                int pixel = sourceRow[x];
                if (cutout) {
                    // Rounded scaling of alpha by coverage: coverage 128 on alpha 255 gives
                    // (128*255+127)/255 = 128.
                    targetRow[x] = (coverage * (pixel >>> 24 & 0xff) + 127) / 255 << 24 | pixel & 0xffffff;
                } else {
                    int background = targetRow[x];
                    int inverse = 255 - coverage;
                    int red = ((background >>> 16 & 0xff) * inverse + (pixel >>> 16 & 0xff) * coverage + 127) / 255;
                    int green = ((background >>> 8 & 0xff) * inverse + (pixel >>> 8 & 0xff) * coverage + 127) / 255;
                    // The blue channel is written directly; alpha is forced to 0xff, which drops
                    // any transparency in the target.
                    targetRow[x] = ((background & 0xff) * inverse + (pixel & 0xff) * coverage + 127) / 255
                            | (0xff000000 | red << 16 | green << 8);
                }
            }
            target.setPixels(targetRow, 0, width, 0, y, width, 1);
        }
    }

    public static boolean hasVersionOneComposition(EffectSettings source){
      // The null check prevents asInt from being called on an explicit null value.
      return source.values.containsKey("compositionVersion")&&!(source.get("compositionVersion") instanceof NullStyleValue)&&source.get("compositionVersion").asInt()==1;
    }

    public static void drawSlidersIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float height = bottom - top;
        float[] rows = {0.28F, 0.5F, 0.72F};
        float[] knobs = {0.34F, 0.68F, 0.48F};
        for (int i = 0; i < 3; i++) {
            float y = rows[i] * height + top;
            canvas.drawLine(left, y, right, y, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((right - left) * knobs[i] + left, y, paint.getStrokeWidth() * 1.45F, paint);
            // The paint is always left in STROKE style, whatever style it had on entry. Knob
            // radius is 1.45 × the stroke width.
            paint.setStyle(Paint.Style.STROKE);
        }
    }

    public static boolean containsAny(String text, String... parts) {
        for (String part : parts) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }

    public static DesignLayer computeFillLayout(DesignLayer layer,double imageWidth,double imageHeight,double regionWidth,double regionHeight,double rotatedWidth,double rotatedHeight){
      EffectSettings maskSource=layer.editHistory;
      boolean flipX=layer.mirrored,flipY=layer.hidden;
      double rotation=layer.rotation,maskX=layer.maskX,maskY=layer.maskY;
      // With no edit history the layer is cover-scaled and only the normalized mask position
      // moves.
      if(maskSource==null){
        double radians=Math.toRadians(rotation),boundsWidth=Math.cos(radians)*rotatedWidth+Math.sin(radians)*rotatedHeight,
          boundsHeight=-Math.sin(radians)*rotatedWidth+Math.cos(radians)*rotatedHeight,scale=Math.max(regionWidth/Math.max(1.,imageWidth),regionHeight/Math.max(1.,imageHeight)),
          slackX=imageWidth*scale-regionWidth,slackY=imageHeight*scale-regionHeight;
        // Shifts under 0.01 pixels of slack are skipped so the division cannot blow up. The result
        // stays in 0..1, and mirroring reverses the direction of the shift.
        if(slackX>.01)maskX=clampValue(maskX-boundsWidth*(flipX?-1:1)/slackX,0,1);
        if(slackY>.01)maskY=clampValue(maskY-boundsHeight*(flipY?-1:1)/slackY,0,1);
        return layer.withContentMode("fill").withMaskPosition(maskX,maskY);
      }
      EffectSettings updated=maskSource.copy();
      // An odd quarterTurns swaps the content's width and height, so 400x300 with quarterTurns 1
      // is laid out as 300x400.
      double radians=Math.toRadians(rotation),boundsWidth=Math.cos(radians)*rotatedWidth+Math.sin(radians)*rotatedHeight,
        boundsHeight=-Math.sin(radians)*rotatedWidth+Math.cos(radians)*rotatedHeight,contentWidth=(int)DesignRenderer.optDouble(updated,"quarterTurns",0)%2==0?imageWidth:imageHeight,
        contentHeight=(int)DesignRenderer.optDouble(updated,"quarterTurns",0)%2==0?imageHeight:imageWidth,scale=Math.max(regionWidth/contentWidth,regionHeight/contentHeight),
        scaledWidth=contentWidth*scale,scaledHeight=contentHeight*scale,contentRotation=Math.toRadians(DesignRenderer.optDouble(updated,"rotationDegrees",0)),
        contentCos=Math.cos(contentRotation),contentSin=Math.sin(contentRotation),footprintWidth=Math.abs(contentCos)*regionWidth+Math.abs(contentSin)*regionHeight,
        footprintHeight=Math.abs(contentSin)*regionWidth+Math.abs(contentCos)*regionHeight,contentScale=Math.max(DesignRenderer.optDouble(updated,"scale",1),Math.max(footprintWidth/scaledWidth,footprintHeight/scaledHeight)),
        currentX=(.5-maskX)*(scaledWidth-regionWidth)*contentScale*(flipX?-1:1),currentY=(.5-maskY)*(scaledHeight-regionHeight)*contentScale*(flipY?-1:1);
      // Target offsets are clamped in the content's rotated frame, so the scaled content keeps
      // covering the rotated region footprint. They are then stored as fractions of the region
      // size.
      double targetX=contentCos*currentX+DesignRenderer.optDouble(updated,"offsetX",0)*regionWidth-contentSin*currentY+boundsWidth,
        targetY=contentSin*currentX+DesignRenderer.optDouble(updated,"offsetY",0)*regionHeight+contentCos*currentY+boundsHeight,
        slackX=Math.max(0,(scaledWidth*contentScale-footprintWidth)/2),slackY=Math.max(0,(scaledHeight*contentScale-footprintHeight)/2);
      double localX=clampValue(contentCos*targetX+contentSin*targetY,-slackX,slackX);
      double localY=clampValue(-contentSin*targetX+contentCos*targetY,-slackY,slackY);
      // Scale is raised to at least the footprint cover scale, never lowered below the stored one.
      updated.putNumber("scale",contentScale);
      updated.putNumber("offsetX",(contentCos*(localX-currentX)-contentSin*(localY-currentY))/regionWidth);
      updated.putNumber("offsetY",(contentSin*(localX-currentX)+contentCos*(localY-currentY))/regionHeight);
      DesignLayer filled=layer.withContentMode("fill"); filled.editHistory=updated; return filled;
    }

    public static void drawPlusIcon(Canvas canvas, Paint paint, float centerX, float centerY, float radius) {
        canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, paint);
    }

    public static boolean isWithinBounds(RotatedRect r,double x,double y,double paddingPixels){
      // Negative padding counts as zero. The point is tested in the rectangle's own rotated frame.
      requireFinite(x,"x");requireFinite(y,"y");requireFinite(paddingPixels,"paddingPixels");Point2D p=toLocalPoint(r,x,y);return Math.abs(p.x)<=r.width*.5+Math.max(0,paddingPixels)&&Math.abs(p.y)<=r.height*.5+Math.max(0,paddingPixels);
    }

    public static PrivacyMask translateMask(PrivacyMask mask, double dx, double dy, double canvasWidth,
            double canvasHeight) {
        // dx and dy are in pixels and move the centre. Size and rotation are kept.
        double width = mask.width;
        double centerX = (width * 0.5 + mask.x) * canvasWidth + dx;
        double top = mask.y;
        double height = mask.height;
        return withGeometry(mask, width, height, mask.rotation, centerX, (0.5 * height + top) * canvasHeight + dy,
                canvasWidth, canvasHeight);
    }
}
