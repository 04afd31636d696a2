/*
 * Static helpers for an image studio editor, with no instance state: preset shape and EXIF tag
 * tables, icon drawing, rectangle and mask geometry, edits of project and workspace objects, stage
 * commits with rollback, and bitmap export pipelines. Icons pass from drawIcon to drawSymbol and
 * then to keyword-matched drawers. Exports run through renderEditorOutput, encodeComposite,
 * exportEnhancement or exportCutout, and each one decodes what it encoded to check it before
 * returning. Person cutouts run renderPersonCutout, which paints a background with drawBackground
 * (after blurBitmap for blurred photos) and then masks or blends the subject with applyMask.
 * Document detection runs detectDocumentCorners, which samples edges, fits four lines with
 * computeRobustScale and fitWeightedLine, and intersects them with intersectEdges. Long operations
 * poll an AtomicBoolean and the thread's interrupt flag, and several methods rethrow checked
 * exceptions undeclared through sneakyThrow.
 */
package app.editor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.opengl.GLES20;
import android.os.Build;
import android.provider.MediaStore;
import android.system.Os;
import android.system.OsConstants;
import app.camera.DeliveryPublisher;
import app.camera.ConstantLookups;
import app.camera.MergeRange;
import app.camera.NamedFlag;
import app.camera.OutputLimits;
import app.camera.state.CaptureProfile;
import app.compat.ui.ApiHelper;
import app.compat.ui.DisplayCutoutPatch;
import app.device.IdentifierHelper;
import app.session.ModelAssets;
import com.mm.camera.editor.BitmapCache;
import com.mm.camera.editor.CollageProjectUtil;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.PhotoCorrections;
import android.media.ExifInterface;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import util.MessageBuilder;
import util.CoordinateMapper;
import launch.WorkspaceRoute;

/**
 * Every member is static and no constructor is declared, so the class works as a namespace; being
 * abstract, it cannot be instantiated directly.
 */
public abstract class ImageOps {
    /**
     * Four vertices of four floats each: x and y in clip space, then u and v texture coordinates.
     * They are in triangle-strip order: bottom-left, bottom-right, top-left, top-right.
     * applyEnhancement binds them with a 16-byte stride, reading positions from float 0 and
     * texture coordinates from float 2, and draws the 4 vertices as GL_TRIANGLE_STRIP so the quad
     * covers the whole viewport.
     */
    public static final float[] quadVertices = new float[] {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};


    /**
     * The 71 EXIF tags that writeExifToFile copies from a source onto a rewritten image and that
     * hasExifMetadata probes. hasExifMetadata loops over exactly 71 indexes, so the array length
     * and that loop bound must change together. Orientation and the pixel dimensions are not
     * listed, because writeExifToFile sets them itself after the copy.
     */
    public static final String[] exifTagNames = new String[] {
            "Make",
            "Model",
            "Software",
            "DateTime",
            "XResolution",
            "YResolution",
            "ResolutionUnit",
            "Copyright",
            "ExposureTime",
            "FNumber",
            "ExposureProgram",
            "PhotographicSensitivity",
            "DateTimeOriginal",
            "DateTimeDigitized",
            "ShutterSpeedValue",
            "ApertureValue",
            "BrightnessValue",
            "ExposureBiasValue",
            "MeteringMode",
            "LightSource",
            "Flash",
            "FocalLength",
            "ColorSpace",
            "SensingMethod",
            "CustomRendered",
            "ExposureMode",
            "WhiteBalance",
            "DigitalZoomRatio",
            "FocalLengthIn35mmFilm",
            "SceneCaptureType",
            "GainControl",
            "Contrast",
            "Saturation",
            "Sharpness",
            "LensSpecification",
            "LensMake",
            "LensModel",
            "LensSerialNumber",
            "BodySerialNumber",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSTimeStamp",
            "GPSDateStamp",
            "GPSProcessingMethod",
            "GPSAreaInformation",
            "GPSDestBearing",
            "GPSDestBearingRef",
            "GPSDestDistance",
            "GPSDestDistanceRef",
            "GPSDestLatitude",
            "GPSDestLatitudeRef",
            "GPSDestLongitude",
            "GPSDestLongitudeRef",
            "GPSDifferential",
            "GPSDOP",
            "GPSImgDirection",
            "GPSImgDirectionRef",
            "GPSMapDatum",
            "GPSMeasureMode",
            "GPSSatellites",
            "GPSSpeed",
            "GPSSpeedRef",
            "GPSStatus",
            "GPSTrack",
            "GPSTrackRef",
            "GPSVersionID",
            "GPSHPositioningError"
    };


    /**
     * Twelve shape keys, each also present as a key in presetTable. SHAPE_KEYS holds the same
     * twelve strings in the same order, but as a separate array.
     */
    public static final String[] shapeNames = new String[] {
            "shape.rectangle",
            "shape.rounded_rectangle",
            "shape.circle",
            "shape.triangle",
            "shape.arrow_right",
            "shape.arrow_left",
            "shape.arrow_double",
            "shape.tag_right",
            "shape.pentagon",
            "shape.hexagon_pointed",
            "shape.star_five",
            "shape.speech_rectangle"
    };


    // Preset shapes: key, display name, proportion, and path data in a 100 by 100 box.
    public static final String[][] presetTable = new String[][] {
            new String[] {"shape.rectangle", "\u6b63\u65b9\u5f62", "1", "M 0 0 L 100 0 L 100 100 L 0 100 Z"},
            new String[] {"shape.rounded_rectangle", "\u5706\u89d2\u6b63\u65b9\u5f62", "1", "M 18 0 L 82 0 C 92 0 100 8 100 18 L 100 82 C 100 92 92 100 82 100 L 18 100 C 8 100 0 92 0 82 L 0 18 C 0 8 8 0 18 0 Z"},
            new String[] {"shape.circle", "\u5706\u5f62", "1", "M 50 0 C 77.614 0 100 22.386 100 50 C 100 77.614 77.614 100 50 100 C 22.386 100 0 77.614 0 50 C 0 22.386 22.386 0 50 0 Z"},
            new String[] {"shape.triangle", "\u4e09\u89d2\u5f62", "1", "M 50 0 L 100 100 L 0 100 Z"},
            new String[] {"shape.triangle_down", "\u5012\u4e09\u89d2\u5f62", "1", "M 0 0 L 100 0 L 50 100 Z"},
            new String[] {"shape.diamond", "\u83f1\u5f62", "1", "M 50 0 L 100 50 L 50 100 L 0 50 Z"},
            new String[] {"shape.pentagon", "\u4e94\u8fb9\u5f62", "1", "M 50 0 L 97.5528 34.5492 L 79.3893 90.4508 L 20.6107 90.4508 L 2.4472 34.5492 Z"},
            new String[] {"shape.hexagon_pointed", "\u516d\u8fb9\u5f62", "1", "M 50 0 L 93.3013 25 L 93.3013 75 L 50 100 L 6.6987 75 L 6.6987 25 Z"},
            new String[] {"shape.hexagon", "\u6a2a\u5411\u516d\u8fb9\u5f62", "1.3", "M 100 50 L 75 93.3013 L 25 93.3013 L 0 50 L 25 6.6987 L 75 6.6987 Z"},
            new String[] {"shape.octagon", "\u516b\u8fb9\u5f62", "1", "M 96.194 69.1342 L 69.1342 96.194 L 30.8658 96.194 L 3.806 69.1342 L 3.806 30.8658 L 30.8658 3.806 L 69.1342 3.806 L 96.194 30.8658 Z"},
            new String[] {"shape.star_four", "\u56db\u89d2\u661f", "1", "M 50 0 L 61.3137 38.6863 L 100 50 L 61.3137 61.3137 L 50 100 L 38.6863 61.3137 L 0 50 L 38.6863 38.6863 Z"},
            new String[] {"shape.star_five", "\u4e94\u89d2\u661f", "1", "M 50 0 L 62.6374 32.6061 L 97.5528 34.5492 L 70.4477 56.6439 L 79.3893 90.4508 L 50 71.5 L 20.6107 90.4508 L 29.5523 56.6439 L 2.4472 34.5492 L 37.3626 32.6061 Z"},
            new String[] {"shape.star_six", "\u516d\u89d2\u661f", "1", "M 50 0 L 68 18.8231 L 93.3013 25 L 86 50 L 93.3013 75 L 68 81.1769 L 50 100 L 32 81.1769 L 6.6987 75 L 14 50 L 6.6987 25 L 32 18.8231 Z"},
            new String[] {"shape.star_eight", "\u516b\u89d2\u661f", "1", "M 50 0 L 64.542 14.8926 L 85.3553 14.6447 L 85.1074 35.458 L 100 50 L 85.1074 64.542 L 85.3553 85.3553 L 64.542 85.1074 L 50 100 L 35.458 85.1074 L 14.6447 85.3553 L 14.8926 64.542 L 0 50 L 14.8926 35.458 L 14.6447 14.6447 L 35.458 14.8926 Z"},
            new String[] {"shape.burst_twelve", "\u5341\u4e8c\u89d2\u661f", "1", "M 50 0 L 59.3175 15.2267 L 75 6.6987 L 75.4558 24.5442 L 93.3013 25 L 84.7733 40.6825 L 100 50 L 84.7733 59.3175 L 93.3013 75 L 75.4558 75.4558 L 75 93.3013 L 59.3175 84.7733 L 50 100 L 40.6825 84.7733 L 25 93.3013 L 24.5442 75.4558 L 6.6987 75 L 15.2267 59.3175 L 0 50 L 15.2267 40.6825 L 6.6987 25 L 24.5442 24.5442 L 25 6.6987 L 40.6825 15.2267 Z"},
            new String[] {"shape.burst_sixteen", "\u5341\u516d\u89d2\u661f", "1", "M 50 0 L 58.4864 7.3358 L 69.1342 3.806 L 74.1673 13.8311 L 85.3553 14.6447 L 86.1689 25.8327 L 96.194 30.8658 L 92.6642 41.5136 L 100 50 L 92.6642 58.4864 L 96.194 69.1342 L 86.1689 74.1673 L 85.3553 85.3553 L 74.1673 86.1689 L 69.1342 96.194 L 58.4864 92.6642 L 50 100 L 41.5136 92.6642 L 30.8658 96.194 L 25.8327 86.1689 L 14.6447 85.3553 L 13.8311 74.1673 L 3.806 69.1342 L 7.3358 58.4864 L 0 50 L 7.3358 41.5136 L 3.806 30.8658 L 13.8311 25.8327 L 14.6447 14.6447 L 25.8327 13.8311 L 30.8658 3.806 L 41.5136 7.3358 Z"},
            new String[] {"shape.seal", "\u6ce2\u7eb9\u5fbd\u7ae0", "1", "M 50 0 L 64.3693 5.7759 L 79.3893 9.5492 L 87.6193 22.668 L 97.5528 34.5492 L 96.5 50 L 97.5528 65.4508 L 87.6193 77.332 L 79.3893 90.4508 L 64.3693 94.2241 L 50 100 L 35.6307 94.2241 L 20.6107 90.4508 L 12.3807 77.332 L 2.4472 65.4508 L 3.5 50 L 2.4472 34.5492 L 12.3807 22.668 L 20.6107 9.5492 L 35.6307 5.7759 Z"},
            new String[] {"shape.burst_twenty_four", "\u4e8c\u5341\u56db\u89d2\u661f", "1", "M 50 0 L 55.7432 6.3764 L 62.941 1.7037 L 66.8381 9.3493 L 75 6.6987 L 76.7855 15.0925 L 85.3553 14.6447 L 84.9075 23.2145 L 93.3013 25 L 90.6507 33.1619 L 98.2963 37.059 L 93.6236 44.2568 L 100 50 L 93.6236 55.7432 L 98.2963 62.941 L 90.6507 66.8381 L 93.3013 75 L 84.9075 76.7855 L 85.3553 85.3553 L 76.7855 84.9075 L 75 93.3013 L 66.8381 90.6507 L 62.941 98.2963 L 55.7432 93.6236 L 50 100 L 44.2568 93.6236 L 37.059 98.2963 L 33.1619 90.6507 L 25 93.3013 L 23.2145 84.9075 L 14.6447 85.3553 L 15.0925 76.7855 L 6.6987 75 L 9.3493 66.8381 L 1.7037 62.941 L 6.3764 55.7432 L 0 50 L 6.3764 44.2568 L 1.7037 37.059 L 9.3493 33.1619 L 6.6987 25 L 15.0925 23.2145 L 14.6447 14.6447 L 23.2145 15.0925 L 25 6.6987 L 33.1619 9.3493 L 37.059 1.7037 L 44.2568 6.3764 Z"},
            new String[] {"shape.burst_thirty_two", "\u4e09\u5341\u4e8c\u89d2\u661f", "1", "M 50 0 L 54.5088 4.2215 L 59.7545 0.9607 L 63.3531 5.9807 L 69.1342 3.806 L 71.6842 9.4316 L 77.7785 8.4265 L 79.1821 14.4415 L 85.3553 14.6447 L 85.5585 20.8179 L 91.5735 22.2215 L 90.5684 28.3158 L 96.194 30.8658 L 94.0193 36.6469 L 99.0393 40.2455 L 95.7785 45.4912 L 100 50 L 95.7785 54.5088 L 99.0393 59.7545 L 94.0193 63.3531 L 96.194 69.1342 L 90.5684 71.6842 L 91.5735 77.7785 L 85.5585 79.1821 L 85.3553 85.3553 L 79.1821 85.5585 L 77.7785 91.5735 L 71.6842 90.5684 L 69.1342 96.194 L 63.3531 94.0193 L 59.7545 99.0393 L 54.5088 95.7785 L 50 100 L 45.4912 95.7785 L 40.2455 99.0393 L 36.6469 94.0193 L 30.8658 96.194 L 28.3158 90.5684 L 22.2215 91.5735 L 20.8179 85.5585 L 14.6447 85.3553 L 14.4415 79.1821 L 8.4265 77.7785 L 9.4316 71.6842 L 3.806 69.1342 L 5.9807 63.3531 L 0.9607 59.7545 L 4.2215 54.5088 L 0 50 L 4.2215 45.4912 L 0.9607 40.2455 L 5.9807 36.6469 L 3.806 30.8658 L 9.4316 28.3158 L 8.4265 22.2215 L 14.4415 20.8179 L 14.6447 14.6447 L 20.8179 14.4415 L 22.2215 8.4265 L 28.3158 9.4316 L 30.8658 3.806 L 36.6469 5.9807 L 40.2455 0.9607 L 45.4912 4.2215 Z"},
            new String[] {"shape.arrow_right", "\u5411\u53f3\u7bad\u5934", "1", "M 0 25 L 55 25 L 55 0 L 100 50 L 55 100 L 55 75 L 0 75 Z"},
            new String[] {"shape.arrow_left", "\u5411\u5de6\u7bad\u5934", "1", "M 100 25 L 45 25 L 45 0 L 0 50 L 45 100 L 45 75 L 100 75 Z"},
            new String[] {"shape.arrow_up", "\u5411\u4e0a\u7bad\u5934", "1", "M 25 100 L 25 45 L 0 45 L 50 0 L 100 45 L 75 45 L 75 100 Z"},
            new String[] {"shape.arrow_down", "\u5411\u4e0b\u7bad\u5934", "1", "M 25 0 L 25 55 L 0 55 L 50 100 L 100 55 L 75 55 L 75 0 Z"},
            new String[] {"shape.arrow_double", "\u53cc\u5411\u7bad\u5934", "1.5", "M 0 50 L 28 0 L 28 28 L 72 28 L 72 0 L 100 50 L 72 100 L 72 72 L 28 72 L 28 100 Z"},
            new String[] {"shape.tag_right", "\u7bad\u5934\u6807\u7b7e", "1.8", "M 0 0 L 75 0 L 100 50 L 75 100 L 0 100 Z"},
            new String[] {"shape.chevron", "\u6298\u7ebf\u7bad\u5934", "1.8", "M 0 0 L 65 0 L 100 50 L 65 100 L 0 100 L 35 50 Z"},
            new String[] {"shape.bow_tie", "\u5185\u51f9\u6807\u7b7e", "1.8", "M 0 0 L 100 0 L 75 50 L 100 100 L 0 100 L 25 50 Z"},
            new String[] {"shape.hexagon_label", "\u516d\u8fb9\u6807\u7b7e", "1.8", "M 20 0 L 80 0 L 100 50 L 80 100 L 20 100 L 0 50 Z"},
            new String[] {"shape.capsule", "\u80f6\u56ca", "2", "M 25 0 L 75 0 C 89 0 100 22 100 50 C 100 78 89 100 75 100 L 25 100 C 11 100 0 78 0 50 C 0 22 11 0 25 0 Z"},
            new String[] {"shape.speech_rectangle", "\u65b9\u5f62\u6c14\u6ce1", "1.3", "M 0 0 L 100 0 L 100 78 L 55 78 L 20 100 L 20 78 L 0 78 Z"},
            new String[] {"shape.speech_round", "\u5706\u5f62\u6c14\u6ce1", "1.3", "M 50 0 C 80 0 100 16 100 40 C 100 64 80 80 45 80 L 20 100 L 20 73 C 7 66 0 54 0 40 C 0 16 20 0 50 0 Z"},
            new String[] {"shape.heart", "\u7231\u5fc3", "1", "M 50 100 C 35 84 0 59 0 30 C 0 0 32 -10 50 16 C 68 -10 100 0 100 30 C 100 59 65 84 50 100 Z"},
            new String[] {"shape.cross", "\u5341\u5b57", "1", "M 33 0 L 67 0 L 67 33 L 100 33 L 100 67 L 67 67 L 67 100 L 33 100 L 33 67 L 0 67 L 0 33 L 33 33 Z"},
            new String[] {"shape.cloud", "\u4e91\u6735", "1.5", "M 20 85 C 0 85 0 50 10 40 C 3 15 23 5 35 13 C 46 0 69 1 75 15 C 95 7 100 35 94 48 C 100 70 91 92 73 86 C 62 100 39 100 32 87 C 28 91 23 90 20 85 Z"},
            new String[] {"shape.shield", "\u76fe\u724c", "0.85", "M 0 0 L 100 0 L 100 82 L 50 100 L 0 82 Z"},
            new String[] {"shape.bookmark", "\u4e66\u7b7e", "0.85", "M 0 0 L 100 0 L 100 100 L 50 82 L 0 100 Z"},
            new String[] {"shape.inset_corners", "\u5185\u51f9\u5706\u89d2", "1", "M 12 0 L 88 0 C 88 8 92 12 100 12 L 100 88 C 92 88 88 92 88 100 L 12 100 C 12 92 8 88 0 88 L 0 12 C 8 12 12 8 12 0 Z"},
            new String[] {"shape.clipped_corners", "\u5207\u89d2\u65b9\u5f62", "1", "M 15 0 L 85 0 L 100 15 L 100 85 L 85 100 L 15 100 L 0 85 L 0 15 Z"},
            new String[] {"shape.banner", "\u9f13\u5f62\u6807\u7b7e", "1.3", "M 0 8 L 50 0 L 100 8 L 100 92 L 50 100 L 0 92 Z"},
            new String[] {"shape.parallelogram_right", "\u53f3\u659c\u56db\u8fb9\u5f62", "1.3", "M 25 0 L 100 0 L 75 100 L 0 100 Z"},
            new String[] {"shape.parallelogram_left", "\u5de6\u659c\u56db\u8fb9\u5f62", "1.3", "M 0 0 L 75 0 L 100 100 L 25 100 Z"},
            new String[] {"shape.trapezoid", "\u68af\u5f62", "1.3", "M 25 0 L 75 0 L 100 100 L 0 100 Z"},
            new String[] {"shape.trapezoid_down", "\u5012\u68af\u5f62", "1.3", "M 0 0 L 100 0 L 75 100 L 25 100 Z"},
            new String[] {"shape.round_bottom", "\u5706\u5e95\u62f1\u5f62", "0.85", "M 0 0 L 100 0 L 100 55 C 100 115 0 115 0 55 Z"},
            new String[] {"shape.round_top", "\u5706\u9876\u62f1\u5f62", "0.85", "M 0 100 L 0 45 C 0 -15 100 -15 100 45 L 100 100 Z"},
            new String[] {"shape.serrated_label", "\u952f\u9f7f\u6807\u7b7e", "1.8", "M 0 0 L 100 0 L 95 6.25 L 100 12.5 L 95 18.75 L 100 25 L 95 31.25 L 100 37.5 L 95 43.75 L 100 50 L 95 56.25 L 100 62.5 L 95 68.75 L 100 75 L 95 81.25 L 100 87.5 L 95 93.75 L 100 100 L 0 100 L 5 93.75 L 0 87.5 L 5 81.25 L 0 75 L 5 68.75 L 0 62.5 L 5 56.25 L 0 50 L 5 43.75 L 0 37.5 L 5 31.25 L 0 25 L 5 18.75 L 0 12.5 L 5 6.25 L 0 0 Z"},
            new String[] {"shape.flower_twelve", "\u5341\u4e8c\u74e3\u82b1", "1", "M 50.0 9.0 C 60.35276180410083 -2.303699718229401 67.18609513743417 -0.472713569950064 70.5 14.49295844483801 C 85.11760458079523 9.880048234150763 90.11995176584922 14.88239541920476 85.50704155516198 29.499999999999996 C 100.47271356995005 32.813904862565835 102.3036997182294 39.64723819589917 91.0 49.99999999999999 C 102.3036997182294 60.35276180410083 100.47271356995007 67.18609513743417 85.50704155516199 70.5 C 90.11995176584924 85.11760458079523 85.11760458079523 90.11995176584922 70.50000000000001 85.50704155516198 C 67.18609513743417 100.47271356995007 60.35276180410083 102.3036997182294 50.0 91.0 C 39.64723819589918 102.3036997182294 32.81390486256584 100.47271356995007 29.500000000000007 85.50704155516199 C 14.882395419204771 90.11995176584924 9.880048234150777 85.11760458079523 14.492958444838024 70.50000000000001 C -0.4727135699500498 67.18609513743421 -2.303699718229391 60.35276180410087 9.0 50.00000000000002 C -2.3036997182294052 39.647238195899185 -0.4727135699500688 32.813904862565856 14.49295844483801 29.50000000000001 C 9.88004823415078 14.88239541920476 14.882395419204778 9.880048234150763 29.500000000000014 14.49295844483801 C 32.81390486256584 -0.4727135699500593 39.64723819589918 -2.303699718229401 49.99999999999999 9.0 Z"},
            new String[] {"shape.stepped_rectangle", "\u9636\u68af\u77e9\u5f62", "1.8", "M 5 0 L 95 0 L 95 12 L 100 12 L 100 88 L 95 88 L 95 100 L 5 100 L 5 88 L 0 88 L 0 12 L 5 12 Z"},
            new String[] {"shape.capsule_tab", "\u51f8\u8fb9\u80f6\u56ca", "1.8", "M 18 12 L 18 0 L 82 0 L 82 12 C 106 12 106 88 82 88 L 82 100 L 18 100 L 18 88 C -6 88 -6 12 18 12 Z"},
            new String[] {"shape.round_cross", "\u5706\u89d2\u5341\u5b57", "1", "M 30 30 L 30 18 C 30 -6 70 -6 70 18 L 70 30 L 82 30 C 106 30 106 70 82 70 L 70 70 L 70 82 C 70 106 30 106 30 82 L 30 70 L 18 70 C -6 70 -6 30 18 30 Z"},
            new String[] {"shape.ticket", "\u7968\u5238", "1.8", "M 0 0 L 42 0 C 42 20 58 20 58 0 L 100 0 L 100 100 L 58 100 C 58 80 42 80 42 100 L 0 100 Z"},
            new String[] {"shape.saw_top", "\u659c\u9f7f\u6807\u7b7e", "1.8", "M 0 12 L 30 0 L 30 12 L 60 0 L 60 12 L 100 0 L 100 100 L 0 100 Z"},
            new String[] {"shape.wave_sides", "\u53cc\u6ce2\u7eb9", "1", "M 0 0 L 100 0 C 70 20 100 30 92 50 C 70 70 100 80 100 100 L 0 100 C 30 80 0 70 8 50 C 30 30 0 20 0 0 Z"},
            new String[] {"shape.wave_flag", "\u6ce2\u7eb9\u65d7\u5e1c", "1", "M 12 0 L 100 0 C 70 25 110 40 90 60 C 70 80 90 90 85 100 L 0 100 C 20 75 -10 60 10 40 C 30 20 0 10 12 0 Z"},
            new String[] {"shape.drop", "\u6c34\u6ef4", "0.8", "M 50 0 C 35 25 5 52 5 73 C 5 109 95 109 95 73 C 95 52 65 25 50 0 Z"},
            new String[] {"shape.clipped_capsule", "\u5207\u89d2\u957f\u6761", "2", "M 12 0 L 88 0 L 100 50 L 88 100 L 12 100 L 0 50 Z"},
            new String[] {"shape.cross_eight", "\u516b\u5411\u5341\u5b57", "1", "M 50 0 L 62.0545 20.8978 L 85.3553 14.6447 L 79.1022 37.9455 L 100 50 L 79.1022 62.0545 L 85.3553 85.3553 L 62.0545 79.1022 L 50 100 L 37.9455 79.1022 L 14.6447 85.3553 L 20.8978 62.0545 L 0 50 L 20.8978 37.9455 L 14.6447 14.6447 L 37.9455 20.8978 Z"},
            new String[] {"shape.star_eight_long", "\u5c16\u516b\u89d2\u661f", "1", "M 50 0 L 57.6537 31.5224 L 85.3553 14.6447 L 68.4776 42.3463 L 100 50 L 68.4776 57.6537 L 85.3553 85.3553 L 57.6537 68.4776 L 50 100 L 42.3463 68.4776 L 14.6447 85.3553 L 31.5224 57.6537 L 0 50 L 31.5224 42.3463 L 14.6447 14.6447 L 42.3463 31.5224 Z"},
            new String[] {"shape.burst_twenty", "\u5c16\u4e8c\u5341\u89d2\u661f", "1", "M 50 0 L 53.9109 25.3078 L 65.4508 2.4472 L 61.3498 27.7248 L 79.3893 9.5492 L 67.6777 32.3223 L 90.4508 20.6107 L 72.2752 38.6502 L 97.5528 34.5492 L 74.6922 46.0891 L 100 50 L 74.6922 53.9109 L 97.5528 65.4508 L 72.2752 61.3498 L 90.4508 79.3893 L 67.6777 67.6777 L 79.3893 90.4508 L 61.3498 72.2752 L 65.4508 97.5528 L 53.9109 74.6922 L 50 100 L 46.0891 74.6922 L 34.5492 97.5528 L 38.6502 72.2752 L 20.6107 90.4508 L 32.3223 67.6777 L 9.5492 79.3893 L 27.7248 61.3498 L 2.4472 65.4508 L 25.3078 53.9109 L 0 50 L 25.3078 46.0891 L 2.4472 34.5492 L 27.7248 38.6502 L 9.5492 20.6107 L 32.3223 32.3223 L 20.6107 9.5492 L 38.6502 27.7248 L 34.5492 2.4472 L 46.0891 25.3078 Z"},
            new String[] {"shape.star_ten", "\u5c16\u5341\u89d2\u661f", "1", "M 50 0 L 58.498 23.8459 L 79.3893 9.5492 L 72.248 33.8359 L 97.5528 34.5492 L 77.5 50 L 97.5528 65.4508 L 72.248 66.1641 L 79.3893 90.4508 L 58.498 76.1541 L 50 100 L 41.502 76.1541 L 20.6107 90.4508 L 27.752 66.1641 L 2.4472 65.4508 L 22.5 50 L 2.4472 34.5492 L 27.752 33.8359 L 20.6107 9.5492 L 41.502 23.8459 Z"},
            new String[] {"shape.round_right", "\u53f3\u5706\u89d2\u6807\u7b7e", "2", "M 0 0 L 65 0 C 111.666667 0 111.666667 100 65 100 L 0 100 Z"},
            new String[] {"shape.clover", "\u56db\u53f6\u82b1", "1", "M 50 12 C 80 -20 120 20 88 50 C 120 80 80 120 50 88 C 20 120 -20 80 12 50 C -20 20 20 -20 50 12 Z"},
            new String[] {"shape.sparkle_curved", "\u5f27\u8fb9\u56db\u89d2\u661f", "1", "M 50 0 C 52 33 67 48 100 50 C 67 52 52 67 50 100 C 48 67 33 52 0 50 C 33 48 48 33 50 0 Z"},
            new String[] {"shape.quarter_circle", "\u56db\u5206\u4e4b\u4e00\u5706", "1", "M 0 0 C 55.228 0 100 44.772 100 100 L 0 100 Z"},
            new String[] {"shape.half_circle", "\u534a\u5706", "0.5", "M 0 0 C 133.333 0 133.333 100 0 100 Z"},
            new String[] {"shape.rounded_bar", "\u5706\u89d2\u957f\u6761", "3.5", "M 18 0 L 82 0 C 92 0 100 8 100 18 L 100 82 C 100 92 92 100 82 100 L 18 100 C 8 100 0 92 0 82 L 0 18 C 0 8 8 0 18 0 Z"},
            new String[] {"shape.capsule_bar", "\u80f6\u56ca\u957f\u6761", "3.5", "M 14.286 0 L 85.714 0 C 93.604 0 100 22.386 100 50 C 100 77.614 93.604 100 85.714 100 L 14.286 100 C 6.396 100 0 77.614 0 50 C 0 22.386 6.396 0 14.286 0 Z"}
    };


    /**
     * Best-effort cleanup of freshly written source files after a failed commit. The raw list is
     * cast to List<File>, so a non-File element throws ClassCastException. Null and
     * already-missing entries are skipped. A delete that returns false is recorded as a suppressed
     * IOException on failure instead of being thrown, so the caller's primary exception is still
     * the one that propagates.
     */
    public static void deleteUncommittedSources(List sources, Exception failure) {
        for (File file : (List<File>) sources) {
            if (file != null && file.exists() && !file.delete()) {
                failure.addSuppressed(
                        new IOException("Unable to remove uncommitted Image Studio source " + file.getName()));
            }
        }
    }


    /** A copy of value, or an empty object when it is null. */
    public static I1.t_2 copyOrEmpty(I1.t_2 value) {
        return value == null ? new I1.t_2() : value.copy();
    }


    /** Whether a layer object's kind is a photo ("image" or "cutout"), as isImageLayer asks of a Layer. */
    public static boolean isImageKind(I1.t_2 layer) {
        return CoordinateMapper.hasValue(layer, "kind", "image") || CoordinateMapper.hasValue(layer, "kind", "cutout");
    }


    /**
     * Null-tolerant counterpart of isImageKind for a Layer. applyParameter uses it to gate filter,
     * cutout, swap and all-photos edits before it touches the layer's other fields.
     */
    public static boolean isImageLayer(Layer layer) {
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
        // Every coordinate must be finite and both scale limits positive. An inverted scale range
        // is rejected rather than swapped.
        requireFinite(startX, "startX");
        requireFinite(startY, "startY");
        requireFinite(currentX, "currentX");
        requireFinite(currentY, "currentY");
        requirePositive(minimumScale, "minimumScale");
        requirePositive(maximumScale, "maximumScale");
        if (maximumScale < minimumScale) {
            throw new IllegalArgumentException("maximumScale is smaller than minimumScale");
        }
        // Both vectors start at the rectangle's center. The scale is therefore the ratio of the
        // pointer's distances from the center, and the rotation is the change in the pointer's
        // angle around it.
        double centerX = rect.centerX;
        double startDx = startX - centerX;
        double centerY = rect.centerY;
        double startDy = startY - centerY;
        double startDistance = Math.hypot(startDx, startDy);
        // A start point within 1 px of the center would make the distance ratio explode, so handle
        // 12's world position supplies the reference vector instead. The max(1.0, ...) below still
        // guards a rectangle of zero size.
        if (startDistance < 1.0) {
            // Too close to the center: measure from the handle instead
            Point2D handle = handlePoint(rect, 12);
            startDx = handle.x - centerX;
            startDy = handle.y - centerY;
            startDistance = Math.max(1.0, Math.hypot(startDx, startDy));
        }
        double currentDx = currentX - centerX;
        double currentDy = currentY - centerY;
        // Example: a start 40 px from the center and a pointer now 100 px away give 100 / 40 =
        // 2.5, which is then clamped into [minimumScale, maximumScale].
        double scale = Math.max(minimumScale, Math.min(maximumScale, Math.hypot(currentDx, currentDy) / startDistance));
        double startAngle = Math.toDegrees(Math.atan2(startDy, startDx));
        // atan2 angles lie in (-180, 180], so the raw difference can approach ±360, and the two
        // loops fold it back into [-180, 180]. Example: a start at 170 degrees and a pointer at
        // -170 degrees give -340, plus 360 = 20. The result is a small turn rather than a
        // near-full one.
        double rotation = Math.toDegrees(Math.atan2(currentDy, currentDx)) - startAngle;
        while (rotation > 180.0) {
            rotation -= 360.0;
        }
        while (rotation < -180.0) {
            rotation += 360.0;
        }
        // x carries the clamped scale and y the rotation delta in degrees. applyHandleDrag adds y
        // to the mask's stored rotation and uses x as its scale request.
        return new Point2D(scale, rotation, false);
    }


    /**
     * Mutates the given project. A copy of its background is edited and then stored back under
     * 'background', so a missing background yields a fresh one. Writing I1.s_2.a into assetID and
     * textureIdentifier stores the value that parseBackground and isCustomTexture test with
     * instanceof I1.s_2 and read as having no asset or texture.
     */
    public static void makeBackgroundTransparent(I1.t_2 project) {
        I1.t_2 background = copyOrEmpty(project.getObject("background"));
        background.putString("kind", "transparent");
        I1.s_2 none = I1.s_2.a;
        background.put(none, "assetID");
        background.put(none, "textureIdentifier");
        // Texture opacity 1 with zero blur and zero brightness resets the photo and texture
        // parameters, so a later switch to another kind starts from neutral values.
        background.putNumber("textureOpacity", 1);
        Integer zero = 0;
        background.putNumber("blurRadius", zero);
        background.putNumber("brightness", zero);
        project.put(background, "background");
        // A transparent background needs a format with alpha, so the output stage is forced to
        // png. This requires the project to already contain an 'output' member.
        project.getObject("output").putString("format", "png");
    }


    /**
     * Three equal-size rectangles stepped diagonally by 16% of the width. Example for a 100-unit
     * box: step 16 and offset 32 give rectangles spanning x 32..100 / y 0..68, x 16..84 / y
     * 16..84, and x 0..68 / y 32..100.
     */
    public static void drawLayersIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float step = (right - left) * 0.16F;
        float offset = 2.0F * step;
        canvas.drawRect(left + offset, top, right, bottom - offset, paint);
        canvas.drawRect(left + step, top + step, right - step, bottom - step, paint);
        canvas.drawRect(left, top + offset, right - offset, bottom, paint);
    }


    /**
     * Turns a corner-handle drag on a privacy mask into a new mask. The mask stores x, y, width
     * and height as fractions of the canvas. Everything is converted to pixels, transformed by
     * computeHandleTransform, and handed to fitToRect, which converts it back to fractions.
     */
    public static PrivacyMask applyHandleDrag(PrivacyMask mask, double startX, double startY, double currentX,
            double currentY, double canvasWidth, double canvasHeight, double minimumPixels) {
        validateCanvasState(mask, canvasWidth, canvasHeight);
        double width = mask.width;
        double pixelWidth = width * canvasWidth;
        double height = mask.height;
        double pixelHeight = height * canvasHeight;
        // Pixel center = (left fraction + half the width fraction) × canvas size. The drag rotates
        // and scales the mask around this point.
        double centerX = (width * 0.5 + mask.x) * canvasWidth;
        double centerY = (0.5 * height + mask.y) * canvasHeight;
        RotatedRect rect = new RotatedRect(centerX, centerY, pixelWidth, pixelHeight, mask.rotation, 0);
        // The smallest allowed scale keeps both sides at least minimumPixels long. Example: a 200
        // × 50 px mask with minimumPixels 20 gives max(20/200, 20/50) = 0.4, so the short side
        // decides. max(1.0, ...) avoids dividing by a zero-size side.
        double minimumScale = Math.max(minimumPixels / Math.max(1.0, pixelWidth),
                minimumPixels / Math.max(1.0, pixelHeight));
        Point2D transform = computeHandleTransform(rect, startX, startY, currentX, currentY, minimumScale, 100.0);
        // The handle's rotation delta is added to the stored angle, and the sum is folded into
        // [-180, 180] in the same way computeHandleTransform folds its own delta.
        double rotation = mask.rotation + transform.y;
        while (rotation > 180.0) {
            rotation -= 360.0;
        }
        while (rotation < -180.0) {
            rotation += 360.0;
        }
        // The upper scale bound comes from the axis-aligned box around the rotated mask: that box
        // may not exceed the canvas on either axis, and the width and height fractions may not
        // exceed 1. Example: a 400 × 200 px mask at 0 degrees on a 1000 × 1000 canvas has half
        // extents 200 and 100. The canvas allows 1000/400 = 2.5 and 1000/200 = 5, and width 0.4
        // allows 1/0.4 = 2.5, so the bound is 2.5.
        double[] bounds = rotatedHalfExtents(pixelWidth, pixelHeight, rotation);
        // Largest scale that keeps the rotated mask inside the canvas
        double scale = Math.min(
                Math.min(canvasWidth / Math.max(1e-06, bounds[0] * 2.0),
                        canvasHeight / Math.max(1e-06, 2.0 * bounds[1])),
                Math.min(1.0 / width, 1.0 / height));
        // Blur rectangles replace that bound with 1024 divided by the width and height fractions,
        // ignoring the canvas. This matches fitToRect, which skips its fit-and-clamp step for the
        // same masks.
        if (isBlurRectangleEffect(mask)) {
            scale = Math.min(1024.0 / width, 1024.0 / height);
        }
        // When the upper bound falls below the minimum, the clamp is skipped and scale stays at
        // the upper bound. Staying inside the canvas therefore wins over the minimum size.
        if (scale >= minimumScale) {
            scale = clamp(transform.x, minimumScale, scale);
        }
        // The new fractions are the old ones times scale. fitToRect keeps the same center and
        // clamps the rotated mask into the canvas.
        return fitToRect(mask, width * scale, height * scale, rotation, centerX, centerY, canvasWidth, canvasHeight);
    }


    /**
     * Three circles of radius size/4 arranged as a trefoil. One sits 0.72 radius above the center;
     * the other two sit 0.7 radius left and right and 0.55 radius below it.
     */
    public static void drawTrefoilIcon(Canvas canvas, Paint paint, float centerX, float centerY, float size) {
        float radius = size * 0.25F;
        canvas.drawCircle(centerX, centerY - 0.72F * radius, radius, paint);
        float dx = 0.7F * radius;
        float lowerY = 0.55F * radius + centerY;
        canvas.drawCircle(centerX - dx, lowerY, radius, paint);
        canvas.drawCircle(centerX + dx, lowerY, radius, paint);
    }


    /**
     * A tall left cell and two stacked right cells, each a rounded rectangle with a corner radius
     * of 12% of the width. The column gap equals that radius, and the row gap is half of it (0.25
     * radius on each side of the middle).
     */
    public static void drawCollageIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float corner = (right - left) * 0.12F;
        float middleX = (left + right) * 0.5F;
        float halfGap = corner * 0.5F;
        canvas.drawRoundRect(new RectF(left, top, middleX - halfGap, bottom), corner, corner, paint);
        float columnLeft = middleX + halfGap;
        float middleY = (top + bottom) * 0.5F;
        float rowGap = 0.25F * corner;
        canvas.drawRoundRect(new RectF(columnLeft, top, right, middleY - rowGap), corner, corner, paint);
        canvas.drawRoundRect(new RectF(columnLeft, middleY + rowGap, right, bottom), corner, corner, paint);
    }


    /**
     * Row-major 3 × 3 rotation matrix laid out as [cos, -sin, tx; sin, cos, ty; 0, 0, 1] with zero
     * translation. With y pointing down, as on an Android canvas, a positive angle turns content
     * clockwise on screen. buildCutoutPreviewTransform wraps it between translationMatrix calls to
     * rotate about a chosen center.
     */
    public static double[] rotationMatrix(double degrees){
      double radians=Math.toRadians(degrees),cos=Math.cos(radians),sin=Math.sin(radians);
      return new double[]{cos,-sin,0,sin,cos,0,0,0,1};
    }


    /**
     * Stores a stage's JSON for (mode, id) and records it in the active workspace session. It
     * returns the session and whether commitEdit reported a change. When a project is loaded and
     * the mode is not WORKSPACE, the work is handed to commitCompactStage, which folds the stage
     * into the workspace project.
     */
    public static DisplayCutoutPatch commitStage(CaptureProfile backend, String mode, String id, String json)
            throws IOException {
        StudioHistoryEntry loaded = ((ImageStudioActivity) backend.tokenBytes).loadedProject;
        ImageStudioWorkspace store = (ImageStudioWorkspace) backend.secondaryValue;
        if (loaded != null && !"WORKSPACE".equals(mode)) {
            return commitCompactStage(backend, mode, id, store.loadProject(mode, id), json);
        }
        // The value stored before this commit is kept so it can be written back if a later step
        // fails.
        String previous = store.loadProject(mode, id);
        WorkspaceSession session = backend.resolveActivePanel();
        Exception failure;
        boolean stageWritten = false;
        try {
            // The backend write comes first. If it fails, neither the stored value nor the session
            // has changed and no rollback is needed; stageWritten marks the point after which a
            // rollback is needed.
            backend.saveValue(mode, id, json);
            stageWritten = true;
            // The new JSON is committed into the session's history first. A fresh edit is then
            // opened for the same mode and id with that JSON, and only then is the session
            // attached back to the backend.
            boolean changed = session.commitEdit(json);
            session.beginEdit(mode, id, json);
            backend.attachPanel(session);
            return new DisplayCutoutPatch(session, changed);
        } catch (IOException | RuntimeException e) {
            failure = e;
        }
        // Only the stored stage value is restored. An exception during the restore is attached to
        // the primary failure instead of replacing it.
        if (stageWritten) {
            // Put the previously stored stage back
            try {
                backend.saveValue(mode, id, previous);
            } catch (Exception e) {
                failure.addSuppressed(e);
            }
        }
        // IOExceptions propagate unchanged; RuntimeExceptions are wrapped, so callers see a single
        // checked failure type.
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        throw new IOException("Image Studio backend commit was rejected", failure);
    }


    /**
     * Chooses output limits from the device memory class. A low-RAM device, or a memory class
     * below 384 MB, gets OutputLimits(12000, 34000000L); other devices get OutputLimits(20000,
     * 72000000L). A missing ActivityManager counts as 256 MB and therefore also gets the smaller
     * pair. renderEditorOutput and encodeComposite call fitDimensions on the result and reject any
     * size it would change.
     */
    public static OutputLimits buildCacheConfig(Context c){
      ActivityManager a=(ActivityManager)c.getSystemService("activity"); int mb=a==null?256:a.getMemoryClass();
      if((a!=null&&a.isLowRamDevice())||mb<384)return new OutputLimits(12000,34000000L);
      return new OutputLimits(20000,72000000L);
    }


    /**
     * Row-major 3 × 3 scale matrix with no translation. Negative factors mirror the content, which
     * buildCutoutPreviewTransform uses for flipped layers.
     */
    public static double[] scaleMatrix(double scaleX, double scaleY) {
        return new double[]{scaleX, 0.0, 0.0, 0.0, scaleY, 0.0, 0.0, 0.0, 1.0};
    }


    /**
     * Commits the first collage of a project as a sequence of saves with rollback. Three session
     * snapshots are made: the current session; a staged one with an open COLLAGE edit holding the
     * previous collage; and a committed one in which the new project JSON was committed on top of
     * the staged one.
     */
    public static void commitFirstCollage(CaptureProfile transaction, WorkspaceSession currentSession, String id,
            String projectJson, ArrayList sources) {
        try {
            ImageStudioActivity activity = (ImageStudioActivity) transaction.tokenBytes;
            if (currentSession == null) {
                throw new NullPointerException("currentSession");
            }
            if (projectJson == null) {
                throw new NullPointerException("projectJson");
            }
            ImageStudioWorkspace store = (ImageStudioWorkspace) transaction.secondaryValue;
            String previousCollage = store.loadProject("COLLAGE", id);
            // Each parse(toJson()) round trip yields a separate object. Editing staged or
            // committed therefore leaves original intact for rollback.
            WorkspaceSession original = WorkspaceSession.parse(currentSession.toJson());
            WorkspaceSession staged = WorkspaceSession.parse(original.toJson());
            staged.beginEdit("COLLAGE", id, previousCollage);
            WorkspaceSession committed = WorkspaceSession.parse(staged.toJson());
            // A commit that reports no change created no history entry. The new source files are
            // then deleted and the failure is thrown before anything has been written.
            if (!committed.commitEdit(projectJson)) {
                IOException failure = new IOException("First collage did not create a history entry");
                deleteUncommittedSources(sources, failure);
                throw failure;
            }
            // Write order: the session with the open edit, the collage project, the committed
            // session, and finally opening the project. A failure in any of these four steps
            // triggers the rollback below.
            try {
                activity.sessionStore.saveWorkspaceSession(staged);
                store.saveProject("COLLAGE", id, projectJson);
                activity.sessionStore.saveWorkspaceSession(committed);
                activity.openProject((StudioHistoryEntry) transaction.quaternaryValue);
            } catch (IOException | RuntimeException failure) {
                // Roll back the stored collage and the session
                try {
                    // Rollback restores the previous collage and then the untouched original
                    // session, collecting rollback errors as suppressed exceptions. The new
                    // sources are deleted before the failure is rethrown.
                    store.saveProject("COLLAGE", id, previousCollage);
                } catch (Exception e) {
                    failure.addSuppressed(e);
                }
                try {
                    activity.sessionStore.saveWorkspaceSession(original);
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
            // The method declares no checked exceptions. Every failure, including the IOExceptions
            // thrown above, therefore leaves through sneakyThrow unchanged and undeclared.
            throw sneakyThrow(undeclared);
        }
    }


    /**
     * Returns the 'state' of the OUTPUT_PHOTOS stage, or null when the project has no such stage.
     * Callers read null as meaning there is no multi-photo output batch.
     */
    public static I1.t_2 getOutputPhotosState(I1.t_2 project) {
        if (project.values.containsKey("OUTPUT_PHOTOS")) {
            return project.getObject("OUTPUT_PHOTOS").getObject("state");
        }
        return null;
    }


    /**
     * Switches the active output photo and returns the workspace to show. The project is copied
     * and normalised first, which saves the currently active photo's edits into its item, so
     * switching does not lose them. An unknown photo id throws.
     */
    public static I1.t_2 activateOutputPhoto(I1.t_2 project, String photoId) {
        I1.t_2 copy = project.copy();
        normalizeWorkspace(copy);
        I1.t_2 state = getOutputPhotosState(copy);
        I1.t_2 photo = findItemById(state, photoId);
        if (photo == null) {
            throw new IllegalArgumentException("Output photo missing");
        }
        // The returned workspace is a copy of the chosen photo's stored workspace, with the
        // updated batch state re-attached under OUTPUT_PHOTOS as a 'resize' quick action. The
        // batch therefore travels with whichever photo is open.
        state.putString("activeID", photoId);
        I1.t_2 workspace = photo.getObject("workspace").copy();
        workspace.put(buildQuickAction(state.copy(), "resize"), "OUTPUT_PHOTOS");
        return workspace;
    }


    /**
     * Compact variant of commitStage that rolls back both the stored value and the session. For a
     * loaded project, a non-WORKSPACE stage is first folded into the workspace project. The method
     * then calls itself once with mode WORKSPACE, which ends the recursion.
     */
    public static DisplayCutoutPatch commitCompactStage(CaptureProfile backend, String mode, String id, String previousJson,
            String json) {
        try {
            StudioHistoryEntry loaded = ((ImageStudioActivity) backend.tokenBytes).loadedProject;
            ImageStudioWorkspace store = (ImageStudioWorkspace) backend.secondaryValue;
            if (loaded != null && !"WORKSPACE".equals(mode)) {
                // Fold the stage into the workspace project and commit that instead
                I1.t_2 before = w0.a_2.q(store.loadProject("WORKSPACE", id)).asObject();
                if (previousJson == null) {
                    before.removeProperty(mode);
                } else {
                    before.put(buildQuickAction(w0.a_2.q(previousJson).asObject(), id), mode);
                }
                normalizeWorkspace(before);
                I1.t_2 after = before.copy();
                if (json == null) {
                    after.removeProperty(mode);
                } else {
                    after.put(buildQuickAction(w0.a_2.q(json).asObject(), id), mode);
                }
                normalizeWorkspace(after);
                return commitCompactStage(backend, "WORKSPACE", id, before.toString(), after.toString());
            }
            if ("WORKSPACE".equals(mode)) {
                // For the workspace project, CollageProjectUtil.rescaleLayers receives the
                // previous JSON, the new JSON and backend.primaryValue. Its result replaces json
                // before anything is written.
                json = CollageProjectUtil.rescaleLayers(previousJson, json, (double[]) backend.primaryValue);
            }
            // stored is what the backend holds right now, which may differ from previousJson. A
            // failed write is rolled back to stored.
            String stored = store.loadProject(mode, id);
            WorkspaceSession session = backend.resolveActivePanel();
            Exception failure;
            boolean sessionStaged = false;
            boolean stageWritten = false;
            try {
                // Order: open the edit and attach the session, write the value, then commit and
                // attach again. The two flags record how far this got, so the rollback undoes only
                // the steps that completed.
                session.beginEdit(mode, id, previousJson);
                backend.attachPanel(session);
                sessionStaged = true;
                backend.saveValue(mode, id, json);
                stageWritten = true;
                boolean changed = session.commitEdit(json);
                backend.attachPanel(session);
                return new DisplayCutoutPatch(session, changed);
            } catch (IOException | RuntimeException e) {
                failure = e;
            }
            if (stageWritten) {
                try {
                    backend.saveValue(mode, id, stored);
                } catch (Exception e) {
                    failure.addSuppressed(e);
                }
            }
            // Session rollback clears the open edit, marks the session touched and attaches it
            // again. The backend is thus not left holding a session whose edit was rolled back.
            if (sessionStaged) {
                try {
                    session.pendingEdit = null;
                    session.touch();
                    backend.attachPanel(session);
                } catch (Exception e) {
                    failure.addSuppressed(e);
                }
            }
            if (failure instanceof IOException) {
                throw (IOException) failure;
            }
            throw new IOException("Image Studio compact commit was rejected", failure);
        } catch (Throwable undeclared) {
            // Checked exceptions from the body leave through sneakyThrow, because the signature
            // declares none.
            throw sneakyThrow(undeclared);
        }
    }


    /**
     * A model is available only when the capabilities are supported and the device level lies
     * between the model's minimum level and 12, inclusive. Example: minimum 8 with level 10 is
     * available; level 13 is not. ModelRequirements.validate runs after the minimum level is read
     * and before the option is built.
     */
    public static ModelOption buildModelOption(String modelId, int index, DeviceCapabilities capabilities) {
        int minimumLevel = ModelRequirements.minimumLevel(modelId);
        ModelRequirements.validate(modelId);
        boolean available = capabilities.supported && capabilities.level >= minimumLevel && capabilities.level <= 12;
        boolean selected = modelId.equals(capabilities.selectedId);
        return new ModelOption(modelId, index, 1, available, false, selected);
    }


    /**
     * Returns the project entry unchanged when the workspace has no output batch. Otherwise it
     * rebuilds the entry through buildCacheEntry from the item whose id is the batch's activeID,
     * so the entry's source path and hash follow the active photo.
     */
    public static StudioHistoryEntry applyActiveOutputPhoto(StudioHistoryEntry project, I1.t_2 workspace) {
        I1.t_2 state = getOutputPhotosState(workspace);
        if (state == null) {
            return project;
        }
        return buildCacheEntry(project, findItemById(state, state.get("activeID").asString()));
    }


    /**
     * Samples the mask bilinearly at each target pixel and either scales the source alpha by it (cutout) or
     * blends the source over the target pixels by it.
     */
    public static void applyMask(Bitmap source, Bitmap target, PersonMask mask, boolean cutout, AtomicBoolean cancelled)
            throws IOException {
        // Pixels are processed one row at a time, so memory stays at two int rows. The target must
        // be at least as large as the source, because source-width rows are read from and written
        // to the target at the same y.
        int width = source.getWidth();
        int height = source.getHeight();
        int[] sourceRow = new int[width];
        int[] targetRow = new int[width];
        for (int y = 0; y < height; y++) {
            // Cancellation is polled on rows 0, 32, 64 and so on. This keeps the check cheap while
            // still stopping within 32 rows.
            if ((y & 0x1f) == 0) {
                throwIfExportCancelled(cancelled);
            }
            source.getPixels(sourceRow, 0, width, 0, y, width, 1);
            // In blend mode the target row holds the background already drawn, and it is read so
            // the subject can be mixed over it. In cutout mode every target pixel is overwritten,
            // so no read is needed.
            if (!cutout) {
                target.getPixels(targetRow, 0, width, 0, y, width, 1);
            }
            for (int x = 0; x < width; x++) {
                // Pixel centers are mapped into mask space before sampling. Example: source width
                // 1000, mask width 250 and x = 10 give (10.5 × 250 / 1000) − 0.5 = 2.125, so the
                // sample mixes mask columns 2 and 3 with weight 0.125 on column 3.
                double maskX = (x + 0.5) * mask.width / width - 0.5;
                int maskHeight = mask.height;
                double maskY = (y + 0.5) * maskHeight / height - 0.5;
                int left = (int) Math.floor(maskX);
                int top = (int) Math.floor(maskY);
                int maskWidth = mask.width;
                // Neighbour indices are clamped to the mask, so samples beyond its edges repeat
                // the border values.
                int x0 = clampIndex(left, maskWidth);
                int y0 = clampIndex(top, maskHeight);
                int x1 = clampIndex(left + 1, maskWidth);
                int y1 = clampIndex(top + 1, maskHeight);
                // Fractions are clamped to [0, 1]. When clamping moved x0 or x1 onto the same
                // column, the result is simply that column's value.
                double fractionX = Math.max(0.0, Math.min(1.0, maskX - left));
                double fractionY = Math.max(0.0, Math.min(1.0, maskY - top));
                int row0 = y0 * maskWidth;
                byte[] values = mask.mask;
                // & 0xff reads the signed mask bytes as values 0..255.
                int topLeft = values[row0 + x0] & 0xff;
                int topRight = values[row0 + x1] & 0xff;
                int row1 = maskWidth * y1;
                int bottomLeft = values[x0 + row1] & 0xff;
                int bottomRight = values[row1 + x1] & 0xff;
                // Bilinear interpolation: first across x on the top and bottom rows, then across y
                // between those two results. The value is rounded and clamped to 0..255.
                double topValue = (topRight - topLeft) * fractionX + topLeft;
                int coverage = Math.max(0, Math.min(255, (int) Math.round(
                        ((bottomRight - bottomLeft) * fractionX + bottomLeft - topValue) * fractionY + topValue)));
                int pixel = sourceRow[x];
                if (cutout) {
                    // Cutout mode scales only the alpha, by coverage/255, adding 127 to round to
                    // nearest; the colour bits are kept. Example: alpha 255 and coverage 128 give
                    // (128 × 255 + 127) / 255 = 128.
                    targetRow[x] = (coverage * (pixel >>> 24 & 0xff) + 127) / 255 << 24 | pixel & 0xffffff;
                } else {
                    // Blend mode mixes each channel as background × (255 − coverage) + source ×
                    // coverage, divides by 255 with rounding, and writes alpha 255. Example:
                    // background red 0, source red 200 and coverage 64 give (12800 + 127) / 255 =
                    // 50.
                    int background = targetRow[x];
                    int inverse = 255 - coverage;
                    int red = ((background >>> 16 & 0xff) * inverse + (pixel >>> 16 & 0xff) * coverage + 127) / 255;
                    int green = ((background >>> 8 & 0xff) * inverse + (pixel >>> 8 & 0xff) * coverage + 127) / 255;
                    targetRow[x] = ((background & 0xff) * inverse + (pixel & 0xff) * coverage + 127) / 255
                            | (0xff000000 | red << 16 | green << 8);
                }
            }
            // Each finished row is written back at once. setPixels requires a mutable target
            // bitmap.
            target.setPixels(targetRow, 0, width, 0, y, width, 1);
        }
    }


    /**
     * True only when compositionVersion exists, is not I1.s_2 and reads as 1. readOpacity and
     * isTextureDocument show the difference: version-one backgrounds use textureIdentifier and
     * textureOpacity, while older ones use kind and the alpha of secondaryColor.
     */
    public static boolean hasVersionOneComposition(I1.t_2 source){
      return source.values.containsKey("compositionVersion")&&!(source.get("compositionVersion") instanceof I1.s_2)&&source.get("compositionVersion").asInt()==1;
    }


    /**
     * True when the background draws a texture: a version-one composition whose texture is not the
     * plain "collage.solid", or any other background of kind "texture".
     */
    public static boolean isTextureDocument(I1.t_2 background) {
        String key = hasVersionOneComposition(background) ? "textureIdentifier" : "kind";
        // A member that is missing or is not an I1.v_2 gives false before any string is read.
        if (!(background.get(key) instanceof I1.v_2)) {
            return false;
        }
        String value = background.get(key).asString();
        return "kind".equals(key) ? "texture".equals(value) : !"collage.solid".equals(value);
    }


    /**
     * Three slider tracks at 28, 50 and 72 percent of the height, with filled knobs at 34, 68 and
     * 48 percent of the width and a radius of 1.45 stroke widths. The paint switches to FILL for
     * each knob and is left in STROKE afterwards, whatever style it arrived in.
     */
    public static void drawSlidersIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float height = bottom - top;
        float[] rows = {0.28F, 0.5F, 0.72F};
        float[] knobs = {0.34F, 0.68F, 0.48F};
        for (int i = 0; i < 3; i++) {
            float y = rows[i] * height + top;
            canvas.drawLine(left, y, right, y, paint);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle((right - left) * knobs[i] + left, y, paint.getStrokeWidth() * 1.45F, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
    }


    /**
     * True when text contains any of the parts; an empty parts list gives false. drawIcon passes
     * several keywords per branch and depends on branch order, because the first branch with a
     * match decides the icon.
     */
    public static boolean containsAny(String text, String... parts) {
        for (String part : parts) {
            if (text.contains(part)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Switches a layer to fill mode and keeps its photo content in place after a move of
     * (rotatedWidth, rotatedHeight) pixels. Without a photoTransform the move is expressed by
     * shifting the crop focal point. With one, the transform's scale and offsets are recomputed so
     * the content still covers the region.
     */
    public static Layer computeFillLayout(Layer layer,double imageWidth,double imageHeight,double regionWidth,double regionHeight,double rotatedWidth,double rotatedHeight){
      I1.t_2 maskSource=layer.photoTransform;
      boolean flipX=layer.isHorizontallyFlipped,flipY=layer.isVerticallyFlipped;
      double rotation=layer.rotationDegrees,maskX=layer.cropFocalX,maskY=layer.cropFocalY;
      if(maskSource==null){
        // The move vector is rotated by −rotation into the layer's own axes. The image's cover
        // scale then decides how many pixels of overflow (slack) the focal point can pan across.
        double radians=Math.toRadians(rotation),boundsWidth=Math.cos(radians)*rotatedWidth+Math.sin(radians)*rotatedHeight,
          boundsHeight=-Math.sin(radians)*rotatedWidth+Math.cos(radians)*rotatedHeight,scale=Math.max(regionWidth/Math.max(1.,imageWidth),regionHeight/Math.max(1.,imageHeight)),
          slackX=imageWidth*scale-regionWidth,slackY=imageHeight*scale-regionHeight;
        // The focal point moves opposite to the content by move / slack, with the sign flipped for
        // mirrored layers, and stays within [0, 1]. Example: a 200 × 100 image in a 100 × 100
        // region has cover scale 1 and slackX 100, so a 10 px move right from focal x 0.5 gives
        // 0.5 − 10/100 = 0.4. An axis with slack of 0.01 px or less keeps its focal value.
        if(slackX>.01)maskX=clamp(maskX-boundsWidth*(flipX?-1:1)/slackX,0,1);
        if(slackY>.01)maskY=clamp(maskY-boundsHeight*(flipY?-1:1)/slackY,0,1);
        return layer.withContentMode("fill").withMaskPosition(maskX,maskY);
      }
      // Transform path: an odd quarterTurns swaps the content's width and height, the content is
      // cover-scaled into the region, and the content's own rotation defines the footprint that
      // must stay covered.
      I1.t_2 updated=maskSource.copy();
      // footprintWidth and footprintHeight are the axis-aligned size of the region rotated by the
      // content rotation, and contentScale is raised until the scaled content covers that
      // footprint. Example: a 100 × 100 region with content rotated 45 degrees has a footprint of
      // about 141.4 × 141.4, so 200 × 100 content at cover scale 1 needs a scale of at least
      // 1.414.
      double radians=Math.toRadians(rotation),boundsWidth=Math.cos(radians)*rotatedWidth+Math.sin(radians)*rotatedHeight,
        boundsHeight=-Math.sin(radians)*rotatedWidth+Math.cos(radians)*rotatedHeight,contentWidth=(int)DesignRenderer.optDouble(updated,"quarterTurns",0)%2==0?imageWidth:imageHeight,
        contentHeight=(int)DesignRenderer.optDouble(updated,"quarterTurns",0)%2==0?imageHeight:imageWidth,scale=Math.max(regionWidth/contentWidth,regionHeight/contentHeight),
        scaledWidth=contentWidth*scale,scaledHeight=contentHeight*scale,contentRotation=Math.toRadians(DesignRenderer.optDouble(updated,"rotationDegrees",0)),
        contentCos=Math.cos(contentRotation),contentSin=Math.sin(contentRotation),footprintWidth=Math.abs(contentCos)*regionWidth+Math.abs(contentSin)*regionHeight,
        footprintHeight=Math.abs(contentSin)*regionWidth+Math.abs(contentCos)*regionHeight,contentScale=Math.max(DesignRenderer.optDouble(updated,"scale",1),Math.max(footprintWidth/scaledWidth,footprintHeight/scaledHeight)),
        currentX=(.5-maskX)*(scaledWidth-regionWidth)*contentScale*(flipX?-1:1),currentY=(.5-maskY)*(scaledHeight-regionHeight)*contentScale*(flipY?-1:1);
      // The current focal pan, the stored offset and the move together give the desired content
      // center in region pixels. That center is rotated into the content's own axes and clamped to
      // half the overflow, so no uncovered edge can appear.
      double targetX=contentCos*currentX+DesignRenderer.optDouble(updated,"offsetX",0)*regionWidth-contentSin*currentY+boundsWidth,
        targetY=contentSin*currentX+DesignRenderer.optDouble(updated,"offsetY",0)*regionHeight+contentCos*currentY+boundsHeight,
        slackX=Math.max(0,(scaledWidth*contentScale-footprintWidth)/2),slackY=Math.max(0,(scaledHeight*contentScale-footprintHeight)/2);
      double localX=clamp(contentCos*targetX+contentSin*targetY,-slackX,slackX);
      double localY=clamp(-contentSin*targetX+contentCos*targetY,-slackY,slackY);
      // The stored offsets become the clamped position minus the focal pan, rotated back and
      // divided by the region size. offsetX and offsetY therefore stay fractions of the region.
      updated.putNumber("scale",contentScale);
      updated.putNumber("offsetX",(contentCos*(localX-currentX)-contentSin*(localY-currentY))/regionWidth);
      updated.putNumber("offsetY",(contentSin*(localX-currentX)+contentCos*(localY-currentY))/regionHeight);
      // buildCutoutPreviewTransform calls this with a zero move, which only normalises scale and
      // offsets for the current region.
      Layer filled=layer.withContentMode("fill"); filled.photoTransform=updated; return filled;
    }


    /**
     * Plain plus sign with arms of the given radius around the center. The rectangle overload
     * below draws an offset plus together with a second, smaller one.
     */
    public static void drawPlusIcon(Canvas canvas, Paint paint, float centerX, float centerY, float radius) {
        canvas.drawLine(centerX - radius, centerY, centerX + radius, centerY, paint);
        canvas.drawLine(centerX, centerY - radius, centerX, centerY + radius, paint);
    }


    /**
     * Hit test in the rectangle's own axes. The point is unrotated with toLocalPoint and compared
     * against half the width and height plus the padding, with negative padding counting as 0.
     * Example: a 100 × 50 rectangle with padding 12 accepts a point 60 px along its width axis,
     * since 60 ≤ 50 + 12.
     */
    public static boolean isWithinBounds(RotatedRect r,double x,double y,double paddingPixels){
      requireFinite(x,"x");requireFinite(y,"y");requireFinite(paddingPixels,"paddingPixels");Point2D p=toLocalPoint(r,x,y);return Math.abs(p.x)<=r.width*.5+Math.max(0,paddingPixels)&&Math.abs(p.y)<=r.height*.5+Math.max(0,paddingPixels);
    }


    public static PrivacyMask translateMask(PrivacyMask mask, double dx, double dy, double canvasWidth,
            double canvasHeight) {
        double width = mask.width;
        double centerX = (width * 0.5 + mask.x) * canvasWidth + dx;
        double top = mask.y;
        double height = mask.height;
        return fitToRect(mask, width, height, mask.rotation, centerX, (0.5 * height + top) * canvasHeight + dy,
                canvasWidth, canvasHeight);
    }


    public static I1.t_2 assetToMap(SourceImage asset) {
        I1.t_2 object = new I1.t_2();
        object.putString("id", asset.sourceId);
        object.putString("path", asset.sourcePath);
        object.putString("sha256", asset.sha256);
        object.putNumber("pixelWidth", asset.width);
        object.putNumber("pixelHeight", asset.height);
        object.putString("originalFileName", asset.note);
        return object;
    }


    public static Bitmap copyBitmap(Bitmap bitmap) {
        try {
            Bitmap copy;
            try {
                copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (copy == null) {
                    throw new IOException("Unable to copy enhancement source");
                }
            } catch (OutOfMemoryError e) {
                throw new IOException("Not enough memory to copy enhancement source", e);
            }
            return copy;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    public static void drawCrosshair2(Canvas canvas, Paint paint, float cx, float cy, float radius) {
        canvas.drawLine(cx - radius, cy, cx + radius, cy, paint);
        canvas.drawLine(cx, cy - radius, cx, cy + radius, paint);
        float corner = radius * 0.28f;
        canvas.drawLine(cx - radius, cy, (cx - radius) + corner, cy - corner, paint);
        canvas.drawLine(cx - radius, cy, (cx - radius) + corner, cy + corner, paint);
        canvas.drawLine(cx + radius, cy, (cx + radius) - corner, cy - corner, paint);
        canvas.drawLine(cx + radius, cy, (cx + radius) - corner, cy + corner, paint);
        canvas.drawLine(cx, cy - radius, cx - corner, (cy - radius) + corner, paint);
        canvas.drawLine(cx, cy - radius, cx + corner, (cy - radius) + corner, paint);
        canvas.drawLine(cx, cy + radius, cx - corner, (cy + radius) - corner, paint);
        canvas.drawLine(cx, cy + radius, cx + corner, (cy + radius) - corner, paint);
    }


    public static void drawPlusIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float cx = left + ((right - left) * 0.43f);
        float cy = top + ((bottom - top) * 0.55f);
        float armLength = (right - left) * 0.34f;
        canvas.drawLine(cx, cy - armLength, cx, cy + armLength, paint);
        canvas.drawLine(cx - armLength, cy, cx + armLength, cy, paint);
        float smallCx = right - ((right - left) * 0.14f);
        float smallCy = top + ((bottom - top) * 0.22f);
        float smallArm = armLength * 0.38f;
        canvas.drawLine(smallCx, smallCy - smallArm, smallCx, smallCy + smallArm, paint);
        canvas.drawLine(smallCx - smallArm, smallCy, smallCx + smallArm, smallCy, paint);
    }


    // Copies the original EXIF attributes onto the image file, resetting the orientation and
    // recording the new pixel size. On a failed write the original bytes are put back.
    public static void writeExifToFile(InputStream originalInputStream, File imageFile, int targetWidth, int targetHeight) throws IOException {
        ExifInterface originalExif = new ExifInterface(originalInputStream);
        ExifInterface targetExif = new ExifInterface(imageFile.getAbsolutePath());
        // The framework's ExifInterface keeps the save state private; it is read by its real names.
        Class<?> exif = ExifInterface.class;
        int mimeType = (Integer) app.compat.LibraryMembers.get(targetExif, exif, "mMimeType");
        java.io.FileDescriptor fileDescriptor = (java.io.FileDescriptor) app.compat.LibraryMembers.get(targetExif, exif, "mSeekableFileDescriptor");
        String file = (String) app.compat.LibraryMembers.get(targetExif, exif, "mFilename");

        String[] exifAttributes = exifTagNames;
        for (String attributeName : exifAttributes) {
            String attributeValue = originalExif.getAttribute(attributeName);
            if (attributeValue != null) {
                targetExif.setAttribute(attributeName, attributeValue);
            }
        }

        targetExif.setAttribute("Orientation", Integer.toString(1));
        targetExif.setAttribute("PixelXDimension", Integer.toString(targetWidth));
        targetExif.setAttribute("PixelYDimension", Integer.toString(targetHeight));

        if (mimeType != 4 && mimeType != 13 && mimeType != 14) {
            throw new IOException("ExifInterface only supports saving attributes for JPEG, PNG, and WebP formats.");
        }
        if (fileDescriptor == null && file == null) {
            throw new IOException("ExifInterface does not support saving attributes for the current input.");
        }
        if ((Boolean) app.compat.LibraryMembers.get(targetExif, exif, "mHasThumbnail") && (Boolean) app.compat.LibraryMembers.get(targetExif, exif, "mHasThumbnailStrips") && !(Boolean) app.compat.LibraryMembers.get(targetExif, exif, "mAreThumbnailStripsConsecutive")) {
            throw new IOException("ExifInterface does not support saving attributes when the image file has non-consecutive thumbnail strips");
        }

        int thumbnailCompression = (Integer) app.compat.LibraryMembers.get(targetExif, exif, "mThumbnailCompression");
        if (thumbnailCompression == 6 || thumbnailCompression == 7) {
            app.compat.LibraryMembers.set(targetExif, exif, "mThumbnailBytes", targetExif.getThumbnailBytes());
        } else {
            app.compat.LibraryMembers.set(targetExif, exif, "mThumbnailBytes", null);
        }

        FileInputStream tempInputStream = null;
        FileOutputStream tempOutputStream = null;
        File tempFile = null;
        try {
            tempFile = File.createTempFile("temp", "tmp");
            if (file != null) {
                tempInputStream = new FileInputStream(file);
            } else {
                Os.lseek(fileDescriptor, 0, OsConstants.SEEK_SET);
                tempInputStream = new FileInputStream(fileDescriptor);
            }
            tempOutputStream = new FileOutputStream(tempFile);
            util.ViewUtils.copyStream(tempInputStream, tempOutputStream);
        } catch (Exception e) {
            throw new IOException("Failed to copy original file to temp file", e);
        } finally {
            util.ViewUtils.closeQuietly(tempInputStream);
            util.ViewUtils.closeQuietly(tempOutputStream);
        }

        boolean keepTempFile = false;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            try {
                tempInputStream = new FileInputStream(tempFile);
                if (file != null) {
                    tempOutputStream = new FileOutputStream(file);
                } else {
                    Os.lseek(fileDescriptor, 0, OsConstants.SEEK_SET);
                    tempOutputStream = new FileOutputStream(fileDescriptor);
                }
                bufferedInputStream = new BufferedInputStream(tempInputStream);
                bufferedOutputStream = new BufferedOutputStream(tempOutputStream);

                if (mimeType == 4) {
                    app.compat.LibraryMembers.call(targetExif, exif, "saveJpegAttributes", new Class<?>[] {InputStream.class, java.io.OutputStream.class}, bufferedInputStream, bufferedOutputStream);
                } else if (mimeType == 13) {
                    app.compat.LibraryMembers.call(targetExif, exif, "savePngAttributes", new Class<?>[] {InputStream.class, java.io.OutputStream.class}, bufferedInputStream, bufferedOutputStream);
                } else if (mimeType == 14) {
                    app.compat.LibraryMembers.call(targetExif, exif, "saveWebpAttributes", new Class<?>[] {InputStream.class, java.io.OutputStream.class}, bufferedInputStream, bufferedOutputStream);
                }
            } catch (Exception e) {
                // Restore the original contents from the temp copy
                try {
                    tempInputStream = new FileInputStream(tempFile);
                    if (file != null) {
                        tempOutputStream = new FileOutputStream(file);
                    } else {
                        Os.lseek(fileDescriptor, 0, OsConstants.SEEK_SET);
                        tempOutputStream = new FileOutputStream(fileDescriptor);
                    }
                    util.ViewUtils.copyStream(tempInputStream, tempOutputStream);
                } catch (Exception restoreException) {
                    keepTempFile = true;
                    throw new IOException("Failed to save new file. Original file is stored in "
                            + tempFile.getAbsolutePath(), restoreException);
                } finally {
                    util.ViewUtils.closeQuietly(tempInputStream);
                    util.ViewUtils.closeQuietly(tempOutputStream);
                }
                throw new IOException("Failed to save new file", e);
            }
        } finally {
            util.ViewUtils.closeQuietly(bufferedInputStream);
            util.ViewUtils.closeQuietly(bufferedOutputStream);
            if (!keepTempFile) {
                tempFile.delete();
            }
        }
        app.compat.LibraryMembers.set(targetExif, exif, "mThumbnailBytes", null);
    }


    public static double[] multiplyMatrix3(double[] left, double[] right) {
        double[] result = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                for (int k = 0; k < 3; k++) {
                    int index = (row * 3) + col;
                    result[index] += left[(row * 3) + k] * right[(k * 3) + col];
                }
            }
        }
        return result;
    }


    public static BackgroundConfig parseBackground(String json) {
        I1.t_2 root = StudioProject.fromJson(json).copyRecipe();
        I1.t_2 background = root.getObject("background");
        I1.t_2 primary = background.getObject("primaryColor");
        I1.t_2 secondary = background.getObject("secondaryColor");
        String texture;
        if (background.get("textureIdentifier") instanceof I1.s_2) {
            texture = "paper";
        } else {
            texture = background.get("textureIdentifier").asString();
        }
        if (!Arrays.asList("paper", "linen", "film", "dots").contains(texture)) {
            texture = "paper";
        }
        return new BackgroundConfig(
            background.get("kind").asString(),
            primary.get("red").asDouble(),
            primary.get("green").asDouble(),
            primary.get("blue").asDouble(),
            primary.get("alpha").asDouble(),
            secondary.get("red").asDouble(),
            secondary.get("green").asDouble(),
            secondary.get("blue").asDouble(),
            secondary.get("alpha").asDouble(),
            background.get("gradientAngleDegrees").asDouble(),
            texture,
            background.get("assetID") instanceof I1.s_2 ? null : background.get("assetID").asString(),
            background.get("blurRadius").asDouble(),
            background.get("brightness").asDouble(),
            root.getObject("output").get("format").asString()
        );
    }


    public static byte[] embedMetadata(Context context, File assetFile, byte[] originalBytes, String mimeType, int width, int height) throws IOException {
        File directory = new File(context.getCacheDir(), "mmstudio-output");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to stage metadata");
        }
        File temp = File.createTempFile("metadata-", "png".equals(mimeType) ? ".png" : ".jpg", directory);
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(originalBytes);
                output.flush();
                output.getFD().sync();
            }
            try (InputStream input = new FileInputStream(assetFile)) {
                writeExifToFile(input, temp, width, height);
            }
            return readFileBytes(temp);
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }


    public static MoreOption createDescriptor(String delimiterValue, int titleRes, boolean isDefaultValue, boolean isPrimaryAction) {
        return new MoreOption(delimiterValue, titleRes, 1, isDefaultValue, false, isPrimaryAction);
    }


    public static void stripVolatileKeys(I1.q_2 value) {
        if (value instanceof I1.p_2) {
            for (Object item : value.asArray().elements) {
                stripVolatileKeys((I1.q_2) item);
            }
        } else if (value instanceof I1.t_2) {
            I1.t_2 object = value.asObject();
            object.remove("updatedAt");
            object.remove("selectedLayerID");
            object.remove("history");
            for (Object entry : object.members.entrySet()) {
                stripVolatileKeys((I1.q_2) ((Map.Entry) entry).getValue());
            }
        }
    }


    public static Bitmap correctPerspective(Bitmap source, DocumentQuad quad) {
        try {
            if (source.isRecycled() || source.getWidth() < 1 || source.getHeight() < 1) {
                throw new IOException("Perspective source bitmap is invalid");
            }
            PointValue topLeft = quad.topLeft;
            PointValue topRight = quad.topRight;
            PointValue bottomLeft = quad.bottomLeft;
            PointValue bottomRight = quad.bottomRight;
            int outputWidth;
            int outputHeight;
            try {
                outputWidth = PerspectiveUtils.outputSize(
                    PerspectiveUtils.pixelDistance(topLeft, topRight, source.getWidth(), source.getHeight()),
                    PerspectiveUtils.pixelDistance(bottomLeft, bottomRight, source.getWidth(), source.getHeight()));
                outputHeight = PerspectiveUtils.outputSize(
                    PerspectiveUtils.pixelDistance(topLeft, bottomLeft, source.getWidth(), source.getHeight()),
                    PerspectiveUtils.pixelDistance(topRight, bottomRight, source.getWidth(), source.getHeight()));
                long outputPixels = Math.multiplyExact((long) outputWidth, (long) outputHeight);
                if (Math.multiplyExact(outputPixels, 4L) > 536870912L) {
                    throw new IOException("Perspective output exceeds its memory budget");
                }
            } catch (ArithmeticException | IllegalArgumentException exception) {
                throw new IOException("Perspective output dimensions are invalid", exception);
            }
            int sourceWidth = source.getWidth();
            int sourceHeight = source.getHeight();
            if (sourceWidth < 1 || sourceHeight < 1) {
                throw new IllegalArgumentException("Perspective source dimensions are invalid");
            }
            float[] sourcePoints = {
                (float) (topLeft.x * sourceWidth), (float) (topLeft.y * sourceHeight),
                (float) (topRight.x * sourceWidth), (float) (topRight.y * sourceHeight),
                (float) (bottomRight.x * sourceWidth), (float) (bottomRight.y * sourceHeight),
                (float) (bottomLeft.x * sourceWidth), (float) (bottomLeft.y * sourceHeight)
            };
            float[] targetPoints = {
                0.0f, 0.0f,
                (float) outputWidth, 0.0f,
                (float) outputWidth, (float) outputHeight,
                0.0f, (float) outputHeight
            };
            Matrix matrix = new Matrix();
            if (!matrix.setPolyToPoly(sourcePoints, 0, targetPoints, 0, 4)) {
                throw new IOException("Perspective matrix rejected the four-corner geometry");
            }
            float[] values = new float[9];
            matrix.getValues(values);
            for (float value : values) {
                if (!Float.isFinite(value)) {
                    throw new IOException("Perspective matrix contains a non-finite coefficient");
                }
            }
            Bitmap destination = null;
            try {
                destination = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
                if (destination == null) {
                    throw new IOException("Unable to allocate perspective output");
                }
                Canvas canvas = new Canvas(destination);
                canvas.drawBitmap(source, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
                destination.setHasAlpha(source.hasAlpha());
                return destination;
            } catch (OutOfMemoryError exception) {
                if (destination != null && !destination.isRecycled()) {
                    destination.recycle();
                }
                throw new IOException("Not enough memory for perspective correction", exception);
            } catch (RuntimeException exception) {
                if (destination != null && !destination.isRecycled()) {
                    destination.recycle();
                }
                throw new IOException("Perspective correction could not be rendered", exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    public static I1.t_2 buildQuickAction(I1.t_2 root, String type) {
        I1.t_2 object = new I1.t_2();
        object.putString("quickAction", type);
        object.putObject(root, "state");
        return object;
    }


    public static void drawSunburst(Canvas canvas, Paint paint, float cx, float cy, float size, float radiusFraction) {
        float radius = size * radiusFraction;
        canvas.drawCircle(cx, cy, radius, paint);
        for (int index = 0; index < 8; index++) {
            double angle = Math.PI * index / 4.0;
            float inner = radius + (size * 0.10f);
            float outer = radius + (size * 0.21f);
            canvas.drawLine(
                cx + (((float) Math.cos(angle)) * inner),
                cy + (((float) Math.sin(angle)) * inner),
                cx + (((float) Math.cos(angle)) * outer),
                cy + (((float) Math.sin(angle)) * outer),
                paint
            );
        }
    }


    public static void drawTagShape(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        Path path = new Path();
        path.moveTo(left + ((right - left) * 0.18f), top);
        path.lineTo(right - ((right - left) * 0.08f), top + ((bottom - top) * 0.14f));
        path.lineTo(right, bottom - ((bottom - top) * 0.08f));
        path.lineTo(left, bottom);
        path.close();
        canvas.drawPath(path, paint);
        float centerX = (left + right) * 0.5f;
        canvas.drawLine(centerX, top + ((bottom - top) * 0.08f), centerX, bottom - ((bottom - top) * 0.04f), paint);
    }


    public static double optDouble(I1.t_2 root, String key, double fallback) {
        return root.members.containsKey(key) ? root.get(key).asDouble() : fallback;
    }


    public static void syncActivePhoto(I1.t_2 root) {
        I1.t_2 outputPhotos = getOutputPhotosState(root);
        if (outputPhotos == null) {
            return;
        }
        I1.t_2 active = findItemById(outputPhotos, outputPhotos.get("activeID").asString());
        if (active == null) {
            throw new IllegalArgumentException("Active output photo missing");
        }
        I1.t_2 workspace = root.deepCopy();
        workspace.remove("OUTPUT_PHOTOS");
        active.putObject(workspace, "workspace");
    }


    public static Intent createPickImagesIntent(Context context, launch.LaunchRequest request) {
        if (context == null) {
            throw new NullPointerException("context");
        }
        Intent intent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        } else {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
        }
        intent.setType("image/*");
        if (request.maximum > 1) {
            intent.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Math.min(request.maximum, MediaStore.getPickImagesMaxLimit()) : request.maximum);
        }
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            return intent;
        }
        Intent legacy = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        legacy.addCategory(Intent.CATEGORY_OPENABLE);
        legacy.setType("image/*");
        legacy.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, request.maximum > 1);
        legacy.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        return legacy;
    }


    public static double readOpacity(I1.t_2 root) {
        return hasVersionOneComposition(root) ? (root.members.containsKey("textureOpacity") ? root.get("textureOpacity").asDouble() : 1.0d) : root.getObject("secondaryColor").get("alpha").asDouble();
    }


    public static String findImageLayerId(String json, String activeLayer) {
        I1.t_2 root = StudioProject.fromJson(json).copyRecipe();
        ArrayList<String> candidates = new ArrayList<>();
        for (Object value : root.getArray("layers").elements) {
            I1.t_2 layer = ((I1.q_2) value).asObject();
            String kind = layer.get("kind").asString();
            if (!Arrays.asList("image", "cutout").contains(kind) || layer.get("isLocked").asBoolean() || layer.get("isHidden").asBoolean()) {
                continue;
            }
            String id = layer.get("id").asString();
            if (id.equals(activeLayer)) {
                return id;
            }
            candidates.add(id);
        }
        return candidates.size() == 1 ? candidates.get(0) : null;
    }


    public static Bitmap createCanvasBitmap(int width, int height, String wideGamutPolicy, boolean transparent) throws IOException {
        Bitmap bitmap;
        if ("DisplayP3".equals(wideGamutPolicy)) {
            if (Build.VERSION.SDK_INT < 26) {
                throw new IOException("Display P3 output is unavailable on this Android version");
            }
            bitmap = ApiHelper.createBitmap(width, height, transparent, PlatformHelpers.displayP3ColorSpace());
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setHasAlpha(transparent);
        }
        if (transparent) {
            bitmap.eraseColor(Color.TRANSPARENT);
        } else {
            bitmap.eraseColor(Color.WHITE);
        }
        return bitmap;
    }


    public static MoreOption createNamedDescriptor(int textRes, String delimiterValue, boolean isDefaultValue) {
        return new MoreOption(delimiterValue, textRes, 1, isDefaultValue, false, false);
    }


    public static void drawTextLines(Canvas canvas, Paint paint, float left, float top, float right, float bottom, int labelType) {
        float width = right - left;
        float[] lineFractions = {0.92f, 0.66f, 0.82f, 0.54f};
        for (int index = 0; index < lineFractions.length; index++) {
            float lineWidth = width * lineFractions[index];
            float lineLeft = labelType < 0 ? left : (labelType > 0 ? right - lineWidth : (left + right - lineWidth) * 0.5f);
            float lineTop = top + ((bottom - top) * (0.18f + (index * 0.22f)));
            canvas.drawLine(lineLeft, lineTop, lineLeft + lineWidth, lineTop, paint);
        }
    }


    public static void drawFrame(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float inset = (right - left) * 0.18f;
        canvas.drawLine(left, top + inset, left, bottom - inset, paint);
        canvas.drawLine(left, bottom - inset, right - inset, bottom - inset, paint);
        canvas.drawLine(right, top + inset, right, bottom - inset, paint);
        canvas.drawLine(left + inset, top + inset, right, top + inset, paint);
        canvas.drawLine(left + inset, top, left + inset, bottom, paint);
        canvas.drawLine(left, bottom - (inset * 0.1f), right - inset, bottom - (inset * 0.1f), paint);
    }


    public static Bitmap orientBitmap(int orientation, Bitmap bitmap) throws IOException {
        requireEnhancementSource(bitmap);
        float[] transform = BoundsMath.orientationValues(bitmap.getWidth(), bitmap.getHeight(), orientation);
        Matrix matrix = new Matrix();
        matrix.setValues(transform);
        try {
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (result == null) {
                throw new IOException("Unable to orient enhancement source");
            }
            return result;
        } catch (OutOfMemoryError e) {
            throw new IOException("Not enough memory to orient enhancement source", e);
        }
    }


  public static void drawNotebookIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
    float s = right - left;
    canvas.drawLine(left + s * 0.08f, top + s * 0.16f, left + s * 0.6f, top + s * 0.16f, paint);
    canvas.drawLine(left + s * 0.34f, top + s * 0.16f, left + s * 0.34f, bottom - s * 0.14f, paint);
    canvas.drawLine(left + s * 0.2f, bottom - s * 0.14f, left + s * 0.48f, bottom - s * 0.14f, paint);
    canvas.drawLine(right - s * 0.18f, top + s * 0.08f, right - s * 0.18f, bottom - s * 0.08f, paint);
    canvas.drawLine(right - s * 0.18f - s * 0.1f, top + s * 0.08f, right - s * 0.18f + s * 0.1f, top + s * 0.08f, paint);
    canvas.drawLine(right - s * 0.18f - s * 0.1f, bottom - s * 0.08f, right - s * 0.18f + s * 0.1f, bottom - s * 0.08f, paint);
  }


  public static void drawTrendIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
    canvas.drawLine(left, bottom, left, top, paint);
    canvas.drawLine(left, bottom, right, bottom, paint);
    Path path = new Path();
    path.moveTo(left, bottom);
    path.cubicTo(left + (right - left) * 0.34f, bottom, left + (right - left) * 0.58f,
        ConstantLookups.interpolateFloat(bottom, top, 0.12f, top), right, top);
    canvas.drawPath(path, paint);
  }


  public static void drawUserIcon(Canvas canvas, Paint paint, float centerX, float centerY, float size) {
    canvas.drawCircle(centerX, centerY - size * 0.24f, size * 0.17f, paint);
    Path path = new Path();
    path.moveTo(centerX - size * 0.3f, centerY + size * 0.38f);
    path.cubicTo(centerX - size * 0.26f, centerY - size * 0.02f, centerX + size * 0.26f, centerY - size * 0.02f,
        centerX + size * 0.3f, centerY + size * 0.38f);
    canvas.drawPath(path, paint);
  }


  public static MoreOption materialOption(String assetId, int color, ShadowSettings selected) {
    boolean image = "texture".equals(selected.fillType);
    boolean solid = assetId.equals(selected.color);
    return new MoreOption(assetId, color, 1, image, false, solid);
  }


  public static void drawDashedRoundRect(Canvas canvas, Paint paint, float left, float top, float right, float bottom, float inset) {
    paint.setPathEffect(new DashPathEffect(new float[]{inset * 4.0f, inset * 3.0f}, 0.0f));
    canvas.drawRoundRect(new RectF(left, top, right, bottom), (right - left) * 0.09f, (right - left) * 0.09f, paint);
    paint.setPathEffect(null);
  }


  public static I1.p_2 buildCutoutPreviewTransform(
      Layer layer,
      String frameStyle,
      boolean showFrame,
      int bitmapWidth,
      int bitmapHeight,
      int stageWidth,
      int stageHeight) {
    if (bitmapWidth < 1 ||
        bitmapHeight < 1 ||
        stageWidth < 1 ||
        stageHeight < 1) {
      throw new IllegalArgumentException("Invalid cutout preview dimensions");
    }
    float left = (float) layer.x * stageWidth;
    float top = (float) layer.y * stageHeight;
    float right = (float) (layer.x + layer.width) * stageWidth;
    float bottom = (float) (layer.y + layer.height) * stageHeight;
    float width = right - left;
    float height = bottom - top;
    float centerX = (left + right) / 2.0f;
    float centerY = (top + bottom) / 2.0f;
    if (width <= 0.0f || height <= 0.0f) {
      throw new IllegalArgumentException("Empty cutout photo frame");
    }
    // Rotation about the frame center; flips are applied here only when there is no source transform.
    double[] rotation = rotationMatrix(layer.rotationDegrees);
    double[] objectMatrix = multiplyMatrix3(translationMatrix(centerX, centerY),
        multiplyMatrix3(rotation, translationMatrix(-centerX, -centerY)));
    if (layer.photoTransform == null) {
      double[] flip = scaleMatrix(layer.isHorizontallyFlipped ? -1.0 : 1.0, layer.isVerticallyFlipped ? -1.0 : 1.0);
      objectMatrix = multiplyMatrix3(objectMatrix, multiplyMatrix3(translationMatrix(centerX, centerY),
          multiplyMatrix3(flip, translationMatrix(-centerX, -centerY))));
    }

    float photoLeft = left;
    float photoTop = top;
    float photoRight = right;
    float photoBottom = bottom;
    if (showFrame) {
      // Shrink the photo slot by the border of the chosen frame style.
      if ("frame.gallery".equals(frameStyle)) {
        photoLeft += width * 0.035f;
        photoTop += height * 0.035f;
        photoRight -= width * 0.035f;
        photoBottom -= height * 0.035f;
      } else if ("frame.polaroid".equals(frameStyle)) {
        float border = Math.min(width, height) * 0.045f;
        photoLeft += border;
        photoTop += border;
        photoRight -= border;
        photoBottom = Math.max(photoTop + 1.0f, photoBottom - border * 5.0f);
      } else if ("frame.film".equals(frameStyle)) {
        photoLeft += width * 0.075f;
        photoTop += height * 0.055f;
        photoRight -= width * 0.075f;
        photoBottom -= height * 0.055f;
      }
    }

    float slotWidth = photoRight - photoLeft;
    float slotHeight = photoBottom - photoTop;
    float slotCenterX = (photoLeft + photoRight) / 2.0f;
    float slotCenterY = (photoTop + photoBottom) / 2.0f;
    double[] localToView;
    if (layer.photoTransform != null) {
      // Source transform: offset, rotation, flips and scale, then fill alignment and quarter turns.
      Layer sourceFill = computeFillLayout(layer, bitmapWidth, bitmapHeight, slotWidth, slotHeight, 0.0, 0.0);
      I1.t_2 source = sourceFill.photoTransform;
      int quarterTurns = (int) optDouble(source, "quarterTurns", 0.0);
      boolean sideways = quarterTurns % 2 != 0;
      float sourceWidth = sideways ? bitmapHeight : bitmapWidth;
      float sourceHeight = sideways ? bitmapWidth : bitmapHeight;
      String contentMode = sourceFill.contentMode;
      float fillScale = "fit".equals(contentMode)
          ? Math.min(slotWidth / sourceWidth, slotHeight / sourceHeight)
          : Math.max(slotWidth / sourceWidth, slotHeight / sourceHeight);
      float sourceScale = (float) optDouble(source, "scale", 1.0);
      double[] glowMatrix = translationMatrix(
          slotCenterX + ((float) optDouble(source, "offsetX", 0.0) * slotWidth),
          slotCenterY + ((float) optDouble(source, "offsetY", 0.0) * slotHeight));
      glowMatrix = multiplyMatrix3(glowMatrix,
          rotationMatrix((float) optDouble(source, "rotationDegrees", 0.0)));
      glowMatrix = multiplyMatrix3(glowMatrix,
          scaleMatrix(sourceScale * (sourceFill.isHorizontallyFlipped ? -1 : 1), sourceScale * (sourceFill.isVerticallyFlipped ? -1 : 1)));
      if ("fill".equals(contentMode)) {
        double dx = Math.max(0.0f, sourceWidth * fillScale - slotWidth);
        dx *= 0.5 - sourceFill.cropFocalX;
        double dy = Math.max(0.0f, sourceHeight * fillScale - slotHeight);
        dy *= 0.5 - sourceFill.cropFocalY;
        glowMatrix = multiplyMatrix3(glowMatrix, translationMatrix((float) dx, (float) dy));
      }
      glowMatrix = multiplyMatrix3(glowMatrix, rotationMatrix(quarterTurns * 90));
      glowMatrix = multiplyMatrix3(glowMatrix,
          translationMatrix(-bitmapWidth * fillScale / 2.0f, -bitmapHeight * fillScale / 2.0f));
      localToView = multiplyMatrix3(glowMatrix, scaleMatrix(bitmapWidth * fillScale, bitmapHeight * fillScale));
    } else if ("fit".equals(layer.contentMode)) {
      float scale = Math.min(slotWidth / bitmapWidth, slotHeight / bitmapHeight);
      float drawWidth = bitmapWidth * scale;
      float drawHeight = bitmapHeight * scale;
      localToView = multiplyMatrix3(
          translationMatrix(slotCenterX - drawWidth / 2.0f, slotCenterY - drawHeight / 2.0f),
          scaleMatrix(drawWidth, drawHeight));
    } else {
      // Center-crop the source to the slot aspect, positioned by the mask values.
      float sourceAspect = bitmapWidth / (float) bitmapHeight;
      float slotAspect = slotWidth / slotHeight;
      float sourceX = 0.0f;
      float sourceY = 0.0f;
      float sourceVisibleWidth = bitmapWidth;
      float sourceVisibleHeight = bitmapHeight;
      if (sourceAspect > slotAspect) {
        sourceVisibleWidth = Math.round(sourceVisibleHeight * slotAspect);
        sourceX = Math.round((bitmapWidth - sourceVisibleWidth) *
            Math.max(0.0f, Math.min(1.0f, (float) layer.cropFocalX)));
      } else if (sourceAspect < slotAspect) {
        sourceVisibleHeight = Math.round(sourceVisibleWidth / slotAspect);
        sourceY = Math.round((bitmapHeight - sourceVisibleHeight) *
            Math.max(0.0f, Math.min(1.0f, (float) layer.cropFocalY)));
      }
      localToView = multiplyMatrix3(
          translationMatrix(photoLeft - sourceX * slotWidth / sourceVisibleWidth,
              photoTop - sourceY * slotHeight / sourceVisibleHeight),
          scaleMatrix(bitmapWidth * slotWidth / sourceVisibleWidth,
              bitmapHeight * slotHeight / sourceVisibleHeight));
    }
    double[] normalizedLocalToView =
        multiplyMatrix3(scaleMatrix(1.0 / stageWidth, 1.0 / stageHeight), multiplyMatrix3(objectMatrix, localToView));
    I1.p_2 result = new I1.p_2();
    for (int i = 0; i < 9; i++) result.put(normalizedLocalToView[i]);
    return result;
  }


  public static Point2D toLocalPoint(RotatedRect rectangle, double x, double y) {
    double angle = Math.toRadians(-rectangle.rotationDegrees);
    double dx = x - rectangle.centerX;
    double dy = y - rectangle.centerY;
    return new Point2D(dx * Math.cos(angle) - dy * Math.sin(angle), dx * Math.sin(angle) + dy * Math.cos(angle));
  }


  public static EditorEventAdapter detectDocumentCorners(int width, int height, int[] pixels) {
    if (width < 24 || height < 24 || pixels.length != width * height) {
      throw new IllegalArgumentException("Document detector input is invalid");
    }
    int[] available = new int[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      int pixel = pixels[i];
      available[i] = ((pixel >>> 16) & 255) * 54 + ((pixel >>> 8) & 255) * 183 + (pixel & 255) * 19 >>> 8;
    }
    if (width < 24 || height < 24 || available.length != width * height) {
      throw new IllegalArgumentException("Document detector luminance input is invalid");
    }
    int xStep = Math.max(1, width / 128);
    int yStep = Math.max(1, height / 128);

    ArrayList topCandidates = findEdgeSamples(available, width, height, xStep, true);
    ArrayList bottomCandidates = findEdgeSamples(available, width, height, xStep, false);
    ArrayList leftCandidates = findEdgeCandidates(available, width, height, yStep, true);
    ArrayList rightCandidates = findEdgeCandidates(available, width, height, yStep, false);

    MergeRange topScale = computeRobustScale(width, topCandidates, true);
    MergeRange bottomScale = computeRobustScale(width, bottomCandidates, true);
    MergeRange leftScale = computeRobustScale(height, leftCandidates, false);
    MergeRange rightScale = computeRobustScale(height, rightCandidates, false);
    if (topScale == null || bottomScale == null || leftScale == null || rightScale == null) return null;

    try {
      PointValue topLeft = intersectEdges(topScale, leftScale, width, height);
      PointValue topRight = intersectEdges(topScale, rightScale, width, height);
      PointValue bottomRight = intersectEdges(bottomScale, rightScale, width, height);
      PointValue bottomLeft = intersectEdges(bottomScale, leftScale, width, height);
      DocumentQuad corners = new DocumentQuad(topLeft, topRight, bottomRight, bottomLeft);
      double confidence = Math.min(Math.min(topScale.ratio, bottomScale.ratio),
          Math.min(leftScale.ratio, rightScale.ratio));
      return confidence >= 0.55 ? new EditorEventAdapter(8, corners) : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }


  public static void drawCheckIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
    float s = right - left;
    canvas.drawLine(left + s * 0.28f, bottom - s * 0.26f, right - s * 0.12f, top + s * 0.14f, paint);
    canvas.drawLine(left + s * 0.4f, bottom - s * 0.14f, right, top + s * 0.26f, paint);
    Path path = new Path();
    path.moveTo(left + s * 0.16f, bottom - s * 0.04f);
    path.lineTo(left + s * 0.28f, bottom - s * 0.26f);
    path.lineTo(left + s * 0.4f, bottom - s * 0.14f);
    path.close();
    canvas.drawPath(path, paint);
  }


  public static Point2D toWorldPoint(RotatedRect rectangle, double x, double y) {
    double angle = Math.toRadians(rectangle.rotationDegrees);
    return new Point2D(
        rectangle.centerX + x * Math.cos(angle) - y * Math.sin(angle),
        rectangle.centerY + x * Math.sin(angle) + y * Math.cos(angle));
  }



  // Quad corners as x, y, u, v.
  public static final float[] QUAD_VERTICES = {-1.0F, -1.0F, 0.0F, 0.0F, 1.0F, -1.0F, 1.0F, 0.0F, -1.0F, 1.0F, 0.0F, 1.0F, 1.0F,
      1.0F, 1.0F, 1.0F};

  public static final String[][] STRING_GROUPS = presetTable;


  public static void drawIcon(Canvas c, String slot, float cx, float cy, float size, int color, float scale, Paint p) {
    float l = cx - size * .5f, t = cy - size * .5f, r = cx + size * .5f, b = cy + size * .5f;
    p.reset();
    p.setAntiAlias(true);
    p.setColor(color);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(Math.max(1.25f * scale, size * .085f));
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeJoin(Paint.Join.ROUND);
    String key = slot == null ? "" : slot;
    boolean portrait = false;
    if (key.startsWith("portrait.")) {
      portrait = true;
      int save = c.save();
      c.translate(cx, cy);
      c.scale(size / 22f, size / 22f);
      p.setStyle(Paint.Style.STROKE);
      p.setStrokeWidth(1.55f);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeJoin(Paint.Join.ROUND);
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
          portrait = false;
          break;
      }
      c.restoreToCount(save);
    }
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
        drawRotateIcon(c, p, l, t, r, b);
      } else if (containsAny(key, "geometry", "crop", "transform")) {
        drawFrame(c, p, l, t, r, b);
      } else if (containsAny(key, "curve")) {
        drawCurve(c, p, l, t, r, b);
      } else if (containsAny(key, "hsl", "skinTone", "backgroundColors")) {
        drawTrefoilIcon(c, p, cx, cy, size);
      } else if (containsAny(key, "sticker", "presets")) {
        float star = size * .5f * .86f;
        Path sp = new Path();
        for (int i = 0; i < 10; i++) {
          double a = ConstantLookups.interpolateDouble(i, Math.PI, 5.0, -Math.PI * .5);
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
        drawSlidersIcon(c, p, l, t, r, b);
      } else if (containsAny(key, "oneKey", "enhance", "skinDetail")) {
        drawPlusIcon(c, p, l, t, r, b);
      } else if (containsAny(key, "layout")) {
        drawCollageIcon(c, p, l, t, r, b);
      } else if (containsAny(key, "layer")) {
        drawLayersIcon(c, p, l, t, r, b);
      } else if (containsAny(key, "mask")) {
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
        drawCheckIcon(c, p, l, t, r, b);
      } else if (containsAny(key, "text", "makeup")) {
        c.drawLine(l + (r - l) * .18f, b - (b - t) * .18f, r - (r - l) * .15f, t + (b - t) * .15f, p);
        c.drawLine(l + (r - l) * .14f, b - (b - t) * .1f, l + (r - l) * .26f, b - (b - t) * .28f, p);
        c.drawLine(r - (r - l) * .25f, t + (b - t) * .08f, r - (r - l) * .08f, t + (b - t) * .25f, p);
      } else if (containsAny(key, "output")) {
        drawArrowShape(c, p, l, t, r, b);
      } else if (containsAny(key, "shape", "body", "skin")) {
        drawUserIcon(c, p, cx, cy, size);
      } else {
        c.drawCircle(cx, cy, size * .5f * .68f, p);
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(cx, cy, Math.max(scale, size * .1f), p);
      }
    }
    p.setPathEffect(null);
    p.setStyle(Paint.Style.FILL);
  }


  public static I1.t_2 buildCollageState(File outputDir, StudioHistoryEntry entry, I1.t_2 state) throws IOException {
    if (getOutputPhotosState(state) != null) {
      return state;
    }
    if (!getOutputBatch(outputDir).hasProject(entry.projectId)) {
      return state;
    }
    OutputBatchProject project = getOutputBatch(outputDir).loadBatchProject(entry.projectId);
    if (state.fields.containsKey("OUTPUT")) {
      project = project.withSettings(ImageStudioWorkspace.parseExportSettings(state.getObject("OUTPUT").getObject("state").toString()), project.updatedAtMillis);
    }
    I1.t_2 result = new I1.t_2();
    I1.p_2 images = new I1.p_2();
    SourceImage lead = project.firstSource();
    for (BatchItem item : (List<BatchItem>) project.items) {
      I1.t_2 resultItem = new I1.t_2();
      resultItem.put("id", item.source.sourceId);
      resultItem.set(assetToMap(item.source), "source");
      I1.t_2 base = state.copy();
      base.remove("OUTPUT_PHOTOS");
      base.remove("COLLAGE");
      // Point the copied workspace at this item's source instead of the lead one.
      String localized = base.toString().replace(new I1.v_2(lead.sourcePath).toString(), new I1.v_2(item.source.sourcePath).toString()).replace(new I1.v_2(lead.sha256).toString(), new I1.v_2(item.source.sha256).toString());
      I1.t_2 workspace = w0.a_2.q(localized).asObject();
      workspace.set(buildQuickAction(w0.a_2.q(PhotoCorrections.buildExportRecipe(project.settingsFor(item), project.quickAction, item.source.width, item.source.height)).asObject(), project.quickAction), "OUTPUT");
      resultItem.set(workspace, "workspace");
      images.add(resultItem);
    }
    result.set(images, "items");
    result.put("activeID", project.firstSource().sourceId);
    I1.t_2 active = images.get(0).asObject().getObject("workspace").copy();
    active.set(buildQuickAction(result, project.quickAction), "OUTPUT_PHOTOS");
    return active;
  }


    public static int toSliderPosition(double value,boolean blur){
        double min=blur?0.01d:0.008d,max=blur?0.20d:0.08d;
        return (int)Math.round((Math.max(min,Math.min(max,value))-min)*1000d/(max-min));
    }


    public static Bitmap blurBitmap(Bitmap source,double radius,AtomicBoolean cancelled) throws IOException{
        double scale=Math.min(1,1024d/Math.max(1,Math.max(source.getWidth(),source.getHeight())));
        Bitmap working=Bitmap.createScaledBitmap(source,Math.max(1,(int)Math.round(source.getWidth()*scale)),Math.max(1,(int)Math.round(source.getHeight()*scale)),true);
        if(working==source||!working.isMutable()||working.getConfig()!=Bitmap.Config.ARGB_8888){
            Bitmap copy=working.copy(Bitmap.Config.ARGB_8888,true);
            if(working!=source&&working!=copy)working.recycle();
            working=copy;
        }
        if(working==null)throw new IOException("Unable to create blurred background");
        int r=Math.max(1,Math.min(48,(int)Math.round(Math.max(1,radius)*scale)));
        int w=working.getWidth(),h=working.getHeight(),area=Math.multiplyExact(w,h);
        int[]pixels=new int[area],temp=new int[area];
        working.getPixels(pixels,0,w,0,0,w,h);
        for(int iteration=0;iteration<3;iteration++){
            throwIfExportCancelled(cancelled);
            // Three box-blur passes approximate a Gaussian blur.
            int size=r*2+1;
            for(int y=0;y<h;y++){
                long a=0,red=0,green=0,blue=0;
                for(int dx=-r;dx<=r;dx++){
                    int color=pixels[y*w+clampIndex(dx,w)];
                    a+=color>>>24;red+=(color>>>16)&255;green+=(color>>>8)&255;blue+=color&255;
                }
                for(int x=0;x<w;x++){
                    temp[y*w+x]=(int)(a/size)<<24|(int)(red/size)<<16|(int)(green/size)<<8|(int)(blue/size);
                    int out=pixels[y*w+clampIndex(x-r,w)],in=pixels[y*w+clampIndex(x+r+1,w)];
                    a+=(in>>>24)-(out>>>24);red+=((in>>>16)&255)-((out>>>16)&255);green+=((in>>>8)&255)-((out>>>8)&255);blue+=(in&255)-(out&255);
                }
            }
            for(int x=0;x<w;x++){
                long a=0,red=0,green=0,blue=0;
                for(int dy=-r;dy<=r;dy++){
                    int color=temp[clampIndex(dy,h)*w+x];
                    a+=color>>>24;red+=(color>>>16)&255;green+=(color>>>8)&255;blue+=color&255;
                }
                for(int y=0;y<h;y++){
                    pixels[y*w+x]=(int)(a/size)<<24|(int)(red/size)<<16|(int)(green/size)<<8|(int)(blue/size);
                    int out=temp[clampIndex(y-r,h)*w+x],in=temp[clampIndex(y+r+1,h)*w+x];
                    a+=(in>>>24)-(out>>>24);red+=((in>>>16)&255)-((out>>>16)&255);green+=((in>>>8)&255)-((out>>>8)&255);blue+=(in&255)-(out&255);
                }
            }
        }
        working.setPixels(pixels,0,w,0,0,w,h);
        return working;
    }


    public static double[] translationMatrix(double dx,double dy){return new double[]{1,0,dx,0,1,dy,0,0,1};}


    // The structured recipe background takes precedence over the flat backgroundKind field.
    public static boolean isTransparentBackground(I1.t_2 root){
        for(String key:new String[]{"DESIGN","COLLAGE","CUTOUT"}){
            if(!root.fields.containsKey(key))continue;
            I1.t_2 state=root.getObject(key).getObject("state");
            if(state.fields.containsKey("recipe")&&state.getObject("recipe").fields.containsKey("background"))
                return "transparent".equals(state.getObject("recipe").getObject("background").get("kind").asString());
            if(state.fields.containsKey("backgroundKind"))return CoordinateMapper.hasValue(state,"backgroundKind","transparent");
        }
        return false;
    }


    public static void drawBackground(Bitmap bitmap,Bitmap cutout,BackgroundConfig config){
        Canvas canvas=new Canvas(bitmap);int width=bitmap.getWidth(),height=bitmap.getHeight();
        Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG|Paint.DITHER_FLAG);
        String kind=config.backgroundKind;
        if("solid".equals(kind))canvas.drawColor(Color.argb(toByteChannel(config.alpha),toByteChannel(config.red),toByteChannel(config.green),toByteChannel(config.blue)));
        else if("gradient".equals(kind)){
            double angle=Math.toRadians(config.gradientAngle);
            float dx=(float)Math.cos(angle)*Math.max(width,height)*.72f,dy=(float)Math.sin(angle)*Math.max(width,height)*.72f;
            paint.setShader(new LinearGradient(width*.5f-dx,height*.5f-dy,width*.5f+dx,height*.5f+dy,Color.argb(toByteChannel(config.alpha),toByteChannel(config.red),toByteChannel(config.green),toByteChannel(config.blue)),Color.argb(toByteChannel(config.gradientAlpha),toByteChannel(config.gradientRed),toByteChannel(config.gradientGreen),toByteChannel(config.gradientBlue)),Shader.TileMode.CLAMP));
            canvas.drawRect(0,0,width,height,paint);paint.setShader(null);
        }else if("texture".equals(kind)){
            canvas.drawColor(Color.argb(toByteChannel(config.alpha),toByteChannel(config.red),toByteChannel(config.green),toByteChannel(config.blue)));
            float step=Math.max(3,Math.min(width,height)/180f);String texture=config.textureIdentifier;
            if("dots".equals(texture)){paint.setColor(Color.argb(20,0,0,0));for(float y=0;y<=height;y+=step*6)for(float x=0;x<=width;x+=step*6)canvas.drawCircle(x+step*.5f,y+step*.5f,step*.5f,paint);}
            else if("linen".equals(texture)){paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(.5f,step*.18f));paint.setColor(Color.argb(23,255,255,255));for(float p=0;p<=Math.max(width,height);p+=step*4){canvas.drawLine(p,0,p,height,paint);canvas.drawLine(0,p,width,p,paint);}paint.setStyle(Paint.Style.FILL);}
            else if("film".equals(texture)){
                long seed=-3335678366873096957L;
                for(int i=0;i<900;i++){
                    seed=seed*6364136223846793005L+1442695040888963407L;double x=((seed>>>11)&0x1fffffffffffffL)/9007199254740992d;
                    seed=seed*6364136223846793005L+1442695040888963407L;double y=((seed>>>11)&0x1fffffffffffffL)/9007199254740992d;int shade=(seed&1)==0?255:0;
                    paint.setColor(Color.argb(17,shade,shade,shade));canvas.drawCircle((float)x*width,(float)y*height,step*.21f,paint);
                }
            }else{paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(Math.max(.5f,step*.22f));paint.setColor(Color.argb(14,0,0,0));for(float p=-height;p<=width;p+=step*5)canvas.drawLine(p,0,p+height,height,paint);paint.setStyle(Paint.Style.FILL);}
        }else if("photo".equals(kind)||"blurredPhoto".equals(kind)){
            float scale=Math.max((float)width/cutout.getWidth(),(float)height/cutout.getHeight());float w=cutout.getWidth()*scale,h=cutout.getHeight()*scale;
            canvas.drawBitmap(cutout,null,new RectF((width-w)*.5f,(height-h)*.5f,(width+w)*.5f,(height+h)*.5f),paint);
        }else throw new IllegalArgumentException("unsupported cutout background");
        if(("photo".equals(kind)||"blurredPhoto".equals(kind))&&Math.abs(config.brightness)>.001){
            paint.setColor(Color.argb((int)Math.round(Math.abs(config.brightness)*.65*255),config.brightness>0?255:0,config.brightness>0?255:0,config.brightness>0?255:0));canvas.drawRect(0,0,width,height,paint);
        }
    }


    public static boolean supportsTransparency(String format,boolean mustKeepAlpha){
        return mustKeepAlpha&&("png".equals(format)||"webp".equals(format));
    }


    public static void drawLabel(Canvas canvas,String text,float width,float scale,Paint fill,Paint textPaint){
        RectF rect=new RectF(18*scale,82*scale,width-18*scale,132*scale);fill.setStyle(Paint.Style.FILL);fill.setColor(Color.rgb(41,40,44));canvas.drawRoundRect(rect,6*scale,6*scale,fill);
        textPaint.setTextSize(12*scale);textPaint.setColor(Color.WHITE);textPaint.setTextAlign(Paint.Align.CENTER);textPaint.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));
        canvas.drawText(text==null?"":text,rect.centerX(),rect.centerY()+4*scale,textPaint);
    }


    public static void drawCheckerboard(Bitmap bitmap){
        Canvas canvas=new Canvas(bitmap);Paint paint=new Paint();
        int step=Math.max(8,Math.min(bitmap.getWidth(),bitmap.getHeight())/24);
        canvas.drawColor(Color.rgb(42,42,45));
        paint.setColor(Color.rgb(62,62,66));
        for(int y=0;y<bitmap.getHeight();y+=step)
            for(int x=(y/step&1)*step;x<bitmap.getWidth();x+=step*2)
                canvas.drawRect(x,y,Math.min(bitmap.getWidth(),x+step),Math.min(bitmap.getHeight(),y+step),paint);
    }


    /** A mask edit needs the mask and a canvas of finite, positive size. */
    public static void validateCanvasState(PrivacyMask mask, double canvasWidth, double canvasHeight) {
        if (mask == null) throw new NullPointerException("mask");
        if (!Double.isFinite(canvasWidth) || !Double.isFinite(canvasHeight) || canvasWidth <= 0.0 || canvasHeight <= 0.0) {
            throw new IllegalArgumentException("canvas size is invalid");
        }
    }


    public static boolean isBlurRectangleEffect(PrivacyMask mask){
        return "blur".equals(mask.effect)&&"rectangle".equals(mask.shape);
    }


    public static MoreOption createDescriptor(String value,int labelResource,ShadowSettings settings){
        return new MoreOption(value,labelResource,1,true,false,value.equals(settings.fillType));
    }


    public static final String[][] stringTable = presetTable;


    // ---------- SF-style symbol drawing ----------
    /** Draws an SF-style symbol by name centered at (cx, cy); returns false for an unknown name. */
    public static boolean drawSymbol(android.graphics.Canvas c, String name, float cx, float cy, float size,
            float stroke, android.graphics.Paint p) {
        float h = size * 0.5f;
        float l = cx - h, t = cy - h, r = cx + h, b = cy + h;
        switch (name) {
            case "chart.xyaxis.line": drawChartAxes(c, p, l, t, r, b); return true;
            case "selection.pin.in.out": drawDashedRoundRect(c, p, l, t, r, b, stroke); return true;
            case "square.dashed": drawDashedRoundRect(c, p, l, t, r, b, stroke); return true;
            case "sparkles": drawPlusIcon(c, p, l, t, r, b); return true;
            case "photo": drawCheckIcon(c, p, l, t, r, b); return true;
            case "square.on.square": drawLayersIcon(c, p, l, t, r, b); return true;
            case "square.3.layers.3d": drawLayersIcon(c, p, l, t, r, b); return true;
            case "square.stack.3d.up": drawLayersIcon(c, p, l, t, r, b); return true;
            case "slider.horizontal.3": drawSlidersIcon(c, p, l, t, r, b); return true;
            case "sun.max": drawSunburst(c, p, cx, cy, size, 0.25f); return true;
            case "sun.min": drawSunburst(c, p, cx, cy, size, 0.19f); return true;
            case "paintbrush": drawCheckIcon(c, p, l, t, r, b); return true;
            case "paintbrush.pointed": drawCheckIcon(c, p, l, t, r, b); return true;
            case "paintpalette": {
                float w = r - l, ov = 0.08f * w;
                c.drawOval(new android.graphics.RectF(l, t + ov, r, b - ov), p);
                p.setStyle(android.graphics.Paint.Style.FILL);
                float dr = 0.055f * w;
                c.drawCircle(l + 0.32f * w, t + 0.35f * w, dr, p);
                c.drawCircle(l + 0.53f * w, t + 0.23f * w, dr, p);
                c.drawCircle(l + 0.70f * w, t + 0.40f * w, dr, p);
                p.setStyle(android.graphics.Paint.Style.STROKE);
                c.drawCircle(r - 0.22f * w, b - 0.28f * w, 0.12f * w, p);
                return true;
            }
            case "eye": drawEyeIcon(c, p, l, t, r, b, false); return true;
            case "eye.slash": drawEyeIcon(c, p, l, t, r, b, true); return true;
            case "eyedropper": drawStarburst(c, p, l, t, r, b, false); return true;
            case "eyedropper.halffull": drawStarburst(c, p, l, t, r, b, true); return true;
            case "slash.circle": {
                c.drawCircle(cx, cy, size * 0.43f, p);
                float ins = size * 0.2f;
                c.drawLine(l + ins, b - ins, r - ins, t + ins, p);
                return true;
            }
            case "plusminus.circle": {
                c.drawCircle(cx, cy, size * 0.43f, p);
                float arm = size * 0.27f, py = cy - size * 0.12f, gap = size * 0.03f;
                // plus sign in the upper left, minus sign in the lower right
                c.drawLine(cx - arm, py, cx - gap, py, p);
                float px = cx - 0.15f * size;
                c.drawLine(px, cy - size * 0.24f, px, cy, p);
                float my = cy + size * 0.14f;
                c.drawLine(cx + gap, my, cx + arm, my, p);
                return true;
            }
            case "eraser.line.dashed": {
                float w = r - l;
                android.graphics.Path q = new android.graphics.Path();
                q.moveTo(l + 0.12f * w, b - 0.24f * w);     // tip
                q.lineTo(r - 0.22f * w, t + 0.06f * w);     // top flat
                q.lineTo(r, t + 0.28f * w);                  // right side
                q.lineTo(l + 0.34f * w, b - 0.02f * w);      // slant back to bottom
                q.close();
                c.drawPath(q, p);
                p.setPathEffect(new android.graphics.DashPathEffect(new float[]{3 * stroke, 3 * stroke}, 0));
                c.drawLine(l, b, r - w * 0.10f, b, p);
                p.setPathEffect(null);
                return true;
            }
            case "scribble.variable": {
                android.graphics.Path q = new android.graphics.Path();
                float w = r - l, mid = t + (b - t) * 0.63f;
                q.moveTo(l, mid);
                q.cubicTo(l + w * 0.12f, t, l + w * 0.28f, b, l + w * 0.43f, t + (b - t) * 0.42f);
                q.cubicTo(l + w * 0.58f, t, l + w * 0.62f, b, l + w * 0.76f, t + (b - t) * 0.38f);
                q.cubicTo(l + w * 0.86f, t + (b - t) * 0.12f, r, t + (b - t) * 0.35f, r, b - (b - t) * 0.12f);
                c.drawPath(q, p); return true;
            }
            case "circle.hexagongrid.fill": {
                p.setStyle(android.graphics.Paint.Style.FILL);
                float rad = size * 0.24f, dot = 0.075f * size;
                c.drawCircle(cx, cy, dot, p);
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3.0;
                    c.drawCircle(cx + (float) Math.cos(a) * rad, cy + (float) Math.sin(a) * rad, dot, p);
                }
                p.setStyle(android.graphics.Paint.Style.STROKE);
                return true;
            }
            case "circle.grid.2x2": drawTrefoilIcon(c, p, cx, cy, size); return true;
            case "heart.text.square": {
                float rr = size * 0.10f;
                c.drawRoundRect(l, t, r, b, rr, rr, p);
                float im = size * 0.20f, vt = size * 0.12f;
                drawChevron(c, p, l + im, t + vt, r - im, b - vt, false);
                return true;
            }
            case "rectangle.portrait.on.rectangle.portrait": {
                float w = r - l, off = 0.32f * w, off2 = 0.2f * w, off3 = 0.04f * w, rr = 0.06f * w;
                android.graphics.RectF back = new android.graphics.RectF(l + off, t, r - off3, b - off2);
                c.drawRoundRect(back, rr, rr, p);
                android.graphics.RectF front = new android.graphics.RectF(l + off3, t + off2, r - off, b);
                c.drawRoundRect(front, rr, rr, p);
                return true;
            }
            case "text.align.left": drawTextLines(c, p, l, t, r, b, -1); return true;
            case "text.align.center": drawTextLines(c, p, l, t, r, b, 0); return true;
            case "text.align.right": drawTextLines(c, p, l, t, r, b, 1); return true;
            case "textformat": drawChevron(c, p, l, t, r, b, false); return true;
            case "character": drawChevron(c, p, l, t, r, b, true); return true;
            case "square.grid.3x3": drawGridIcon(c, p, l, t, r, false); return true;
            case "square.grid.3x3.fill": drawGridIcon(c, p, l, t, r, true); return true;
            case "square.grid.2x2": {
                float w = r - l, sp = 0.12f * w, cell = (w - sp) / 2f;
                for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) {
                    float cl = l + j * (cell + sp), ct = t + i * (cell + sp);
                    android.graphics.RectF rc = new android.graphics.RectF(cl, ct, cl + cell, ct + cell);
                    float rr = 0.12f * cell;
                    c.drawRoundRect(rc, rr, rr, p);
                }
                return true;
            }
            case "rectangle.3.group": drawCollageIcon(c, p, l, t, r, b); return true;
            case "square.and.arrow.up": drawArrowShape(c, p, l, t, r, b); return true;
            case "photo.stack": drawImageIcon(c, p, l, t, r, b); return true;
            case "photo.artframe": drawFramedImageIcon(c, p, l, t, r, b); return true;
            case "plus": {
                float m = size * 0.34f;
                c.drawLine(cx - m, cy, cx + m, cy, p); c.drawLine(cx, cy - m, cx, cy + m, p); return true;
            }
            case "viewfinder.rectangular": {
                float w = r - l, arm = 0.30f * w;
                // L-brackets at the four corners.
                c.drawLine(l, t + arm, l, t, p); c.drawLine(l, t, l + arm, t, p);
                c.drawLine(r - arm, t, r, t, p); c.drawLine(r, t, r, t + arm, p);
                c.drawLine(l, b - arm, l, b, p); c.drawLine(l, b, l + arm, b, p);
                c.drawLine(r - arm, b, r, b, p); c.drawLine(r, b, r, b - arm, p);
                // inner rectangle in the centre.
                float s = 0.22f * w;
                c.drawRect(l + s, t + arm, r - s, b - arm, p);
                return true;
            }
            case "aspectratio": drawFrame(c, p, l, t, r, b); return true;
            case "character.cursor.ibeam": drawNotebookIcon(c, p, l, t, r, b); return true;
            case "text.cursor": drawNotebookIcon(c, p, l, t, r, b); return true;
            case "circle.lefthalf.filled": {
                float rr = size * 0.4f;
                c.drawCircle(cx, cy, rr, p);
                int sv = c.save();
                c.clipRect(cx - rr, cy - rr, cx, cy + rr);
                p.setStyle(android.graphics.Paint.Style.FILL); c.drawCircle(cx, cy, rr, p); p.setStyle(android.graphics.Paint.Style.STROKE);
                c.restoreToCount(sv);
                return true;
            }
            case "thermometer.medium": {
                float w = r - l, mid = (l + r) / 2f, tw = 0.11f * w, bulb = 0.19f * w;
                android.graphics.RectF tube = new android.graphics.RectF(mid - tw, t + 0.05f * w, mid + tw, b - 0.24f * w);
                c.drawRoundRect(tube, tw, tw, p);
                c.drawCircle(mid, b - 0.20f * w, bulb, p);
                c.drawLine(mid, t + 0.24f * w, mid, b - 0.20f * w, p);
                return true;
            }
            case "camera.filters": drawTrefoilIcon(c, p, cx, cy, size); return true;
            case "face.smiling": drawFaceIcon(c, p, cx, cy, size, false, true); return true;
            case "figure.stand": drawUserIcon(c, p, cx, cy, size); return true;
            case "moon.stars": {
                float w = r - l;
                android.graphics.RectF moon1 = new android.graphics.RectF(l + 0.05f * w, t + 0.08f * w, l + 0.68f * w, b - 0.05f * w);
                c.drawArc(moon1, 65, 250, false, p);
                android.graphics.RectF moon2 = new android.graphics.RectF(l + 0.26f * w, t + 0.10f * w, l + 0.70f * w, b - 0.20f * w);
                c.drawArc(moon2, 95, 215, false, p);
                drawCrosshair2(c, p, r - 0.18f * w, t + 0.18f * w, 0.09f * w);
                drawCrosshair2(c, p, r - 0.08f * w, t + 0.46f * w, 0.05f * w);
                return true;
            }
            case "photo.badge.plus": {
                float w = r - l, inset = 0.12f * w;
                drawCheckIcon(c, p, l, t + inset, r - inset, b);   // mountain/photo
                float bx = r - 0.18f * w, by = t + 0.18f * w, br = 0.17f * w;
                c.drawCircle(bx, by, br, p);
                float m = 0.08f * w;
                c.drawLine(bx - m, by, bx + m, by, p); c.drawLine(bx, by - m, bx, by + m, p);
                return true;
            }
            case "wand.and.stars": {
                float w = r - l, hd = 0.18f * w;
                // wand diagonal with handle bottom-left
                c.drawLine(l + hd, b - 0.12f * w, r - 0.22f * w, t + 0.28f * w, p);
                c.drawLine(l + 0.28f * w, b - 0.02f * w, r - 0.12f * w, t + 0.38f * w, p);
                // 4-point sparkle
                drawCrosshair2(c, p, r - hd, t + 0.14f * w, 0.12f * w);
                // small sparkle
                drawCrosshair2(c, p, l + hd, t + 0.30f * w, 0.08f * w);
                return true;
            }
            case "face.dashed": drawFaceIcon(c, p, cx, cy, size, true, false); return true;
            case "face.smiling.inverse": drawFaceIcon(c, p, cx, cy, size, false, true); return true;
            case "mouth": {
                android.graphics.Path m = new android.graphics.Path();
                m.moveTo(l, cy);
                float w = size * 0.30f, ha = size * 0.20f;
                m.cubicTo(l + w, t, cx, t + size * 0.35f, cx, t + size * 0.35f);
                m.cubicTo(cx, t + size * 0.35f, r - w, t, r, cy);
                m.cubicTo(r - ha, b, l + ha, b, l, cy);
                m.close();
                c.drawPath(m, p);
                c.drawLine(l, cy, r, cy, p);
                return true;
            }
            case "sun.haze": {
                float w = r - l, hcx = (l + r) * 0.5f, hcy = t + 0.34f * w, core = 0.17f * w;
                c.drawCircle(hcx, hcy, core, p);
                int rays = 8;
                for (int i = 0; i < rays; i++) {
                    double a = i * Math.PI / (rays / 2.0);
                    float x1 = hcx + (float) Math.cos(a) * (0.25f * w), y1 = hcy + (float) Math.sin(a) * (0.25f * w);
                    float x2 = hcx + (float) Math.cos(a) * (0.34f * w), y2 = hcy + (float) Math.sin(a) * (0.34f * w);
                    c.drawLine(x1, y1, x2, y2, p);
                }
                c.drawLine(l + 0.08f * w, b - 0.25f * w, r - 0.08f * w, b - 0.25f * w, p);
                c.drawLine(l + 0.22f * w, b - 0.08f * w, r - 0.22f * w, b - 0.08f * w, p);
                return true;
            }
            case "rotate.right": drawRotateIcon(c, p, l, t, r, b); return true;
            case "dial.medium": drawTagShape(c, p, l, t, r, b); return true;
            case "rotate.left": {
                // mirrored rotate.right
                int sv = c.save();
                c.scale(-1f, 1f, (l + r) * 0.5f, (t + b) * 0.5f);
                drawRotateIcon(c, p, l, t, r, b);
                c.restoreToCount(sv); return true;
            }
            case "arrow.counterclockwise": {
                int sv = c.save();
                c.scale(-1f, 1f, (l + r) * 0.5f, (t + b) * 0.5f);
                drawRotateIcon(c, p, l, t, r, b);
                c.restoreToCount(sv); return true;
            }
            case "move.3d": drawMoveIcon(c, p, cx, cy, h * 0.86f); return true;
            case "arrow.triangle.2.circlepath": {
                float w = r - l, ins = 0.08f * w, al = l + ins, ar = r - ins;
                android.graphics.RectF ring = new android.graphics.RectF(al, t + ins, ar, b - ins);
                c.drawArc(ring, 205, 150, false, p);
                c.drawArc(ring, 25, 150, false, p);
                // arrow heads at the right and left ends of the two arcs
                float ay = t + w * 0.49f, hx = 0.28f * w, hy = 0.42f * w;
                c.drawLine(ar, ay, r - hx, t + hy, p);
                float hx2 = 0.14f * w, hy2 = w * 0.29f;
                c.drawLine(ar, ay, r - hx2, t + hy2, p);
                float by = b - w * 0.49f;
                c.drawLine(al, by, l + hx, b - hy, p);
                c.drawLine(al, by, l + hx2, b - hy2, p);
                return true;
            }
            case "arrow.up.left.and.arrow.down.right": {
                float w = r - l, ins = 0.16f * w, x1 = l + ins, y1 = b - ins, x2 = r - ins, y2 = t + ins;
                c.drawLine(x1, y1, x2, y2, p);
                float hd = w * 0.42f;
                c.drawLine(x1, y1, x1, b - hd, p);
                c.drawLine(x1, y1, l + hd, y1, p);
                c.drawLine(x2, y2, x2, t + hd, p);
                c.drawLine(x2, y2, r - hd, y2, p);
                return true;
            }
            case "crop.rotate": {
                float w = r - l, fx = l + 0.12f * w, top = 0.22f * w, fy = b - 0.18f * w;
                // crop frame corners
                c.drawLine(fx, t + top, fx, fy, p);
                c.drawLine(fx, fy, r - top, fy, p);
                float sx = l + 0.34f * w, sd = 0.08f * w;
                c.drawLine(sx, t + sd, sx, b - 0.04f * w, p);
                float sy = t + 0.32f * w;
                c.drawLine(l + 0.02f * w, sy, r - 0.28f * w, sy, p);
                // rotation arrow in the top-right corner
                float ad = 0.42f * w;
                c.drawArc(new android.graphics.RectF(r - ad, t, r, t + ad), 205, 235, false, p);
                float tx = r - 0.01f * w, hd = 0.2f * w, ty = t + hd;
                c.drawLine(tx, ty, r - hd, t + 0.19f * w, p);
                c.drawLine(tx, ty, r - sd, t + w * 0.37f, p);
                return true;
            }
            case "trash": {
                float pad = size * 0.06f;
                c.drawLine(l + pad, t + size * 0.20f, r - pad, t + size * 0.20f, p);
                c.drawLine(l + size * 0.35f, t + size * 0.04f, r - size * 0.35f, t + size * 0.04f, p);
                c.drawRoundRect(l + size * 0.20f, t + size * 0.20f, r - size * 0.20f, b - size * 0.05f, size * 0.08f, size * 0.08f, p);
                return true;
            }
            case "drop.halffull": drawDropShape(c, p, l, t, r, b); return true;
            case "drop.fill": p.setStyle(android.graphics.Paint.Style.FILL); drawDropShape(c, p, l, t, r, b); return true;
            case "arrow.up.arrow.down": {
                float w = r - l, h2 = b - t, mid = (l + r) * 0.5f;
                float top = t + 0.08f * h2, bot = b - 0.08f * h2;
                c.drawLine(mid, top, mid, bot, p);
                // up head
                c.drawLine(mid, top, l + 0.28f * w, t + 0.28f * h2, p);
                c.drawLine(mid, top, r - 0.28f * w, t + 0.28f * h2, p);
                // down head
                c.drawLine(mid, bot, l + 0.28f * w, b - 0.28f * h2, p);
                c.drawLine(mid, bot, r - 0.28f * w, b - 0.28f * h2, p);
                return true;
            }
            case "arrow.left.and.right": {
                float mid = (t + b) * 0.5f, w = r - l;
                c.drawLine(l + 0.08f * w, mid, r - 0.08f * w, mid, p);
                c.drawLine(l + 0.08f * w, mid, l + 0.28f * w, t + 0.28f * (b - t), p);
                c.drawLine(l + 0.08f * w, mid, l + 0.28f * w, b - 0.28f * (b - t), p);
                c.drawLine(r - 0.08f * w, mid, r - 0.28f * w, t + 0.28f * (b - t), p);
                c.drawLine(r - 0.08f * w, mid, r - 0.28f * w, b - 0.28f * (b - t), p);
                return true;
            }
            case "list.bullet.rectangle": {
                for (int i = 0; i < 3; i++) {
                    float y = t + (0.18f + i * 0.32f) * size;
                    c.drawCircle(l + size * 0.10f, y, 0.025f * size, p);
                    c.drawLine(l + size * 0.32f, y, r - size * 0.05f, y, p);
                }
                return true;
            }
            case "person.crop.rectangle": {
                float w = r - l, a = 0.28f * w;
                c.drawLine(l, t + a, l, t, p); c.drawLine(l, t, l + a, t, p);
                c.drawLine(r - a, t, r, t, p); c.drawLine(r, t, r, t + a, p);
                c.drawLine(l, b - a, l, b, p); c.drawLine(l, b, l + a, b, p);
                c.drawLine(r - a, b, r, b, p); c.drawLine(r, b, r, b - a, p);
                drawUserIcon(c, p, (l + r) * 0.5f, (t + b) * 0.5f, w * 0.72f);
                return true;
            }
            case "rectangle.portrait.and.arrow.forward": {
                // portrait + forward arrow
                float w = r - l, rr = w * 0.06f;
                android.graphics.RectF fr = new android.graphics.RectF(l + rr, t, l + 0.54f * w, b);
                c.drawRoundRect(fr, rr, rr, p);
                float ay = (t + b) * 0.5f;
                c.drawLine(l + 0.66f * w, ay, r, ay, p);
                c.drawLine(r, ay, r - 0.16f * w, ay - 0.14f * w, p);
                c.drawLine(r, ay, r - 0.16f * w, ay + 0.14f * w, p);
                return true;
            }
            default: return false;
        }
    }


    public static int[] sizeBounds(double ratio, boolean widthAxis, boolean preserveRatio) {
        if (!preserveRatio) {
            return new int[] { 100, 4800 };
        }
        if (!Double.isFinite(ratio) || ratio <= 0.0D) return null;
        if (!widthAxis) ratio = 1.0D / ratio;
        // Round inward with a small tolerance so that exact boundary values
        // are not lost to floating-point error.
        double rawMinimum = Math.max(100.0D, Math.ceil(ratio * 100.0D - 1e-8D));
        double rawMaximum = Math.min(4800.0D, Math.floor(ratio * 4800.0D + 1e-8D));
        if (rawMinimum > rawMaximum) return null;
        return new int[] { (int) rawMinimum, (int) rawMaximum };
    }


    public static I1.t_2 applyLayerDefaults(I1.t_2 root) {
        I1.t_2 copy = root.copy();
        if (hasVersionOneComposition(copy)) return copy;
        String kind = copy.get("kind").asString();
        copy.putNumber("textureOpacity", "texture".equals(kind) ? readOpacity(copy) : 1D);
        copy.putNumber("compositionVersion", 1);
        if (!"texture".equals(kind)) copy.putValue(I1.s_2.a, "textureIdentifier");
        if (!"blurredPhoto".equals(kind)) copy.putNumber("blurRadius", 0);
        if (!Arrays.asList("gradient", "photo", "blurredPhoto").contains(kind)) {
            copy.putNumber("brightness", 0);
        }
        if ("texture".equals(kind)) {
            copy.putString("kind", "solid");
            copy.objectFor("secondaryColor").putNumber("alpha", 1);
        }
        if ("blurredPhoto".equals(kind)) copy.putString("kind", "photo");
        return copy;
    }


    public static int[] parseDimensions(String primaryText, boolean primaryWidth, int currentWidth, int currentHeight, double ratio, boolean locked) {
        if (primaryText == null || !primaryText.matches("[0-9]{1,4}")) return null;
        int value = Integer.parseInt(primaryText);
        int[] bounds = sizeBounds(ratio, primaryWidth, locked);
        if (bounds == null || value < bounds[0] || value > bounds[1]) return null;
        int width = primaryWidth ? value : currentWidth;
        int height = primaryWidth ? currentHeight : value;
        if (locked) {
            // Derive the other axis from the ratio, then clamp both axes to
            // their own bounds.
            if (primaryWidth) {
                height = (int) Math.round(value / ratio);
            } else {
                width = (int) Math.round(value * ratio);
            }
            int[] widthBounds = sizeBounds(ratio, true, true);
            int[] heightBounds = sizeBounds(ratio, false, true);
            width = Math.max(widthBounds[0], Math.min(widthBounds[1], width));
            height = Math.max(heightBounds[0], Math.min(heightBounds[1], height));
        }
        return isValidSize(width, height) ? new int[] { width, height } : null;
    }


    public static boolean isValidSize(int width, int height) {
        return width >= 100 && width <= 4800 && height >= 100 && height <= 4800;
    }


    public static double readBoundedNumber(String name, CompactValue value, double minimum, double maximum) {
        double result = value.asNumber();
        if (result < minimum || result > maximum) {
            throw new IllegalArgumentException(name + " is outside [" + minimum + ", " + maximum + "]");
        }
        return result;
    }


    public static double mapIntensity(int percentage, boolean remove) {
        int bounded = Math.max(0, Math.min(1000, percentage));
        double floor = remove ? 0.20D : 0.08D;
        double increment = remove ? 0.01D : 0.008D;
        return ConstantLookups.interpolateDouble(
                floor - increment,
                bounded,
                1000D,
                increment);
    }


    public static boolean isEraseAction(String action) {
        return "objectRemoval".equals(action) || "blurMask".equals(action);
    }


    public static byte[] readFileBytes(File file) throws IOException {
        if (file.length() <= 0L || file.length() > Integer.MAX_VALUE) {
            throw new IOException("Encoded image file is invalid");
        }
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) break;
                offset += read;
            }
            if (offset != data.length) throw new IOException("Encoded image read was incomplete");
        }
        return data;
    }


    public static ExportResult encodeImage(Context context, File sourceFile, Bitmap bitmap, ExportOptions options, boolean transparent, AtomicBoolean cancelled) throws IOException {
        boolean png = "png".equals(options.format);
        boolean webp = "webp".equals(options.format);
        Bitmap.CompressFormat fmt;
        String mime;
        String extension;
        String encoder;
        if (png) {
            fmt = Bitmap.CompressFormat.PNG;
            mime = "image/png";
            extension = "png";
            encoder = "android-canvas/platform-png";
        } else if (webp) {
            boolean lossless = transparent && "webp".equals(options.format);
            if (lossless) {
                if (Build.VERSION.SDK_INT < 30) {
                    throw new IOException("Lossless WebP requires Android 11 or newer");
                }
                fmt = Bitmap.CompressFormat.WEBP_LOSSLESS;
            } else {
                fmt = Build.VERSION.SDK_INT >= 30
                        ? Bitmap.CompressFormat.WEBP_LOSSY
                        : Bitmap.CompressFormat.WEBP;
            }
            mime = "image/webp";
            extension = "webp";
            encoder = lossless
                    ? "android-canvas/platform-webp-lossless-alpha"
                    : Build.VERSION.SDK_INT >= 30
                    ? "android-canvas/platform-webp-lossy"
                    : "android-canvas/platform-webp-legacy-lossy";
        } else {
            fmt = Bitmap.CompressFormat.JPEG;
            mime = "image/jpeg";
            extension = "jpg";
            encoder = "android-canvas/platform-jpeg";
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int quality = Math.max(1, Math.min(100, (int) Math.round(options.quality * 100D)));
        if (!bitmap.compress(fmt, quality, buffer)) {
            throw new IOException("Selected image encoder rejected the output");
        }
        byte[] encoded = buffer.toByteArray();
        boolean progressive = false;
        if (options.progressive && sourceFile != null && ("jpeg".equals(options.format) || png)) {
            encoded = embedMetadata(context, sourceFile, encoded, options.format, options.width, options.height);
            progressive = hasExifMetadata(sourceFile);
        }
        throwIfExportCancelled(cancelled);
        boolean signatureValid;
        byte[] headerPng = new byte[] {(byte)0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A};
        if ("png".equals(options.format)) {
            signatureValid = encoded.length >= headerPng.length;
            for (int i = 0; signatureValid && i < headerPng.length; i++) signatureValid = encoded[i] == headerPng[i];
        } else if ("webp".equals(options.format)) {
            signatureValid = encoded.length >= 12 && encoded[0] == 'R' && encoded[1] == 'I'
                    && encoded[2] == 'F' && encoded[3] == 'F' && encoded[8] == 'W'
                    && encoded[9] == 'E' && encoded[10] == 'B' && encoded[11] == 'P';
        } else {
            signatureValid = encoded.length >= 4 && encoded[0] == (byte)0xFF && encoded[1]
                    == (byte)0xD8 && encoded[encoded.length - 2] == (byte)0xFF
                    && encoded[encoded.length - 1] == (byte)0xD9;
        }
        if (!signatureValid) {
            throw new IOException("Encoded image signature does not match " + options.format);
        }
        Bitmap decoded = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
        if (decoded == null || decoded.getWidth() != options.width
                || decoded.getHeight() != options.height) {
            if (decoded != null) decoded.recycle();
            throw new IOException("Encoded Image Studio dimensions do not match the request");
        }
        boolean alpha = hasTransparentPixels(decoded, cancelled);
        if (transparent && png && !alpha) {
            decoded.recycle();
            throw new IOException("PNG encoder did not preserve required alpha");
        }
        if (("jpeg".equals(options.format)
                || ("webp".equals(options.format) && !transparent)) && alpha) {
            decoded.recycle();
            throw new IOException("Opaque output unexpectedly retained alpha");
        }
        if ("DisplayP3".equals(options.colorSpace) && (Build.VERSION.SDK_INT < 26
                || decoded.getColorSpace() == null
                || !decoded.getColorSpace().isWideGamut())) {
            decoded.recycle();
            throw new IOException("Display P3 output profile was not retained by the encoder");
        }
        decoded.recycle();
        return new ExportResult(encoded, options.format, mime, extension, options.width,
                options.height, alpha, progressive, options.colorSpace, encoder);
    }


    public static void requireNotBlank(String value, String message) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(message.concat(" must not be blank"));
        }
    }


    public static WorkspaceSession resolveLayerLinks(CaptureProfile value) throws IOException {
        WorkspaceSession copy = value.resolveActivePanel();
        ModelAssets history = copy.pendingHistoryApply;
        if (history != null) {
            String current = history.before;
            value.saveValue(history.backend, history.quickAction, current);
            copy.pendingHistoryApply = null;
            copy.touch();
            value.attachPanel(copy);
        }
        ModelAssets active = copy.pendingEdit == null
                ? null
                : new ModelAssets(
                        copy.pendingEdit.id,
                        2,
                        copy.pendingEdit.name,
                        copy.pendingEdit.title);
        if (active == null) return copy;
        String current = active.before;
        value.saveValue(active.backend, active.quickAction, current);
        copy.pendingEdit = null;
        copy.touch();
        value.attachPanel(copy);
        return copy;
    }


    public static void expectAction(String expected, CompactValue value) {
        value.requireType(6);
        if (!expected.equals(value.text)) {
            throw new IllegalArgumentException("Expected " + expected + " action");
        }
    }


    public static boolean canEncode(Bitmap.CompressFormat format, boolean requireAlpha) {
        // Round-trips a tiny probe image to check that the encoder and decoder work.
        Bitmap probe = null;
        Bitmap decoded = null;
        try {
            probe = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            probe.eraseColor(Color.argb(requireAlpha ? 0 : 255, 23, 97, 211));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            if (!probe.compress(format, 91, buffer)) {
                return false;
            }
            byte[] encoded = buffer.toByteArray();
            decoded = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
            return decoded != null && decoded.getWidth() == 2 && decoded.getHeight() == 2
                    && (!requireAlpha || hasTransparentPixels(decoded, null));
        } catch (RuntimeException | IOException unsupported) {
            return false;
        } finally {
            if (probe != null) probe.recycle();
            if (decoded != null) decoded.recycle();
        }
    }


    public static ImageStudioWorkspace analyzePerson(Context context, ModelPackManifest modelGate, EditorSource source, Bitmap displayBitmap) {
        return analyzePersonAtScale(context, modelGate, source, displayBitmap, 1);
    }


    public static ImageStudioWorkspace analyzePersonAtScale(Context context, ModelPackManifest modelGate, EditorSource source, Bitmap displayBitmap, int inferenceScale) {
        // Each analysis step is optional: a failing step falls back to an empty default.
        if (context == null || modelGate == null || displayBitmap == null) {
            throw new NullPointerException("context/modelGate/source/decoded");
        }
        Bitmap scaledBitmap;
        try {
            scaledBitmap = BoundsMath.cropToMaxSide(
                    displayBitmap, inferenceScale, 640);
        } catch (RuntimeException | IOException malformedBitmap) {
            return ImageStudioWorkspace.empty();
        }
        try {
            DeliveryPublisher baseTask = new DeliveryPublisher(context, source, scaledBitmap, 7);
            Object baseOutcome = new AnalysisResult(ImageStudioWorkspace.empty(), new float[0]);
            try {
                baseOutcome = baseTask.analyzePortrait();
            } catch (Exception | LinkageError unavailableBase) {
                // Keep the empty analysis.
            }
            AnalysisResult base = (AnalysisResult) baseOutcome;
            PersonMask mask;
            try (VisionEngine vision = new VisionEngine(context, 0)) {
                mask = vision.segmentPerson(scaledBitmap);
            } catch (Exception | LinkageError unavailablePerson) {
                mask = null;
            }
            List noFaces = Collections.EMPTY_LIST;
            Collections.unmodifiableList(new ArrayList<>(noFaces));
            VisionEngine loader = new VisionEngine(context, 1);
            FineFaceSet fine;
            PoseAdapter pose;
            try {
                DeliveryPublisher fineTask = new DeliveryPublisher(
                        loader,
                        scaledBitmap,
                        base,
                        8);
                Object fineOutcome = new FineFaceSet(0, new float[0], noFaces);
                try {
                    fineOutcome = fineTask.analyzePortrait();
                } catch (Exception | LinkageError unavailableModel) {
                    // Keep the empty face set.
                }
                fine = (FineFaceSet) fineOutcome;
                DeliveryPublisher poseTask = new DeliveryPublisher(
                        loader,
                        scaledBitmap,
                        mask,
                        9);
                Object poseOutcome = new PoseAdapter(new float[0], 0);
                try {
                    poseOutcome = poseTask.analyzePortrait();
                } catch (Exception | LinkageError unavailableModel) {
                    // Keep the empty pose.
                }
                pose = (PoseAdapter) poseOutcome;
            } finally {
                try {
                    loader.close();
                } catch (Exception | LinkageError ignored) { }
            }
            ImageStudioWorkspace analyzed = base.source;
            byte[] maskBytes = mask != null ? mask.mask : null;
            int maskWidth = mask == null ? 0 : mask.width;
            int maskHeight = mask != null ? mask.height : 0;
            List faces = (List) analyzed.rootOrFaces;
            return new ImageStudioWorkspace(faces, fine, pose, maskBytes, maskWidth, maskHeight);
        } finally {
            if (scaledBitmap != null && !scaledBitmap.isRecycled()) scaledBitmap.recycle();
        }
    }


    public static Bitmap renderPersonCutout(Bitmap source, PersonMask state, Bitmap background, BackgroundConfig config, boolean transparent, AtomicBoolean cancelled) throws IOException {
        requireCutoutSource(source);
        if (state == null) throw new NullPointerException("mask/state");
        String mode = config.backgroundKind;
        if (!state.hasSubject) {
            throw new IOException("PERSON_NOT_DETECTED");
        }
        throwIfExportCancelled(cancelled);
        int width = source.getWidth();
        int height = source.getHeight();
        if (background == null) background = source;
        Bitmap output = null;
        Bitmap scaledBlur = null;
        try {
            output = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError memory) {
            throw new IOException("Not enough memory to render person cutout", memory);
        }
        try {
            boolean transparentOutput = "transparent".equals(mode)
                    && !transparent;
            output.setHasAlpha(transparentOutput);
            if (transparentOutput) {
                output.eraseColor(Color.TRANSPARENT);
            } else if ("transparent".equals(mode)) {
                // A checkerboard stands in for the missing transparency.
                drawCheckerboard(output);
            } else if ("blurredPhoto".equals(mode)) {
                scaledBlur = blurBitmap(background, config.blurRadius, cancelled);
                drawBackground(output, scaledBlur, config);
            } else {
                drawBackground(output, background, config);
            }
            applyMask(source, output, state, transparentOutput, cancelled);
            throwIfExportCancelled(cancelled);
            return output;
        } catch (OutOfMemoryError memory) {
            if (output != null && !output.isRecycled()) output.recycle();
            throw new IOException("Not enough memory to render person cutout", memory);
        } catch (IOException | RuntimeException failure) {
            if (output != null && !output.isRecycled()) output.recycle();
            throw failure;
        } finally {
            if (scaledBlur != null && !scaledBlur.isRecycled()) scaledBlur.recycle();
        }
    }


    public static ArrayList<ScoredCandidate> findEdgeCandidates(int[] luminance, int width, int height, int step, boolean leftSide) {
        ArrayList<ScoredCandidate> rows = new ArrayList<>();
        int top = Math.max(2, height / 40);
        int bottom = height - top;
        int left = Math.max(2, width / 50);
        int right = width - left;
        int center = width / 2;
        for (int row = top; row < bottom; row += step) {
            int from = leftSide ? left : center;
            int to = leftSide ? center : right;
            int bestColumn = -1;
            double bestScore = 0D;
            for (int column = from; column < to; column++) {
                int index = row * width + column;
                double horizontal = Math.abs(luminance[index + 1] - luminance[index - 1]);
                double vertical = Math.abs(luminance[index + width] - luminance[index - width]);
                double outerBias = leftSide
                        ? column / (double) center
                        : (width - 1 - column) / (double) Math.max(1, width - 1 - center);
                double score = Math.max(0D, horizontal - vertical * 0.18D) * (1D - Math.min(1D, outerBias) * 0.38D);
                if (score > bestScore) {
                    bestScore = score;
                    bestColumn = column;
                }
            }
            // Keep only rows with a strong enough horizontal edge.
            if (bestColumn >= 0 && bestScore >= 20D) {
                rows.add(new ScoredCandidate(bestColumn, row, bestScore));
            }
        }
        return rows;
    }


    public static MergeRange fitWeightedLine(ArrayList<ScoredCandidate> points, boolean primaryIsX) {
        // Weighted least squares fit of secondary = intercept + slope * primary.
        double pass = 0D;
        double sumPrimary = 0D;
        double sumSecondary = 0D;
        double sumProduct = 0D;
        double sumPrimarySquared = 0D;
        for (ScoredCandidate point : points) {
            double primary = primaryIsX ? point.x : point.y;
            double secondary = primaryIsX ? point.y : point.x;
            double weight = Math.max(1D, point.score);
            pass += weight;
            sumPrimary += primary * weight;
            sumSecondary += secondary * weight;
            sumPrimarySquared += primary * primary * weight;
            sumProduct += primary * secondary * weight;
        }
        double denominator = pass * sumPrimarySquared - sumPrimary * sumPrimary;
        if (Math.abs(denominator) < 1e-6D) return null;
        double slope = (pass * sumProduct - sumPrimary * sumSecondary) / denominator;
        double intercept = (sumSecondary - slope * sumPrimary) / pass;
        // Reject non-finite or overly steep fits.
        if (!Double.isFinite(slope) || !Double.isFinite(intercept) || Math.abs(slope) > 3.0D) return null;
        return new MergeRange(slope, intercept, 5);
    }


    public static StudioHistoryEntry buildCacheEntry(StudioHistoryEntry existing, I1.t_2 workspace) {
        I1.t_2 source = workspace.objectFor("source");
        return new StudioHistoryEntry(
                existing.projectId,
                existing.launchSource,
                existing.quickAction,
                source.get("path").asString(),
                source.get("sha256").asString(),
                existing.sourceCount,
                existing.createdAt,
                System.currentTimeMillis());
    }


    public static I1.t_2 removePhoto(I1.t_2 root, String photoId, boolean clearWhenLast) {
        I1.t_2 copy = root.copy();
        syncActivePhoto(copy);
        I1.t_2 photos = getOutputPhotosState(copy);
        if (photos != null) {
            I1.p_2 items = photos.arrayFor("items");
            int index = -1;
            for (int i = 0; i < items.elements.size(); i++) {
                if (photoId.equals(items.get(i).asObject().get("id").asString())) {
                    index = i;
                }
            }
            if (index >= 0) {
                ArrayList elements = items.elements;
                if (elements.size() != 1) {
                    items.remove(index);
                    if (photoId.equals(photos.get("activeID").asString())) {
                        photos.putString("activeID", items.get(Math.min(index, elements.size() - 1)).asObject().get("id").asString());
                    }
                    I1.t_2 result = findItemById(photos, photos.get("activeID").asString()).objectFor("workspace").copy();
                    result.putValue(buildQuickAction(photos, "resize"), "OUTPUT_PHOTOS");
                    return result;
                }
                // The last remaining photo cannot be removed.
                if (clearWhenLast) {
                    copy = null;
                }
            }
        }
        return copy;
    }


    public static void drawArrowShape(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float cx = (left + right) * 0.5f;
        canvas.drawLine(cx, bottom - 0.15f * (bottom - top), cx, top, paint);
        float wing = 0.22f * (bottom - top);
        canvas.drawLine(cx, top, cx - 0.22f * (right - left), top + wing, paint);
        canvas.drawLine(cx, top, cx + 0.22f * (right - left), top + wing, paint);
        // Rounded body below the arrow head.
        RectF tail = new RectF(left, top + 0.42f * (bottom - top), right, bottom);
        float radius = 0.12f * (right - left);
        canvas.drawRoundRect(tail, radius, radius, paint);
    }

    public static final String[] SHAPE_KEYS = {"shape.rectangle", "shape.rounded_rectangle", "shape.circle", "shape.triangle",
            "shape.arrow_right", "shape.arrow_left", "shape.arrow_double", "shape.tag_right", "shape.pentagon",
            "shape.hexagon_pointed", "shape.star_five", "shape.speech_rectangle"};


    /**
     * Returns the stored batch project's first source hash, or defaultValue when the project is
     * absent or the store throws IOException.
     */
    public static String readStringOrDefault(File json, String value, String defaultValue) {
        try {
            if (getOutputBatch(json).hasProject(value)) return getOutputBatch(json).loadBatchProject(value).firstSource().sha256;
        } catch (IOException ignored) {}
        return defaultValue;
    }



    public static void drawEyeIcon(Canvas canvas, Paint paint, float l, float t, float r, float b, boolean closed) {
        float cx = (l + r) * .5f, cy = (t + b) * .5f;
        Path p = new Path();
        float w = r - l, h = b - t;
        p.moveTo(l + w * .05f, cy);
        p.cubicTo(l + w * .3f, t + h * .16f, l + w * .7f, t + h * .16f, r - w * .05f, cy);
        p.cubicTo(l + w * .7f, b - h * .16f, l + w * .3f, b - h * .16f, l + w * .05f, cy);
        canvas.drawPath(p, paint);
        canvas.drawCircle(cx, cy, w * .13f, paint);
        if (closed) canvas.drawLine(l + w * .08f, b - h * .08f, r - w * .08f, t + h * .08f, paint);
    }



    public static Bitmap applyLayerEffects(Bitmap source, EnhancementChain effects, AtomicBoolean cancelled) {
        requireEnhancementSource(source);
        if (effects == null) {
            throw new NullPointerException("state");
        }
        throwIfExportCancelled(cancelled);
        ArrayList<EnhancementStep> geometry = new ArrayList<>();
        for (EnhancementStep operation : (List<EnhancementStep>) effects.steps) {
            if (operation.enabled && operation.strength > 0.0) {
                geometry.add(operation);
            }
        }
        List<EnhancementStep> activeEffects = java.util.Collections.unmodifiableList(geometry);
        if (activeEffects.isEmpty()) {
            return copyBitmap(source);
        }
        Bitmap current = source;
        boolean ownsCurrent = false;
        ArrayList<EnhancementStep> nonGeometric = new ArrayList<>();
        try {
            for (EnhancementStep operation : activeEffects) {
                throwIfExportCancelled(cancelled);
                if (!"perspective".equals(operation.kind)) {
                    nonGeometric.add(operation);
                    continue;
                }
                if (!nonGeometric.isEmpty()) {
                    Bitmap filtered = applyEnhancement(current, nonGeometric, cancelled);
                    if (ownsCurrent) current.recycle();
                    current = filtered;
                    ownsCurrent = true;
                    nonGeometric.clear();
                }
                DocumentQuad quad = operation.perspectiveQuad();
                if (quad == null) continue;
                Bitmap corrected = correctPerspective(current, quad);
                if (ownsCurrent) current.recycle();
                current = corrected;
                ownsCurrent = true;
            }
            if (!nonGeometric.isEmpty()) {
                Bitmap filtered = applyEnhancement(current, nonGeometric, cancelled);
                if (ownsCurrent) current.recycle();
                current = filtered;
                ownsCurrent = true;
            }
            if (ownsCurrent) return current;
            return copyBitmap(source);
        } catch (Throwable e) {
            if (current != null && ownsCurrent && !current.isRecycled()) current.recycle();
            throw e;
        }
    }


    public static void addBatchItems(I1.t_2 batch, ArrayList sources) {
        validateBatch(batch);
        I1.p_2 items = batchRoot(batch).getArray("items");
        int existing = items.items.size();
        if (sources.size() + existing > 12) throw new IllegalArgumentException("\u6700\u591a\u6dfb\u52a012\u5f20\u7167\u7247");
        for (Object o : sources) {
            SourceImage image = (SourceImage) o;
            I1.t_2 item = new I1.t_2();
            item.put("id", image.sourceId);
            item.putElement(assetToMap(image), "source");
            I1.t_2 workspace = new I1.t_2();
            int width = image.width, height = image.height;
            workspace.putElement(buildQuickAction(w0.a_2.q(PhotoCorrections.buildExportRecipe(ExportPresets.defaultExport(width, height), "resize", width, height)).asObject(), "resize"), "OUTPUT");
            item.putElement(workspace, "workspace");
            items.add(item);
        }
    }



    public static void drawStarburst(Canvas canvas, Paint paint, float l, float t, float r, float b, boolean slash) {
        float w = r - l;
        canvas.drawLine(l + w * .18f, b - w * .12f, r - w * .18f, t + w * .24f, paint);
        canvas.drawLine(l + w * .30f, b, r - w * .06f, t + w * .36f, paint);
        canvas.drawLine(r - w * .24f, t + w * .18f, r - w * .08f, t + w * .34f, paint);
        canvas.drawLine(l + w * .12f, b - w * .06f, l + w * .30f, b, paint);
        if (slash) { paint.setStyle(Paint.Style.FILL); canvas.drawCircle(l + w * .1f, b - w * .02f, w * .08f, paint); paint.setStyle(Paint.Style.STROKE); }
    }



    public static ExportResult renderEditorOutput(
            Context context,
            File source,
            ExportOptions settings,
            AtomicBoolean cancelled) throws IOException {
        if (source == null || settings == null) {
            throw new NullPointerException("context/source/settings");
        }
        throwIfExportCancelled(cancelled);
        EditorSource editorSource = EditorSource.createPhoto(
                context, source.getAbsolutePath(), null, null);
        int rotationDegrees = editorSource.rotation;
        OutputLimits limits = buildCacheConfig(context);
        int requestedWidth = settings.width;
        int requestedHeight = settings.height;
        int[] safeSize = limits.fitDimensions(requestedWidth, requestedHeight);
        if (safeSize[0] != requestedWidth || safeSize[1] != requestedHeight) {
            safeSize = buildCacheConfig(context).fitDimensions(requestedWidth, requestedHeight);
            throw new IOException("OUTPUT_TOO_LARGE:" + safeSize[0] + "x"
                    + safeSize[1]);
        }
        EncoderSupport availableCapabilities = detectEncoderSupport();
        requireEncoder(settings, availableCapabilities, false);
        long requestedPixels = (long) requestedWidth * requestedHeight;
        long outputBytes = requestedPixels * 4L;
        int sourceWidth = editorSource.width;
        int sourceHeight = editorSource.height;
        long sourceBytes = Math.min(
                (long) sourceWidth * sourceHeight * 4L, requestedPixels * 16L);
        long renderingEstimate = outputBytes + sourceBytes + outputBytes / 2L;
        Runtime runtime = Runtime.getRuntime();
        long usedMemory = runtime.totalMemory() - runtime.freeMemory();
        long availableMemory = (runtime.maxMemory() - usedMemory)
                * 8L / 10L;
        if (renderingEstimate > availableMemory) {
            safeSize = buildCacheConfig(context).fitDimensions(
                    requestedWidth, requestedHeight);
            throw new IOException("OUTPUT_TOO_LARGE:" + safeSize[0] + "x"
                    + safeSize[1]);
        }
        Bitmap canvasBitmap = null;
        Bitmap image = null;
        try {
            int targetLongEdge = Math.max(requestedWidth, requestedHeight);
            int sourceLongEdge = Math.max(sourceWidth, sourceHeight);
            if (targetLongEdge < sourceLongEdge) {
                image = editorSource.createPreview(
                        context, Math.max(256, targetLongEdge));
            } else {
                image = editorSource.decodeFullSize(context);
            }
            throwIfExportCancelled(cancelled);
            boolean transparent = hasTransparentPixels(image, cancelled);
            requireEncoder(settings, availableCapabilities, transparent);
            canvasBitmap = createCanvasBitmap(
                    requestedWidth, requestedHeight,
                    settings.colorSpace,
                    supportsTransparency(settings.format, transparent));
            Canvas canvas = new Canvas(canvasBitmap);
            if (!canvasBitmap.hasAlpha()) {
                canvas.drawColor(Color.WHITE);
            }
            float[] orientationMatrix =
                    BoundsMath.computeMatrixValues(
                            image.getWidth(), image.getHeight(),
                            rotationDegrees);
            Matrix sourceMatrix = new Matrix();
            sourceMatrix.setValues(orientationMatrix);
            int[] orientedSize = BoundsMath.computeFitSize(
                    image.getWidth(), image.getHeight(),
                    rotationDegrees);
            MergeRange placement = ExportPresets.aspectFill(
                    orientedSize[0], orientedSize[1],
                    requestedWidth, requestedHeight);
            canvas.translate((float) placement.upper,
                    (float) placement.ratio);
            float scale = (float) placement.lower;
            canvas.scale(scale, scale);
            canvas.concat(sourceMatrix);
            canvas.drawBitmap(image, 0f, 0f, null);
            throwIfExportCancelled(cancelled);
            return encodeImage(context, source, canvasBitmap,
                    settings, transparent, cancelled);
        } catch (OutOfMemoryError e) {
            throw new IOException(
                    "Not enough memory to render Image Studio output", e);
        } finally {
            if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
                canvasBitmap.recycle();
            }
            if (image != null && image != canvasBitmap && !image.isRecycled()) {
                image.recycle();
            }
        }
    }

    public static String applyBackgroundEdit(String recipe, String bg, String layer, String path, CompactValue v, long time) {
        if ("transparentBackground".equals(bg)) {
            StudioProject p = StudioProject.fromJson(recipe);
            I1.t_2 r = p.copyRecipe();
            String selected = findImageLayerId(recipe, layer);
            boolean cutout = false;
            for (Object o : r.getArray("layers").items) {
                I1.q_2 layerValue = (I1.q_2)o; if (layerValue.asObject().getElement("id").asString().equals(selected)) cutout = "cutout".equals(layerValue.asObject().getElement("kind").asString());
            }
            if (!cutout) throw new IllegalStateException("\u8bf7\u5148\u5b8c\u6210\u4e3b\u4f53\u62a0\u56fe");
            makeBackgroundTransparent(r); p.applyRecipe(r); return p.toJson();
        }
        if ("backgroundType".equals(bg)) {
            StudioProject p = StudioProject.fromJson(recipe);
            I1.t_2 r = p.copyRecipe(), b = r.getObject("background");
            v.requireType(1);
            if (!"background.kind".equals(path) || !java.util.Arrays.asList("transparent", "solid", "gradient", "texture", "photo", "blurredPhoto").contains(v.text)) throw new IllegalArgumentException("Invalid background type");
            b.put("kind", v.text);
            if ("transparent".equals(v.text)) r.getObject("output").put("format", "png");
            if ("texture".equals(v.text) && (!b.members.containsKey("textureIdentifier") || b.getElement("textureIdentifier") instanceof I1.s_2)) b.put("textureIdentifier", "paper");
            if (("photo".equals(v.text) || "blurredPhoto".equals(v.text)) && b.getElement("assetID") instanceof I1.s_2) {
                String selected = findImageLayerId(recipe, layer);
                if (selected == null) throw new IllegalArgumentException("\u8bf7\u5148\u9009\u62e9\u7167\u7247");
                for (Object o : r.getArray("layers").items) { I1.q_2 value = (I1.q_2)o; if (selected.equals(value.asObject().getElement("id").asString())) b.putElement(value.asObject().getElement("assetID").copy(), "assetID"); }
            }
            p.applyRecipe(r); return p.toJson();
        }
        String selected = findImageLayerId(recipe, layer);
        if (("personCutout".equals(bg) || "petProductCutout".equals(bg)) && (layer == null || !layer.equals(selected))) throw new IllegalStateException("\u8bf7\u5148\u9009\u62e9\u7167\u7247");
        if (selected == null) throw new IllegalStateException("Select a photo first");
        StudioProject p = StudioProject.fromJson(recipe); I1.t_2 r = p.copyRecipe(), oldRecipe = r.copy(), b = normalizeBackground(r.getObject("background")); r.putElement(b, "background");
        I1.t_2 l = null; for (Object o : r.getArray("layers").items) { I1.q_2 layerValue = (I1.q_2)o; if (selected.equals(layerValue.asObject().getElement("id").asString())) l = layerValue.asObject(); }
        if (l == null) throw new IllegalStateException("Select a photo first");
        if (path.startsWith("collage.")) {
            if ("backgroundColor".equals(bg) && "collage.backgroundColor".equals(path)) b.put("kind", "solid");
            p.applyRecipe(r); p = StudioProject.fromJson(CollageBackground.applyBackgroundOperation(p.toJson(), path, v)); r = p.copyRecipe();
            if ("collage.backgroundColor".equals(path)) r.getObject("background").getObject("primaryColor").putElement(oldRecipe.getObject("background").getObject("primaryColor").getElement("alpha").copy(), "alpha");
            for (Object o : r.getArray("layers").items) { I1.q_2 layerValue = (I1.q_2)o; if (selected.equals(layerValue.asObject().getElement("id").asString())) layerValue.asObject().put("kind", "cutout"); }
        } else if ("background.actions".equals(path)) {
            v.requireType(6); if ("restoreOriginal".equals(v.text)) b.putNumber("blurRadius", 0); else if (!"apply".equals(v.text)) throw new IllegalArgumentException("Unknown background action"); else return recipe;
        } else {
            l.put("kind", "cutout");
            if ("backgroundGradient".equals(bg) && ("background.primaryColor".equals(path) || "background.secondaryColor".equals(path))) { b.put("kind", "gradient"); b.putElement(I1.s_2.a, "assetID"); }
            String f = path.substring(11);
            if ("kind".equals(f)) { v.requireType(1); if (!java.util.Arrays.asList("solid", "gradient", "texture", "photo").contains(v.text)) throw new IllegalArgumentException("Invalid background type"); b.put(f, v.text); if ("photo".equals(v.text) && b.getElement("assetID") instanceof I1.s_2) b.putElement(l.getElement("assetID").copy(), "assetID"); if ("texture".equals(v.text) && b.getElement("textureIdentifier") instanceof I1.s_2) b.put("textureIdentifier", "paper"); }
            else if ("textureIdentifier".equals(f)) { v.requireType(1); if (!java.util.Arrays.asList("paper", "linen", "film", "dots").contains(v.text)) throw new IllegalArgumentException("Invalid texture"); b.put(f, v.text); b.put("kind", "texture"); }
            else if ("primaryColor".equals(f) || "secondaryColor".equals(f)) { I1.t_2 c = CollageBackground.colorToJson(v.asColor()); c.putElement(b.getObject(f).getElement("alpha").copy(), "alpha"); b.putElement(c, f); }
            else { double n = v.asNumber(); double min = "brightness".equals(f) ? -1 : 0, max = "brightness".equals(f) ? 1 : "blurRadius".equals(f) ? 80 : 360; if (!java.util.Arrays.asList("brightness", "blurRadius", "gradientAngleDegrees").contains(f) || n < min || n > max) throw new IllegalArgumentException("Invalid background parameter"); b.putNumber(f, n); }
        }
        if (!oldRecipe.equals(r)) { p.applyRecipe(r); p.setUpdatedAt(java.time.Instant.ofEpochMilli(time).toString()); p.recordRecipe(); return p.toJson(); }
        return recipe;
    }

    public static void drawFaceIcon(Canvas canvas, Paint paint, float cx, float cy, float r, boolean partial, boolean smile) {
        if (partial) paint.setPathEffect(new android.graphics.DashPathEffect(new float[]{r * .12f, r * .09f}, 0));
        canvas.drawOval(new RectF(cx - r * .31f, cy - r * .42f, cx + r * .31f, cy + r * .42f), paint);
        paint.setPathEffect(null); canvas.drawCircle(cx - r * .12f, cy - r * .08f, r * .025f, paint); canvas.drawCircle(cx + r * .12f, cy - r * .08f, r * .025f, paint);
        if (smile) canvas.drawArc(new RectF(cx - r * .14f, cy - r * .02f, cx + r * .14f, cy + r * .22f), 20, 140, false, paint);
    }



    public static Bitmap renderBackground(Context context, File source,
                                          String recipe, Bitmap personCutout, int width, int height,
                                          BitmapLoader loader, AtomicBoolean cancelled,
                                          BitmapCache cache) throws IOException {
        StudioProject project = StudioProject.fromJson(recipe);
        I1.t_2 current = project.copyRecipe();
        boolean hasPersonCutout = false;
        for (Object layerValue : current.getArray("layers").items) {
            I1.q_2 layerJson = (I1.q_2) layerValue;
            if ("cutout".equals(layerJson.asObject()
                    .getElement("kind").asString())) {
                hasPersonCutout = true;
            }
        }
        if (hasVersionOneComposition(
                project.copyRecipe().getObject("background"))) {
            return cache == null ? CollageBackground.renderBackground(
                    context, recipe, source, width, height)
                    : cache.getPreview(context, recipe, source, width, height);
        }
        if (hasPersonCutout) {
            String kind = project.copyRecipe().getObject("background")
                    .getElement("kind").asString();
            if (java.util.Arrays.asList(
                    "solid", "gradient", "texture", "photo").contains(kind)) {
                if (cancelled != null && cancelled.get()) {
                    throw new IOException("Background rendering cancelled");
                }
                return cache == null ? CollageBackground.renderBackground(
                        context, recipe, source, width, height)
                        : cache.getPreview(
                        context, recipe, source, width, height);
            }
            BackgroundConfig background = parseBackground(recipe);
            if ("transparent".equals(background.backgroundKind)) return null;
            Bitmap custom = ("photo".equals(
                    background.backgroundKind)
                    || "blurredPhoto".equals(
                    background.backgroundKind))
                    && background.backgroundAssetId != null
                    ? loader.loadBitmap(background.backgroundAssetId) : null;
            try {
                return renderPersonCutout(
                        personCutout, new PersonMask(new byte[]{0}, 1, 1),
                        custom, background, false, cancelled);
            } finally {
                if (custom != null && custom != personCutout) {
                    custom.recycle();
                }
            }
        }
        return null;
    }


    public static String applyParameter(ImageStudioProject context, String parameterID, CompactValue value, long timestampMilliseconds, String selectedLayerID, String stringValue, IdentifierHelper identifierHelper) {
        DesignLayers designModel = context.readLayerState();
        List allLayers1 = designModel.allLayers();
        Layer selectedLayer = designModel.findLayer(selectedLayerID);
        if ("layer.content".equals(parameterID)) {
            value.requireType(6);
            if ("toggleCutout".equals(value.text)) {
                if (!ImageOps.isImageLayer(selectedLayer)) {
                    throw new IllegalStateException("Select a photo first");
                }
                if (selectedLayer.isLocked) {
                    throw new IllegalStateException("The selected photo is locked");
                }
            }
        }
        if (selectedLayer == null && !allLayers1.isEmpty()) {
            selectedLayer = (Layer) ConstantLookups.getFromEnd(allLayers1, 1);
        }
        if ("workspace.selectedLayerID".equals(parameterID)) {
            value.requireType(1);
            String id = value.text;
            if (designModel.findLayer(id) == null) {
                throw new IllegalArgumentException("Design layer does not exist");
            }
            return id;
        } else if ("adjust.filterIdentifier".equals(parameterID)) {
            ImageOps.requireSelectedLayer(selectedLayer);
            if (!ImageOps.isImageLayer(selectedLayer)) {
                throw new IllegalStateException("Selected design layer does not support filters");
            } else {
                value.requireType(1);
                String filterID = value.text;
                if ("origin".equals(filterID)) {
                    filterID = null;
                }
                double filterIntensity = 0.0;
                if (filterID != null) {
                    double existing = selectedLayer.filterIntensity;
                    filterIntensity = Math.max(0.01, existing == 0.0 ? 0.65 : existing);
                }
                context.updateLayers(designModel.replaceBaseLayer(selectedLayer.withFilter(filterIntensity, filterID)), timestampMilliseconds);
                return selectedLayer.layerId;
            }
        } else if ("adjust.filterIntensity".equals(parameterID)) {
            ImageOps.requireSelectedLayer(selectedLayer);
            if (!ImageOps.isImageLayer(selectedLayer) || selectedLayer.filterIdentifier == null) {
                throw new IllegalStateException("Selected design layer has no active filter");
            } else {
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
                            updated = photo.withMaskInset(photo.borderColor, borderWidth);
                        } else if ("layer.borderColor".equals(nestedParameterID)) {
                            updated = photo.withMaskInset(value.asColor(), photo.borderWidth);
                        } else {
                            if (!"layer.shadowOpacity".equals(nestedParameterID)) {
                                throw new IllegalArgumentException(ConstantLookups.concatStrings("Unsupported design compact parameter: ", nestedParameterID));
                            }
                            double opacity = ImageOps.readBoundedNumber(nestedParameterID, value, 0.0, 1.0);
                            updated = photo.withShadow(opacity > 0.0 && photo.shadowRadius <= 0.0 ? 0.025 : photo.shadowRadius, opacity);
                        }

                        designModel = designModel.replaceBaseLayer(updated);
                        addedLayer = true;
                    }
                }

                if (!addedLayer) {
                    throw new IllegalStateException("No photo layers are available");
                } else {
                    context.updateLayers(designModel, timestampMilliseconds);
                    return selectedLayer != null ? selectedLayer.layerId : selectedLayerID;
                }
            } else {
                if (BoundsMath.isTextParameter(parameterID)) {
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
                                        if ("image".equals(layerKind) || "cutout".equals(layerKind)) {
                                            addedLayer = true;
                                        }
                                    }

                                    BoundsMath.requireState("Selected layer does not support photo frames", addedLayer);
                                    context.updateLayers(currentModel.replaceBaseLayer(layer.withGraphicId("frame.polaroid")), timestampMilliseconds);
                                    return layer.layerId;
                                } else {
                                    int order = currentModel.maxDepth();
                                    Layer newLayer;
                                    if ("addText".equals(rawString)) {
                                        newLayer = Layer.createText(order, stringValue);
                                    } else if ("addSticker".equals(rawString)) {
                                        newLayer = Layer.createGraphic(order, "sticker", ImageStudioProject.STICKER_IDENTIFIERS[0]);
                                    } else {
                                        if (!"addShape".equals(rawString)) {
                                            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown text add action: ", rawString));
                                        }

                                        newLayer = Layer.createGraphic(order, "shape", ImageStudioProject.SHAPE_IDENTIFIERS[0]);
                                    }

                                    Layer updatedLayer = measureLayer(context, newLayer, (Layer) null, identifierHelper);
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
                                if ("none".equals(rawString)) {
                                    rawString = null;
                                } else {
                                    BoundsMath.requireKnownIdentifier(rawString, "frame", ImageStudioProject.FRAME_IDENTIFIERS);
                                }

                                context.updateLayers(currentModel.replaceBaseLayer(layer.withGraphicId(rawString)), timestampMilliseconds);
                                return layer.layerId;
                            } else {
                                if (layer == null) {
                                    throw new IllegalStateException("No design layer is selected");
                                }

                                rawString = layer.kind;
                                boolean isText = "text".equals(rawString);
                                addedLayer = "sticker".equals(rawString) || "shape".equals(rawString);
                                String nestedParameterID2;
                                if ("layer.contentIdentifier".equals(parameterID)) {
                                    BoundsMath.requireState("Selected layer has no graphic collection", addedLayer);
                                    value.requireType(1);
                                    nestedParameterID2 = value.text;
                                    BoundsMath.requireKnownIdentifier(nestedParameterID2, "graphic", "shape".equals(rawString) ? ImageStudioProject.SHAPE_IDENTIFIERS : ImageStudioProject.STICKER_IDENTIFIERS);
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
                                        BoundsMath.requireKnownIdentifier(nestedParameterID2, "font", ImageStudioProject.FONT_NAMES);
                                        updated = layer.withFontName(nestedParameterID2);
                                    } else if ("textStyle.fontSize".equals(parameterID)) {
                                        updated = layer.withSize(BoundsMath.readClampedNumber(parameterID, value, 8.0, 160.0));
                                    } else if ("textStyle.color".equals(parameterID)) {
                                        updated = layer.withColor(value.asColor());
                                    } else {
                                        Integer strokeColor;
                                        if ("textStyle.strokeEnabled".equals(parameterID)) {
                                            if (value.asToggle()) {
                                                strokeColor = layer.strokeColor;
                                                int color = strokeColor == null ? -16777216 : strokeColor;
                                                updated = layer.withBackground(color, Math.max(2.0, layer.strokeWidth));
                                            } else {
                                                updated = layer.withBackground((Integer) null, 0.0);
                                            }
                                        } else if ("textStyle.strokeWidth".equals(parameterID)) {
                                            BoundsMath.requireState("Text stroke is disabled", layer.strokeColor != null);
                                            updated = layer.withBackground(layer.strokeColor, BoundsMath.readClampedNumber(parameterID, value, 0.0, 12.0));
                                        } else if ("textStyle.strokeColor".equals(parameterID)) {
                                            updated = layer.withBackground(value.asColor(), Math.max(2.0, layer.strokeWidth));
                                        } else if ("textStyle.shadowEnabled".equals(parameterID)) {
                                            if (value.asToggle()) {
                                                strokeColor = layer.shadowColor;
                                                int color1 = strokeColor == null ? -1946157056 : strokeColor;
                                                updated = layer.withOutline(color1, Math.max(4.0, layer.textShadowRadius));
                                            } else {
                                                updated = layer.withOutline((Integer) null, 0.0);
                                            }
                                        } else if ("textStyle.shadowRadius".equals(parameterID)) {
                                            BoundsMath.requireState("Text shadow is disabled", layer.shadowColor != null);
                                            updated = layer.withOutline(layer.shadowColor, BoundsMath.readClampedNumber(parameterID, value, 0.0, 30.0));
                                        } else if ("textStyle.shadowColor".equals(parameterID)) {
                                            double shadowRadius = 4.0;
                                            if (layer.shadowColor != null) {
                                                shadowRadius = layer.textShadowRadius;
                                            }

                                            updated = layer.withOutline(value.asColor(), shadowRadius);
                                        } else if ("textStyle.lineSpacing".equals(parameterID)) {
                                            updated = layer.withIndent(BoundsMath.readClampedNumber(parameterID, value, 0.0, 32.0));
                                        } else if ("textStyle.alignment".equals(parameterID)) {
                                            value.requireType(1);
                                            nestedParameterID2 = value.text;
                                            BoundsMath.requireKnownIdentifier(nestedParameterID2, "alignment", new String[]{"left", "center", "right"});
                                            updated = layer.withAlignment(nestedParameterID2);
                                        } else {
                                            if (!BoundsMath.isTextParameter(parameterID) || !parameterID.startsWith("textStyle.")) {
                                                throw new IllegalArgumentException("Unsupported text compact parameter: " + parameterID);
                                            }

                                            String fieldID = parameterID.substring("textStyle.".length());
                                            updated = layer.withFontOverride(layer.textStyle.withChange(fieldID, value));
                                        }
                                    }
                                }

                                boolean rasterize = Arrays.asList("textStyle.text", "textStyle.fontSize", "textStyle.fontName", "textStyle.bold", "textStyle.letterSpacing", "textStyle.lineSpacing").contains(parameterID);
                                if (rasterize) {
                                    updated = measureLayer(context, updated, layer, identifierHelper);
                                }

                                context.updateLayers(currentModel.replaceLayer(updated), timestampMilliseconds);
                                return layer.layerId;
                            }
                        }
                    }
                } else if ("layer.arrange".equals(parameterID)) {
                    value.requireType(6);
                    ImageOps.requireSelectedLayer(selectedLayer);
                    rawString = value.text;
                    String selectedIdentifier = selectedLayer.layerId;
                    if ("delete".equals(rawString)) {
                        DesignLayers remainingLayers = designModel.promoteImageLayer(selectedIdentifier);
                        if (remainingLayers.equals(designModel)) {
                            throw new IllegalStateException("The source layer cannot be deleted");
                        } else {
                            context.updateLayers(remainingLayers, timestampMilliseconds);
                            List remainingAllLayers = context.readLayerState().allLayers();
                            return remainingAllLayers.isEmpty() ? null : ((Layer) ConstantLookups.getFromEnd(remainingAllLayers, 1)).layerId;
                        }
                    } else if ("duplicate".equals(rawString)) {
                        Layer copyLayer = selectedLayer.duplicate(designModel.maxDepth());
                        context.updateLayers(designModel.withLayer(copyLayer), timestampMilliseconds);
                        return copyLayer.layerId;
                    } else if ("swap".equals(rawString)) {
                        ArrayList<Layer> candidates = new ArrayList<>();

                        for (Layer layer : (List<Layer>) designModel.allLayers()) {
                            if (ImageOps.isImageLayer(layer) && layer.assetId != null && layer.layoutSlotId != null) {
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

                        if (selectedIndex >= 0 && candidates.size() >= 2) {
                            Layer next = candidates.get((selectedIndex + 1) % candidates.size());
                            Layer swapped = selectedLayer.withSource(next.kind, next.assetId);
                            Layer nextUpdated = next.withSource(selectedLayer.kind, selectedLayer.assetId);
                            context.updateLayers(designModel.replaceBaseLayer(swapped).replaceBaseLayer(nextUpdated), timestampMilliseconds);
                            return selectedIdentifier;
                        } else {
                            throw new IllegalStateException("The selected layer has no swappable slot");
                        }
                    } else if (!"moveTop".equals(rawString) && !"front".equals(rawString)) {
                        if (!"moveBottom".equals(rawString) && !"back".equals(rawString)) {
                            if ("toggleLock".equals(rawString)) {
                                boolean locked = !selectedLayer.isLocked;
                                context.updateLayers(designModel.replaceBaseLayer(selectedLayer.rebuild(selectedLayer.layerId, selectedLayer.kind,
                                        selectedLayer.contentIdentifier, selectedLayer.text, selectedLayer.fontName, selectedLayer.fontSize, selectedLayer.color,
                                        selectedLayer.strokeColor, selectedLayer.strokeWidth, selectedLayer.shadowColor, selectedLayer.textShadowRadius,
                                        selectedLayer.alignment, selectedLayer.lineSpacing, selectedLayer.x, selectedLayer.y, selectedLayer.width,
                                        selectedLayer.height, selectedLayer.rotationDegrees, selectedLayer.opacity, selectedLayer.zIndex, selectedLayer.assetId,
                                        selectedLayer.layoutSlotId, locked, selectedLayer.isHidden, selectedLayer.isHorizontallyFlipped, selectedLayer.isVerticallyFlipped,
                                        selectedLayer.contentMode, selectedLayer.cropFocalX, selectedLayer.cropFocalY, selectedLayer.cornerRadius,
                                        selectedLayer.borderWidth, selectedLayer.borderColor, selectedLayer.shadowRadius, selectedLayer.shadowOpacity)),
                                        timestampMilliseconds);
                                return selectedIdentifier;
                            } else if ("toggleVisibility".equals(rawString)) {
                                boolean hidden = !selectedLayer.isHidden;
                                context.updateLayers(designModel.replaceBaseLayer(selectedLayer.rebuildWithMask(selectedLayer.layerId, selectedLayer.kind,
                                        selectedLayer.contentIdentifier, selectedLayer.text, selectedLayer.fontName, selectedLayer.fontSize, selectedLayer.color,
                                        selectedLayer.strokeColor, selectedLayer.strokeWidth, selectedLayer.shadowColor, selectedLayer.textShadowRadius,
                                        selectedLayer.alignment, selectedLayer.lineSpacing, selectedLayer.x, selectedLayer.y, selectedLayer.width,
                                        selectedLayer.height, selectedLayer.rotationDegrees, selectedLayer.opacity, selectedLayer.zIndex, selectedLayer.assetId,
                                        selectedLayer.layoutSlotId, selectedLayer.isLocked, hidden, selectedLayer.isHorizontallyFlipped, selectedLayer.isVerticallyFlipped,
                                        selectedLayer.contentMode, selectedLayer.cropFocalX, selectedLayer.cropFocalY, selectedLayer.cornerRadius,
                                        selectedLayer.borderWidth, selectedLayer.borderColor, selectedLayer.shadowRadius, selectedLayer.shadowOpacity,
                                        selectedLayer.maskShape, selectedLayer.maskPoints)), timestampMilliseconds);
                                return selectedIdentifier;
                            } else {
                                throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown design arrange action: ", rawString));
                            }
                        } else {
                            // Moves the layer below the lowest order currently in use
                            int reverse = 0;
                            boolean valueForUpdate = false;

                            for (Layer layer : (List<Layer>) designModel.allLayers()) {
                                if (!valueForUpdate || layer.zIndex < reverse) {
                                    reverse = layer.zIndex;
                                }
                                valueForUpdate = true;
                            }

                            int reverse1 = valueForUpdate ? reverse - 1 : -1;
                            context.updateLayers(designModel.replaceBaseLayer(selectedLayer.withOrder(reverse1)), timestampMilliseconds);
                            return selectedIdentifier;
                        }
                    } else {
                        context.updateLayers(designModel.replaceBaseLayer(selectedLayer.withOrder(designModel.maxDepth())), timestampMilliseconds);
                        return selectedIdentifier;
                    }
                } else if ("layer.content".equals(parameterID)) {
                    value.requireType(6);
                    ImageOps.requireSelectedLayer(selectedLayer);
                    rawString = value.text;
                    if ("toggleCutout".equals(rawString) && ImageOps.isImageLayer(selectedLayer)) {
                        String newKind = "image".equals(selectedLayer.kind) ? "cutout" : "image";
                        updated = selectedLayer.rebuild(selectedLayer.layerId, newKind, selectedLayer.contentIdentifier, selectedLayer.text,
                                selectedLayer.fontName, selectedLayer.fontSize, selectedLayer.color, selectedLayer.strokeColor, selectedLayer.strokeWidth,
                                selectedLayer.shadowColor, selectedLayer.textShadowRadius, selectedLayer.alignment, selectedLayer.lineSpacing,
                                selectedLayer.x, selectedLayer.y, selectedLayer.width, selectedLayer.height, selectedLayer.rotationDegrees,
                                selectedLayer.opacity, selectedLayer.zIndex, selectedLayer.assetId, selectedLayer.layoutSlotId,
                                selectedLayer.isLocked, selectedLayer.isHidden, selectedLayer.isHorizontallyFlipped, selectedLayer.isVerticallyFlipped, selectedLayer.contentMode,
                                selectedLayer.cropFocalX, selectedLayer.cropFocalY, selectedLayer.cornerRadius, selectedLayer.borderWidth,
                                selectedLayer.borderColor, selectedLayer.shadowRadius, selectedLayer.shadowOpacity);
                    } else if ("contentFill".equals(rawString)) {
                        updated = selectedLayer.withContentMode("fill");
                    } else if ("contentFit".equals(rawString)) {
                        updated = selectedLayer.withContentMode("fit");
                    } else {
                        if ("flipHorizontal".equals(rawString)) {
                            updated = selectedLayer.withFlip(true, !selectedLayer.isHorizontallyFlipped);
                            context.updateLayers(designModel.replaceBaseLayer(updated), timestampMilliseconds);
                            return selectedLayer.layerId;
                        }

                        if (!"addPhotos".equals(rawString) && !"replaceSelected".equals(rawString)) {
                            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown design content action: ", rawString));
                        }

                        throw new IllegalStateException(ConstantLookups.concatStrings(rawString, " requires the system image picker"));
                    }
                    context.updateLayers(designModel.replaceBaseLayer(updated), timestampMilliseconds);
                    return selectedLayer.layerId;
                } else if ("layer.transformQuick".equals(parameterID)) {
                    value.requireType(6);
                    ImageOps.requireSelectedLayer(selectedLayer);
                    rawString = value.text;
                    String selectedIdentifier = selectedLayer.layerId;
                    if ("rotate90".equals(rawString)) {
                        double rotation = (selectedLayer.rotationDegrees + 90.0) % 360.0;
                        if (rotation > 180.0) {
                            rotation -= 360.0;
                        }

                        if (rotation < -180.0) {
                            rotation += 360.0;
                        }

                        updated = selectedLayer.withRotation(rotation);
                    } else if ("flipHorizontal".equals(rawString)) {
                        updated = selectedLayer.withFlip(true, !selectedLayer.isHorizontallyFlipped);
                    } else if ("flipVertical".equals(rawString)) {
                        updated = selectedLayer.withFlip(false, !selectedLayer.isVerticallyFlipped);
                    } else if ("alignHorizontal".equals(rawString)) {
                        double width = selectedLayer.width;
                        updated = selectedLayer.withBounds((1.0 - width) / 2.0, selectedLayer.y, width, selectedLayer.height);
                    } else if ("alignVertical".equals(rawString)) {
                        double height = selectedLayer.height;
                        updated = selectedLayer.withBounds(selectedLayer.x, (1.0 - height) / 2.0, selectedLayer.width, height);
                    } else if ("reset".equals(rawString)) {
                        updated = selectedLayer.rebuild(selectedLayer.layerId, selectedLayer.kind, selectedLayer.contentIdentifier, selectedLayer.text,
                                selectedLayer.fontName, selectedLayer.fontSize, selectedLayer.color, selectedLayer.strokeColor, selectedLayer.strokeWidth,
                                selectedLayer.shadowColor, selectedLayer.textShadowRadius, selectedLayer.alignment, selectedLayer.lineSpacing,
                                selectedLayer.x, selectedLayer.y, selectedLayer.width, selectedLayer.height, 0.0,
                                selectedLayer.opacity, selectedLayer.zIndex, selectedLayer.assetId, selectedLayer.layoutSlotId,
                                selectedLayer.isLocked, selectedLayer.isHidden, false, false, selectedLayer.contentMode, 0.5, 0.5, 0.0,
                                selectedLayer.borderWidth, selectedLayer.borderColor, selectedLayer.shadowRadius, selectedLayer.shadowOpacity);
                    } else if (!"distributeHorizontal".equals(rawString) && !"distributeVertical".equals(rawString)) {
                        throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown design transform action: ", rawString));
                    } else {
                        boolean horizontal = "distributeHorizontal".equals(rawString);
                        ArrayList<Layer> candidates = new ArrayList<>();

                        for (Layer layer : (List<Layer>) designModel.allLayers()) {
                            if (!layer.isHidden && !layer.isLocked) {
                                candidates.add(layer);
                            }
                        }

                        if (candidates.size() < 3) {
                            throw new IllegalStateException("At least three unlocked layers are required");
                        } else {
                            Collections.sort(candidates, new LayerOrderComparator(horizontal));
                            Layer first = candidates.get(0);
                            Layer last = (Layer) ConstantLookups.getFromEnd(candidates, 1);
                            double firstPosition = horizontal ? first.x : first.y;
                            double firstSize = horizontal ? first.width : first.height;
                            double lastPosition = horizontal ? last.x : last.y;
                            double lastSize = horizontal ? last.width : last.height;

                            // Centers of the outermost layers stay fixed; the rest are spaced evenly between them
                            double middle = firstSize * 0.5 + firstPosition;
                            double end = lastSize * 0.5 + lastPosition;
                            double gap = (end - middle) / (double) (candidates.size() - 1);

                            for (int index = 1; index < candidates.size() - 1; ++index) {
                                Layer item = candidates.get(index);
                                double target = middle + gap * (double) index;
                                Layer moved;
                                if (horizontal) {
                                    moved = item.withBounds(target - item.width * 0.5, item.y, item.width, item.height);
                                } else {
                                    moved = item.withBounds(item.x, target - item.height * 0.5, item.width, item.height);
                                }

                                designModel = designModel.replaceBaseLayer(moved);
                            }

                            context.updateLayers(designModel, timestampMilliseconds);
                            return selectedIdentifier;
                        }
                    }
                    context.updateLayers(designModel.replaceBaseLayer(updated), timestampMilliseconds);
                    return selectedIdentifier;
                } else if ("history.undo".equals(parameterID)) {
                    ImageOps.expectAction("undo", value);
                    context.saveIfDirty(timestampMilliseconds);
                    return selectedLayerID;
                } else if ("history.redo".equals(parameterID)) {
                    ImageOps.expectAction("redo", value);
                    context.saveIfChanged(timestampMilliseconds);
                    return selectedLayerID;
                } else {
                    ImageOps.requireSelectedLayer(selectedLayer);
                    if ("layer.opacity".equals(parameterID)) {
                        updated = selectedLayer.withOpacity(ImageOps.readBoundedNumber(parameterID, value, 0.0, 1.0));
                    } else if ("layer.rotationDegrees".equals(parameterID)) {
                        updated = selectedLayer.withRotation(ImageOps.readBoundedNumber(parameterID, value, -180.0, 180.0));
                    } else if ("layer.cropFocalPoint.x".equals(parameterID)) {
                        updated = selectedLayer.withMaskPosition(ImageOps.readBoundedNumber(parameterID, value, 0.0, 1.0), selectedLayer.cropFocalY);
                    } else if ("layer.cropFocalPoint.y".equals(parameterID)) {
                        double focalY = ImageOps.readBoundedNumber(parameterID, value, 0.0, 1.0);
                        updated = selectedLayer.withMaskPosition(selectedLayer.cropFocalX, focalY);
                    } else if ("layer.cornerRadius".equals(parameterID)) {
                        updated = selectedLayer.withCornerRadius(ImageOps.readBoundedNumber(parameterID, value, 0.0, 0.5));
                    } else if ("layer.borderWidth".equals(parameterID)) {
                        double borderWidth = ImageOps.readBoundedNumber(parameterID, value, 0.0, 0.04);
                        updated = selectedLayer.withMaskInset(selectedLayer.borderColor, borderWidth);
                    } else if ("layer.borderColor".equals(parameterID)) {
                        double borderWidth = selectedLayer.borderWidth;
                        updated = selectedLayer.withMaskInset(value.asColor(), borderWidth);
                    } else if ("layer.shadowOpacity".equals(parameterID)) {
                        double opacity = ImageOps.readBoundedNumber(parameterID, value, 0.0, 1.0);
                        double shadowBlur = selectedLayer.shadowRadius;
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


    public static I1.t_2 findItemById(I1.t_2 root, String id) {
        if (root == null) return null;
        ArrayList<I1.q_2> items = root.getArray("items").values;
        for (I1.q_2 raw : items) {
            I1.t_2 item = raw.asObject();
            if (id.equals(item.get("id").asString())) return item;
        }
        return null;
    }


    public static ExportResult encodeComposite(Context context, File dest,
                                               Bitmap source, ExportOptions options, AtomicBoolean cancelled) throws IOException {
        if (context == null || source == null) {
            throw new NullPointerException("context/bitmap/settings");
        }
        if (source.isRecycled() || source.getWidth() <= 0 || source.getHeight() <= 0) throw new IOException("Composite output bitmap is unavailable");
        throwIfExportCancelled(cancelled);
        OutputLimits limits = buildCacheConfig(context);
        int[] fitted = limits.fitDimensions(options.width, options.height);
        if (fitted[0] != options.width || fitted[1] != options.height) {
            int[] fallback = buildCacheConfig(context).fitDimensions(options.width, options.height);
            throw new IOException("OUTPUT_TOO_LARGE:" + fallback[0] + "x" + fallback[1]);
        }
        EncoderSupport settings = detectEncoderSupport();
        boolean transparent = hasTransparentPixels(source, cancelled);
        requireEncoder(options, settings, transparent);
        boolean matchingSpace = "sRGB".equals(options.colorSpace);
        if (source.getWidth() == options.width && source.getHeight() == options.height && matchingSpace) {
            return encodeImage(context, dest, source, options, transparent, cancelled);
        }
        Bitmap destination = null;
        try {
            try {
                destination = createCanvasBitmap(options.width, options.height, options.colorSpace,
                        supportsTransparency(options.format, transparent));
                Canvas canvas = new Canvas(destination);
                MergeRange scale = ExportPresets.aspectFill(source.getWidth(), source.getHeight(), options.width, options.height);
                canvas.translate((float) scale.upper, (float) scale.ratio);
                canvas.scale((float) scale.lower, (float) scale.lower);
                canvas.drawBitmap(source, 0f, 0f, null);
                throwIfExportCancelled(cancelled);
                return encodeImage(context, dest, destination, options, transparent, cancelled);
            } catch (OutOfMemoryError tooLarge) {
                throw new IOException("Not enough memory to encode composite output", tooLarge);
            }
        } finally {
            if (destination != null && !destination.isRecycled()) destination.recycle();
        }
    }


    public static void drawChevron(Canvas canvas, Paint paint,
                                   float left, float top, float right, float bottom, boolean doubled) {
        float width = right - left;
        float y = bottom - (doubled ? 0.24f * width : 0.08f * width);
        canvas.drawLine(left + 0.12f * width, y, left + 0.5f * width, top + 0.1f * width, paint);
        canvas.drawLine(left + 0.5f * width, top + 0.1f * width, right - 0.12f * width, y, paint);
        canvas.drawLine(left + 0.28f * width, top + 0.55f * width, right - 0.28f * width, top + 0.55f * width, paint);
        if (doubled) {
            float dy = bottom - 0.04f * width;
            canvas.drawLine(left + 0.08f * width, dy, right - 0.08f * width, dy, paint);
        }
    }


    public static PrivacyMask fitToRect(PrivacyMask shape, double wFrac, double hFrac, double angle,
                                        double cxPx, double cyPx, double areaW, double areaH) {
        validateCanvasState(shape, areaW, areaH);
        double baseW = wFrac * areaW;
        double baseH = hFrac * areaH;
        if (isBlurRectangleEffect(shape)) {
            return shape.withCrop((cxPx - baseW * 0.5) / areaW,
                    (cyPx - baseH * 0.5) / areaH, wFrac, hFrac, angle);
        }
        double[] bounds = rotatedHalfExtents(baseW, baseH, angle);
        double fit = Math.min(
                1.0,
                Math.min(
                        areaW / Math.max(1e-6, bounds[0] * 2.0),
                        areaH / Math.max(1e-6, bounds[1] * 2.0)
                )
        );

        double drawW = baseW * fit;
        double drawH = baseH * fit;
        bounds = rotatedHalfExtents(drawW, drawH, angle);
        double centerX = clamp(cxPx, bounds[0], areaW - bounds[0]);
        double centerY = clamp(cyPx, bounds[1], areaH - bounds[1]);
        double left = (centerX - drawW * 0.5) / areaW;
        double top = (centerY - drawH * 0.5) / areaH;
        return shape.withCrop(left, top, wFrac * fit, hFrac * fit, angle);
    }


    // Fits a line, drops points farther than 2.5x the median distance, refits and scores its confidence.
    public static MergeRange computeRobustScale(int nativeSpan,
                                                ArrayList<ScoredCandidate> candidates, boolean vertical) {
        if (candidates.size() < 12) return null;
        MergeRange fit = fitWeightedLine(candidates, vertical);
        if (fit == null) return null;

        ArrayList<Double> distances = new ArrayList<>(candidates.size());
        for (ScoredCandidate c : candidates) distances.add(fit.distance(c, vertical));
        Collections.sort(distances);
        double cutoff = Math.max(2.5, distances.get(distances.size() / 2) * 2.5);

        ArrayList<ScoredCandidate> inliers = new ArrayList<>();
        for (ScoredCandidate c : candidates) {
            if (fit.distance(c, vertical) <= cutoff) inliers.add(c);
        }
        if (inliers.size() < Math.max(10, candidates.size() * 3 / 5)) return null;

        fit = fitWeightedLine(inliers, vertical);
        if (fit == null) return null;
        ScoredCandidate low = Collections.min(
                inliers, Comparator.comparingDouble(new ValueSelector(vertical, 0)));
        ScoredCandidate high = Collections.max(
                inliers, Comparator.comparingDouble(new ValueSelector(vertical, 1)));

        double span = (vertical ? high.x - low.x : high.y - low.y) / Math.max(1, nativeSpan);
        double avgScore = 0;
        for (ScoredCandidate c : inliers) avgScore += c.score;
        avgScore /= inliers.size();
        double inlierRatio = inliers.size() / (double) candidates.size();
        double scoreFactor = Math.min(1.0, avgScore / 95.0);
        fit.ratio = Math.min(1.0, span / 0.72) * scoreFactor * inlierRatio;
        return fit;
    }


    public static Bitmap applyEnhancement(Bitmap source, ArrayList<EnhancementStep> steps, AtomicBoolean cancelled) {
        try {
            GpuEnhancer enhancer = new GpuEnhancer(source.getWidth(), source.getHeight(), steps.size());
            Bitmap output = null;
            try {
                int activeTexture = GpuEnhancer.uploadSourceTexture(source);
                enhancer.scratchTexture = activeTexture;
                FloatBuffer vertices = ByteBuffer.allocateDirect(quadVertices.length * 4)
                        .order(ByteOrder.nativeOrder()).asFloatBuffer();
                vertices.put(quadVertices).position(0);
                GLES20.glUseProgram(enhancer.program);
                int positionLocation = enhancer.findLocation("aPosition");
                int textureCoordinateLocation = enhancer.findLocation("aTextureCoordinate");
                GLES20.glEnableVertexAttribArray(positionLocation);
                GLES20.glEnableVertexAttribArray(textureCoordinateLocation);
                vertices.position(0);
                GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
                vertices.position(2);
                GLES20.glVertexAttribPointer(textureCoordinateLocation, 2, GLES20.GL_FLOAT, false, 16, vertices);
                GLES20.glUniform1i(enhancer.findLocation("uTexture"), 0);
                GLES20.glUniform2f(enhancer.findLocation("uTexel"),
                        1f / enhancer.width, 1f / enhancer.height);
                GLES20.glViewport(0, 0, enhancer.width, enhancer.height);
                int lastPass = 0;
                for (int step = 0; step < steps.size(); step++) {
                    throwIfExportCancelled(cancelled);
                    lastPass = step % enhancer.passCount;
                    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, enhancer.passFramebuffers[lastPass]);
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, activeTexture);
                    EnhancementStep work = steps.get(step);
                    float[] shaderParameters = EnhancementActions.shaderParams(work.strength, work.kind);
                    GLES20.glUniform1i(enhancer.findLocation("uKind"), EnhancementActions.actionIndex(work.kind));
                    GLES20.glUniform4fv(enhancer.findLocation("uParameters"), 1, shaderParameters, 0);
                    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                    GpuEnhancer.checkGlError("enhancement draw");
                    activeTexture = enhancer.passTextures[lastPass];
                }
                throwIfExportCancelled(cancelled);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, enhancer.passFramebuffers[lastPass]);
                ByteBuffer pixels = ByteBuffer.allocateDirect(Math.toIntExact(Math.multiplyExact(
                        (long) enhancer.width * enhancer.height, 4L))).order(ByteOrder.nativeOrder());
                GLES20.glReadPixels(0, 0, enhancer.width, enhancer.height,
                        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
                GpuEnhancer.checkGlError("enhancement readback");
                throwIfExportCancelled(cancelled);
                pixels.position(0);
                output = Bitmap.createBitmap(enhancer.width, enhancer.height, Bitmap.Config.ARGB_8888);
                output.copyPixelsFromBuffer(pixels);
                output.setHasAlpha(source.hasAlpha());
                return output;
            } catch (ArithmeticException | OutOfMemoryError tooLarge) {
                if (output != null && !output.isRecycled()) output.recycle();
                throw new IOException("Not enough memory to read the enhancement output", tooLarge);
            } catch (Throwable failure) {
                if (output != null && !output.isRecycled()) output.recycle();
                throw failure;
            } finally {
                enhancer.close();
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }


    public static I1.t_2 applyOutputPreset(I1.t_2 session,
                                                               boolean sizeOnly) {
        I1.t_2 copy = session.copy();
        syncActivePhoto(copy);
        I1.t_2 output = getOutputPhotosState(copy);
        if (output == null) return copy;

        String activeId = output.get("activeID").asString();
        I1.t_2 active = findItemById(output, activeId).getObject("workspace").getObject("OUTPUT").getObject("state");
        ArrayList<I1.q_2> items = output.getArray("items").values;
        for (I1.q_2 raw : items) {
            I1.t_2 item = raw.asObject();
            if (ExportUtils.CoordMapper.matchesField(item, "id", activeId)) continue;
            I1.t_2 workspace = item.getObject("workspace");
            I1.t_2 itemState = workspace.getObject("OUTPUT").getObject("state");
            if (sizeOnly) {
                int width = active.get("width").asInt();
                int height = active.get("height").asInt();
                String preset = active.get("preset").asString();
                if ("original".equals(preset)) {
                    I1.t_2 source = item.getObject("source");
                    int[] bounded = clampSize(source.get("pixelWidth").asInt(),
                            source.get("pixelHeight").asInt(), true);
                    if (bounded == null) {
                        throw new IllegalArgumentException(item
                                .getObject("source")
                                .get("originalFileName").asString() + "：比例超出范围，请解锁后修改");
                    }
                    width = bounded[0];
                    height = bounded[1];
                }
                if (!isValidSize(width, height)) {
                    throw new IllegalArgumentException("尺寸必须在100～4800px范围内");
                }
                itemState.put("width", width);
                itemState.put("height", height);
                itemState.putString("preset", preset);
            } else {
                if (ExportUtils.CoordMapper.matchesField(active, "format", "jpeg")
                        && isTransparentBackground(workspace)) {
                    throw new IllegalArgumentException("JPG 不支持透明背景，请使用 PNG 或先设置背景颜色");
                }
                String[] keys = {"format", "quality", "colorSpace", "preserveMetadata"};
                for (String key : keys) itemState.putValue(active.get(key).copy(), key);
            }
        }
        return copy;
    }


    public static int[] clampSize(int width, int height, boolean keepRatio) {
        if (width <= 0 || height <= 0) return null;
        if (!keepRatio) {
            return new int[] {Math.max(100, Math.min(4800, width)),
                    Math.max(100, Math.min(4800, height))};
        }
        double ratio = width / (double) height;
        if (sizeBounds(ratio, true, true) == null) return null;
        double scale = Math.max(100.0 / Math.min(width, height),
                Math.min(1.0, 4800.0 / Math.max(width, height)));
        int[] widthBounds = sizeBounds(ratio, true, true);
        int[] heightBounds = sizeBounds(ratio, false, true);
        int longWidth = Math.max(widthBounds[0],
                Math.min(widthBounds[1], (int) Math.round(width * scale)));
        int longHeight = Math.max(heightBounds[0],
                Math.min(heightBounds[1], (int) Math.round(height * scale)));
        return isValidSize(longWidth, longHeight)
                ? new int[] {longWidth, longHeight}
                : null;
    }


    public static Bitmap renderComposite(Bitmap source,
                                         PersonMask mask, Bitmap foreground,
                                         BackgroundConfig background, AtomicBoolean cancelled)
            throws IOException {
        return renderPersonCutout(source, mask, foreground, background, false, cancelled);
    }


    public static DisplayCutoutPatch stepHistory(CaptureProfile owner,
                                                 String stateJson, boolean redo)
            throws IOException {
        WorkspaceSession parsed;
        WorkspaceSession sessionState;
        try {
            parsed = WorkspaceSession.parse(stateJson);
            sessionState = WorkspaceSession.parse(stateJson);
        } catch (RuntimeException invalid) {
            throw new IOException("Image Studio history session was rejected", invalid);
        }
        ArrayList<ItemRecord> history = sessionState.history;
        ModelAssets snapshot = null;
        if (redo) {
            if (sessionState.canRedo()) {
                ItemRecord entry = history.get(sessionState.historyCursor + 1);
                sessionState.historyCursor++;
                sessionState.currentQuickAction = entry.name;
                sessionState.touch();
                snapshot = new ModelAssets(entry.id, 2, entry.name, entry.subtitle);
            }
        } else if (sessionState.canUndo()) {
            ItemRecord entry = history.get(sessionState.historyCursor);
            sessionState.historyCursor--;
            sessionState.currentQuickAction = entry.name;
            sessionState.touch();
            snapshot = new ModelAssets(entry.id, 2, entry.name, entry.title);
        }
        if (snapshot == null) return new DisplayCutoutPatch(parsed, false);

        ImageStudioWorkspace workspace = (ImageStudioWorkspace) owner.secondaryValue;
        String previous = workspace.loadProject(snapshot.backend, snapshot.quickAction);
        if (parsed.pendingHistoryApply != null || parsed.pendingEdit != null) {
            throw new IllegalStateException("Image Studio workspace transaction is already pending");
        }
        WorkspaceSession.validateBackend(snapshot.backend);
        WorkspaceSession.validateQuickAction(snapshot.quickAction);
        String requested = WorkspaceSession.canonicalSnapshot(previous);
        parsed.pendingHistoryApply = new ModelAssets(
                snapshot.backend, 2, snapshot.quickAction, requested);
        parsed.touch();
        boolean restoreOldBackend = false;
        boolean restoreOldSession = false;
        Exception failure;
        try {
            owner.attachPanel(parsed);
            restoreOldSession = true;
            owner.saveValue(snapshot.backend, snapshot.quickAction, snapshot.before);
            restoreOldBackend = true;
            owner.attachPanel(sessionState);
            return new DisplayCutoutPatch(sessionState, true);
        } catch (Exception applyFailure) {
            if (!(applyFailure instanceof IOException) && !(applyFailure instanceof RuntimeException)) {
                throw sneakyThrow(applyFailure);
            }
            failure = applyFailure;
        }
        // Undo only the steps that were applied before the failure.
        if (restoreOldBackend) {
            try {
                owner.saveValue(snapshot.backend, snapshot.quickAction, previous);
            } catch (Exception rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
        }
        if (restoreOldSession) {
            try {
                parsed.pendingHistoryApply = null;
                parsed.touch();
                owner.attachPanel(parsed);
            } catch (Exception rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
            }
        }
        if (failure instanceof IOException) {
            throw (IOException) failure;
        }
        throw new IOException("Image Studio history apply was rejected", failure);
    }


    public static ExportResult exportEnhancement(
            Context context,
            File source,
            String expectedSourceHash,
            EnhancementChain chain,
            boolean removeMetadata,
            AtomicBoolean cancelled
    ) throws IOException {
        if (source == null) {
            throw new NullPointerException("context/source");
        }
        EditorSource editorSource = EditorSource.createPhoto(context, source.getAbsolutePath(), null, null);
        if (!editorSource.hash.equals(expectedSourceHash)) {
            throw new IOException("Enhancement project source hash no longer matches");
        }

        Bitmap source0 = null;
        Bitmap oriented = null;
        Bitmap processed = null;
        try {
            throwIfExportCancelled(cancelled);
            source0 = editorSource.decodeFullSize(context);
            oriented = orientBitmap(editorSource.rotation, source0);
            if (oriented != source0) {
                source0.recycle();
                source0 = null;
            }
            processed = applyLayerEffects(oriented, chain, cancelled);
            throwIfExportCancelled(cancelled);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            if (!processed.compress(Bitmap.CompressFormat.JPEG, 92, output)) {
                throw new IOException("JPEG encoder rejected the enhancement output");
            }
            byte[] result = output.toByteArray();
            boolean removed = false;
            if (removeMetadata) {
                result = embedMetadata(context, source, result, "jpeg", processed.getWidth(), processed.getHeight());
                removed = hasExifMetadata(source);
            }

            Bitmap verification = BitmapFactory.decodeByteArray(result, 0, result.length);
            if (verification == null || verification.getWidth() != processed.getWidth()
                    || verification.getHeight() != processed.getHeight()) {
                if (verification != null) {
                    verification.recycle();
                }
                throw new IOException("Enhancement output verification failed");
            }
            verification.recycle();

            EnhancementStep perspective = chain.findStep("perspective");
            boolean perspectiveUsesAndroidFallback = perspective != null
                    && perspective.enabled
                    && perspective.perspectiveQuad() != null;
            String processor = perspectiveUsesAndroidFallback
                    ? "android-gles2/mm-image-studio-enhancement-v2+android-matrix-setPolyToPoly-4point-v1"
                    : "android-gles2/mm-image-studio-enhancement-v2";
            return new ExportResult(result, "jpeg", "image/jpeg", "jpg",
                    processed.getWidth(), processed.getHeight(), false, removed,
                    "sRGB", processor);
        } catch (OutOfMemoryError error) {
            throw new IOException("Not enough memory to export the enhancement", error);
        } finally {
            if (processed != null && !processed.isRecycled()) {
                processed.recycle();
            }
            if (oriented != null && !oriented.isRecycled()) {
                oriented.recycle();
            }
            if (source0 != null && !source0.isRecycled()) {
                source0.recycle();
            }
        }
    }


    public static ExportResult exportCutout(
            Context context,
            File source,
            String expectedSourceHash,
            File background,
            String expectedBackgroundHash,
            BackgroundConfig config,
            AtomicBoolean cancelled
    ) throws IOException {
        if (source == null) {
            throw new NullPointerException("context/source");
        }
        EditorSource photo = EditorSource.createPhoto(context, source.getAbsolutePath(), null, null);
        if (!expectedSourceHash.equals(photo.hash)) {
            throw new IOException("Cutout project source hash no longer matches");
        }

        Bitmap source0 = null;
        Bitmap oriented = null;
        Bitmap backgroundSource = null;
        Bitmap backgroundBitmap = null;
        Bitmap rendered = null;
        try {
            VisionEngine engine = new VisionEngine(context, 0);
            ExportResult exportResult;
            try {
                throwIfExportCancelled(cancelled);
                source0 = photo.decodeFullSize(context);
                oriented = PrivacyRenderer.orientBitmap(photo.rotation, source0);
                if (oriented != source0) {
                    source0.recycle();
                    source0 = null;
                }

                PersonMask mask = engine.segmentPerson(oriented);
                if (!mask.hasSubject) {
                    throw new IOException("PERSON_NOT_DETECTED");
                }
                if (background != null) {
                    EditorSource backgroundPhoto = EditorSource.createPhoto(
                            context, background.getAbsolutePath(), null, config.backgroundAssetId);
                    if (expectedBackgroundHash == null
                            || !expectedBackgroundHash.equals(backgroundPhoto.hash)) {
                        throw new IOException("Cutout background hash no longer matches");
                    }
                    backgroundSource = backgroundPhoto.decodeFullSize(context);
                    backgroundBitmap = PrivacyRenderer.orientBitmap(
                            backgroundPhoto.rotation, backgroundSource);
                    if (backgroundBitmap != backgroundSource) {
                        backgroundSource.recycle();
                        backgroundSource = null;
                    }
                }
                rendered = renderPersonCutout(oriented, mask, backgroundBitmap, config, false, cancelled);
                throwIfExportCancelled(cancelled);

                boolean transparent = "transparent".equals(config.backgroundKind);
                Bitmap.CompressFormat compressFormat = transparent || "png".equals(config.outputFormat)
                        ? Bitmap.CompressFormat.PNG
                        : Bitmap.CompressFormat.JPEG;
                String outputFormat = compressFormat == Bitmap.CompressFormat.PNG ? "png" : "jpeg";
                String mime = compressFormat == Bitmap.CompressFormat.PNG ? "image/png" : "image/jpeg";
                String extension = compressFormat == Bitmap.CompressFormat.PNG ? "png" : "jpg";
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                if (!rendered.compress(compressFormat,
                        compressFormat == Bitmap.CompressFormat.PNG ? 100 : 92, output)) {
                    throw new IOException("Cutout encoder rejected the output");
                }
                byte[] bytes = output.toByteArray();
                Bitmap verification = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                if (verification == null
                        || verification.getWidth() != oriented.getWidth()
                        || verification.getHeight() != oriented.getHeight()) {
                    if (verification != null) {
                        verification.recycle();
                    }
                    throw new IOException("Cutout output geometry verification failed");
                }
                if (verification.isRecycled()) {
                    throw new IllegalArgumentException("bitmap is invalid");
                }
                int minAlpha = 255;
                int maxAlpha = 0;
                long transparentPixels = 0;
                int[] pixels = new int[verification.getWidth()];
                for (int y = 0; y < verification.getHeight(); y++) {
                    verification.getPixels(pixels, 0, verification.getWidth(),
                            0, y, verification.getWidth(), 1);
                    for (int pixel : pixels) {
                        int alpha = pixel >>> 24;
                        minAlpha = Math.min(minAlpha, alpha);
                        maxAlpha = Math.max(maxAlpha, alpha);
                        if (alpha == 0) {
                            transparentPixels++;
                        }
                    }
                }
                verification.recycle();
                if (transparent && (transparentPixels == 0 || maxAlpha < 128)) {
                    throw new IOException("Transparent PNG did not retain person alpha");
                }
                if (!transparent && minAlpha < 255) {
                    throw new IOException("Opaque cutout background retained unexpected alpha");
                }
                exportResult = new ExportResult(bytes, outputFormat, mime, extension,
                        oriented.getWidth(), oriented.getHeight(), transparent, false, "sRGB",
                        "android-canvas/mnn-person-probability-alpha8-v1/" + config.backgroundKind);
            } catch (Throwable primary) {
                try {
                    engine.close();
                } catch (Throwable secondary) {
                    primary.addSuppressed(secondary);
                }
                throw primary;
            }
            engine.close();
            return exportResult;
        } catch (OutOfMemoryError error) {
            throw new IOException("Not enough memory to export full-resolution cutout", error);
        } finally {
            if (rendered != null && !rendered.isRecycled()) {
                rendered.recycle();
            }
            if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                backgroundBitmap.recycle();
            }
            if (backgroundSource != null && !backgroundSource.isRecycled()) {
                backgroundSource.recycle();
            }
            if (oriented != null && !oriented.isRecycled()) {
                oriented.recycle();
            }
            if (source0 != null && !source0.isRecycled()) {
                source0.recycle();
            }
        }
    }


    /**
     * One output of a batch: the source decoded at full size, turned upright by its EXIF
     * orientation, then scaled to the settings' size and encoded with them.
     */
    public static ExportResult renderBatchOutput(Context context, File source, ExportOptions settings,
            AtomicBoolean cancelled) throws IOException {
        throwIfExportCancelled(cancelled);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded;
        try {
            decoded = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            throw new IOException("Not enough memory to decode the output source", e);
        }
        if (decoded == null) throw new IOException("Output source could not be decoded");
        int orientation = new ExifInterface(source.getAbsolutePath())
                .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        Bitmap upright = decoded;
        try {
            if (rotation != 0) upright = orientBitmap(rotation, decoded);
            throwIfExportCancelled(cancelled);
            return encodeComposite(context, source, upright, settings, cancelled);
        } finally {
            if (upright != decoded) upright.recycle();
            decoded.recycle();
        }
    }


    public static ProjectStore getOutputBatch(File root) {
        return new ProjectStore(new File(root, "Projects/OutputBatch"), 7);
    }


    public static Bitmap exportCutoutAlpha(
            Bitmap source,
            PersonMask mask,
            Bitmap background,
            BackgroundConfig config,
            AtomicBoolean cancelled
    ) throws IOException {
        return renderPersonCutout(source, mask, background, config, true, cancelled);
    }


    public static Bitmap exportSubjectLayer(
            Bitmap source,
            PersonMask mask,
            AtomicBoolean cancelled
    ) throws IOException {
        requireCutoutSource(source);
        if (mask == null) {
            throw new NullPointerException("mask");
        }
        if (mask.maxValue == 0) {
            throw new IOException("FOREGROUND_NOT_DETECTED");
        }
        throwIfExportCancelled(cancelled);
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            result.setHasAlpha(true);
            result.eraseColor(0);
            applyMask(source, result, mask, true, cancelled);
            throwIfExportCancelled(cancelled);
            return result;
        } catch (OutOfMemoryError error) {
            if (result != null && !result.isRecycled()) {
                result.recycle();
            }
            throw new IOException("Not enough memory to render the subject layer", error);
        } catch (IOException | RuntimeException error) {
            if (result != null && !result.isRecycled()) {
                result.recycle();
            }
            throw error;
        }
    }


    public static Bitmap featherAlpha(Bitmap source, double radius) {
        if (radius <= 0) {
            return source;
        }
        int limit = 1024;
        float scale = Math.min(1.0f, limit / (float) Math.max(source.getWidth(), source.getHeight()));
        int width = CoordinateMapper.scaledSize(source.getWidth(), scale, 1);
        int height = CoordinateMapper.scaledSize(source.getHeight(), scale, 1);
        Bitmap working = Bitmap.createScaledBitmap(source, width, height, true);
        int[] pixels = new int[width * height];
        int[] scratch = new int[pixels.length];
        working.getPixels(pixels, 0, width, 0, 0, width, height);
        // Premultiply RGB by alpha before blurring.
        for (int index = 0; index < pixels.length; index++) {
            int pixel = pixels[index];
            int alpha = pixel >>> 24;
            pixels[index] = (alpha << 24)
                    | (((pixel >> 16) & 0xff) * alpha / 255) << 16
                    | (((pixel >> 8) & 0xff) * alpha / 255) << 8
                    | ((pixel & 0xff) * alpha / 255);
        }
        int boxRadius = Math.max(1, (int) Math.round(scale * radius));
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, scratch, width, height, boxRadius, true);
            boxBlur(scratch, pixels, width, height, boxRadius, false);
        }
        for (int index = 0; index < pixels.length; index++) {
            int pixel = pixels[index];
            int alpha = pixel >>> 24;
            if (alpha == 0) {
                pixels[index] = 0;
                continue;
            }
            pixels[index] = (alpha << 24)
                    | (Math.min(255, ((pixel >> 16) & 0xff) * 255 / alpha)) << 16
                    | (Math.min(255, ((pixel >> 8) & 0xff) * 255 / alpha)) << 8
                    | Math.min(255, (pixel & 0xff) * 255 / alpha);
        }
        Bitmap premultiplied = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        premultiplied.setPixels(pixels, 0, width, 0, 0, width, height);

        Bitmap result = Bitmap.createScaledBitmap(
                premultiplied, source.getWidth(), source.getHeight(), true);
        if (premultiplied != result) {
            premultiplied.recycle();
        }
        if (working != source) {
            working.recycle();
        }
        return result;
    }


    /** Half width and half height of the axis-aligned box around a rectangle rotated by the given degrees. */
    public static double[] rotatedHalfExtents(double width, double height, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        return new double[]{(height * sin + width * cos) * 0.5, (height * cos + width * sin) * 0.5};
    }


    public static void drawFramedImageIcon(Canvas canvas, Paint paint,
            float left, float top, float right, float bottom) {
        float size = right - left;
        RectF frame = new RectF(left + size * 0.05f, top + size * 0.08f,
                right - size * 0.05f, bottom - size * 0.08f);
        canvas.drawRoundRect(frame, size * 0.08f, size * 0.08f, paint);
        RectF photo = new RectF(left + size * 0.22f, top + size * 0.22f,
                right - size * 0.22f, bottom - size * 0.22f);
        canvas.drawRect(photo, paint);
        canvas.drawLine(photo.left, photo.bottom, photo.centerX(), photo.centerY(), paint);
        canvas.drawLine(photo.centerX(), photo.centerY(), photo.right, photo.bottom, paint);
    }


    public static void drawDropShape(Canvas canvas, Paint paint,
            float left, float top, float right, float bottom) {
        float center = (left + right) * 0.5f;
        float width = right - left;
        Path path = new Path();
        path.moveTo(center, top);
        path.cubicTo(right - width * 0.02f, top + width * 0.42f,
                right - width * 0.08f, bottom, center, bottom);
        path.cubicTo(left + width * 0.08f, bottom,
                left + width * 0.02f, top + width * 0.42f, center, top);
        path.close();
        canvas.drawPath(path, paint);
        int save = canvas.save();
        canvas.clipPath(path);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(left, (top + bottom) * 0.5f, right, bottom, paint);
        paint.setStyle(Paint.Style.STROKE);
        canvas.restoreToCount(save);
    }


    public static void drawGridIcon(Canvas canvas, Paint paint,
            float left, float top, float right, boolean fill) {
        float size = right - left;
        float gap = size * 0.08f;
        float cell = (size - gap * 2f) / 3f;
        if (fill) {
            paint.setStyle(Paint.Style.FILL);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float x = left + column * (cell + gap);
                float y = top + row * (cell + gap);
                canvas.drawRoundRect(new RectF(x, y, x + cell, y + cell),
                        cell * 0.12f, cell * 0.12f, paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
    }


    public static RotatedRect transformRect(
            PrivacyMask mask,
            double offsetX,
            double offsetY,
            double imageWidth,
            double imageHeight) {
        validateCanvasState(mask, imageWidth, imageHeight);
        return new RotatedRect(
                (mask.width * 0.5 + mask.x) * imageWidth + offsetX,
                (0.5 * mask.height + mask.y) * imageHeight + offsetY,
                mask.width * imageWidth,
                mask.height * imageHeight,
                mask.rotation,
                0
        );
    }


    public static Point2D handlePoint(RotatedRect rect, int mode) {
        int interaction = MessageBuilder.ordinal(mode);
        double localX;
        double localY;
        double halfWidth = rect.width * 0.5;
        double halfHeight = rect.height * 0.5;
        if (interaction == 2) {
            localX = -halfWidth;
            localY = -halfHeight;
        } else if (interaction == 3 || interaction == 4) {
            localX = halfWidth;
            localY = -halfHeight;
        } else if (interaction == 5) {
            localX = -halfWidth;
            localY = halfHeight;
        } else if (interaction == 6) {
            localX = halfWidth;
            localY = 0.0;
        } else if (interaction == 11) {
            localX = halfWidth;
            localY = halfHeight;
        } else {
            String modeName;
            switch (mode) {
                case 1:
                    modeName = "NONE";
                    break;
                case 2:
                    modeName = "MOVE";
                    break;
                case 3:
                    modeName = "DELETE";
                    break;
                case 4:
                    modeName = "EDIT";
                    break;
                case 5:
                    modeName = "MOVE_UP";
                    break;
                case 6:
                    modeName = "DUPLICATE";
                    break;
                case 7:
                    modeName = "WIDTH_RESIZE";
                    break;
                case 8:
                    modeName = "STRETCH_TOP";
                    break;
                case 9:
                    modeName = "STRETCH_BOTTOM";
                    break;
                case 10:
                    modeName = "STRETCH_LEFT";
                    break;
                case 11:
                    modeName = "STRETCH_RIGHT";
                    break;
                case 12:
                    modeName = "ROTATE_SCALE";
                    break;
                default:
                    modeName = "null";
                    break;
            }
            throw new IllegalArgumentException("Mode has no handle: ".concat(modeName));
        }
        return toWorldPoint(rect, localX, localY);
    }

    /*
     * Shared editor helpers: recipe assembly, input validation, export cancellation,
     * encoder capability checks, pixel utilities and small icon drawing.
     */

    public static String[][] LOOKUP_TABLES;


    public static String buildCutoutRecipe(String cutoutJson, String designJson, String quickAction) {
        I1.t_2 recipe = w0.a_2.q(cutoutJson).asObject();
        recipe.remove("CUTOUT");
        I1.t_2 design = w0.a_2.q(designJson).asObject();
        recipe.put(buildQuickAction(design, quickAction), "DESIGN");
        if ("transparent".equals(design.getObject("recipe").getObject("background").get("kind").asString())) {
            if (!recipe.members.containsKey("OUTPUT")) {
                I1.t_2 canvas = design.getObject("recipe").getObject("canvas");
                recipe.put(buildQuickAction(w0.a_2.q(PhotoCorrections.buildExportRecipe(
                        ExportPresets.defaultExport(canvas.get("pixelWidth").asInt(), canvas.get("pixelHeight").asInt()),
                        "formatConversion", canvas.get("pixelWidth").asInt(), canvas.get("pixelHeight").asInt())).asObject(),
                        "formatConversion"),
                        "OUTPUT");
            }
            // A transparent background can only be kept by a format with alpha.
            recipe.getObject("OUTPUT").getObject("state").putString("format", "png");
        }
        validateRecipe(recipe);
        return recipe.toString();
    }


    /** One box-blur pass over ARGB pixels, along rows when {@code horizontal} is set, else along columns. */
    public static void boxBlur(int[] source, int[] target, int width, int height, int radius, boolean horizontal) {
        int length;
        if (horizontal) {
            length = width;
        } else {
            length = height;
        }
        int lines = horizontal ? height : width;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            long alphaSum = 0L;
            long redSum = 0L;
            long greenSum = 0L;
            long blueSum = 0L;
            for (int offset = -radius; offset <= radius; offset++) {
                int position = Math.max(0, Math.min(length - 1, offset));
                int pixel = source[horizontal ? line * width + position : position * width + line];
                alphaSum += (long) (pixel >>> 24);
                redSum += (long) (pixel >> 16 & 0xff);
                greenSum += (long) (pixel >> 8 & 0xff);
                blueSum += (long) (pixel & 0xff);
            }
            for (int position = 0; position < length; position++) {
                int index = horizontal ? line * width + position : position * width + line;
                long divisor = window;
                int alpha = (int) (alphaSum / divisor) << 24;
                int alphaRed = (int) (redSum / divisor) << 16 | alpha;
                int alphaRedGreen = (int) (greenSum / divisor) << 8 | alphaRed;
                target[index] = (int) (blueSum / divisor) | alphaRedGreen;
                int leaving = Math.max(0, position - radius);
                int entering = Math.min(length - 1, position + radius + 1);
                int leavingPixel = source[horizontal ? line * width + leaving : leaving * width + line];
                int enteringPixel = source[horizontal ? line * width + entering : entering * width + line];
                alphaSum += (long) ((enteringPixel >>> 24) - (leavingPixel >>> 24));
                redSum += (long) ((enteringPixel >> 16 & 0xff) - (leavingPixel >> 16 & 0xff));
                greenSum += (long) ((enteringPixel >> 8 & 0xff) - (leavingPixel >> 8 & 0xff));
                blueSum += (long) ((enteringPixel & 0xff) - (leavingPixel & 0xff));
            }
        }
    }


    public static boolean hasExifMetadata(File file) {
        if (file == null) {
            return false;
        }
        try {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            String[] tags = ImageOps.exifTagNames;
            for (int i = 0; i < 71; i++) {
                if (exif.getAttribute(tags[i]) != null) {
                    return true;
                }
            }
        } catch (IOException ignored) {}
        return false;
    }


    public static void requireValidCanvas(DesignLayers state, double width, double height) {
        if (state == null) {
            throw new NullPointerException("state");
        }
        if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0.0 || height <= 0.0) {
            throw new IllegalArgumentException("canvas size is invalid");
        }
    }


    public static EncoderSupport detectEncoderSupport() {
        boolean jpeg = canEncode(Bitmap.CompressFormat.JPEG, false);
        boolean pngWithAlpha = canEncode(Bitmap.CompressFormat.PNG, true);
        int sdk = Build.VERSION.SDK_INT;
        boolean webpLossy;
        boolean webpWithAlpha;
        if (sdk >= 30) {
            webpLossy = canEncode(Bitmap.CompressFormat.WEBP_LOSSY, false);
            webpWithAlpha = canEncode(Bitmap.CompressFormat.WEBP_LOSSLESS, true);
        } else {
            webpLossy = canEncode(Bitmap.CompressFormat.WEBP, false);
            webpWithAlpha = false;
        }
        return new EncoderSupport(jpeg, pngWithAlpha, webpLossy, webpWithAlpha, sdk >= 26);
    }


    public static boolean isEnabled(String id, List flags) {
        for (NamedFlag flag : (List<NamedFlag>) flags) {
            if (id.equals(flag.name) && flag.enabled) {
                return true;
            }
        }
        return false;
    }


    public static void requireEncoder(ExportOptions settings, EncoderSupport support, boolean needsAlpha) throws IOException {
        if ("jpeg".equals(settings.format) && !support.jpeg) {
            throw new IOException("JPEG encoder is unavailable");
        }
        String format = settings.format;
        if ("png".equals(format) && !support.pngWithAlpha) {
            throw new IOException("PNG encoder with verified alpha is unavailable");
        }
        if ("webp".equals(format) && !support.webpLossy) {
            throw new IOException("WebP lossy encoder is unavailable");
        }
        if (needsAlpha && "webp".equals(format) && !support.webpWithAlpha) {
            throw new IOException("WebP encoder with verified alpha is unavailable");
        }
        if ("DisplayP3".equals(settings.colorSpace) && !support.displayP3) {
            throw new IOException("Display P3 output is unavailable");
        }
    }


    public static TabItem categoryTab(String category, int index, CategoryFilter filter) {
        String selectedCategory = filter.selectedCategory;
        boolean selected = category.equals(selectedCategory == null ? "all" : selectedCategory);
        return new TabItem(category, index, 2, filter.title, false, selected);
    }


    public static boolean isCustomTexture(I1.t_2 layer) {
        String textureId;
        if (layer.members.containsKey("textureIdentifier")) {
            I1.q_2 textureValue = layer.get("textureIdentifier");
            if (!(textureValue instanceof I1.s_2)) {
                textureId = layer.get("textureIdentifier").asString();
            } else {
                textureId = "";
            }
        } else {
            textureId = "";
        }
        return (isImageKind(layer) || CoordinateMapper.hasValue(layer, "kind", "texture"))
                && !textureId.isEmpty() && !textureId.startsWith("collage.");
    }


    public static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name.concat(" is not finite"));
        }
    }


    public static int toByteChannel(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value * 255.0)));
    }


    /** Scans the bitmap row by row, in chunks, for any pixel that is not fully opaque. */
    public static boolean hasTransparentPixels(Bitmap bitmap, AtomicBoolean cancelled) throws IOException {
        if (!bitmap.hasAlpha()) {
            return false;
        }
        int chunk = Math.min(bitmap.getWidth(), 16384);
        int[] row = new int[chunk];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            checkCancelled(cancelled);
            for (int x = 0; x < bitmap.getWidth(); x += chunk) {
                int count = Math.min(chunk, bitmap.getWidth() - x);
                bitmap.getPixels(row, 0, count, x, y, count, 1);
                for (int i = 0; i < count; i++) {
                    if (Color.alpha(row[i]) != 255) {
                        return true;
                    }
                }
            }
        }
        return false;
    }


    public static void requireLabelWidth(float labelWidthDp) {
        if (!Float.isFinite(labelWidthDp) || labelWidthDp < 0.0F) {
            throw new IllegalArgumentException("labelWidthDp must be finite and non-negative");
        }
    }


    public static void throwIfExportCancelled(AtomicBoolean cancelled) {
        try {
            if (cancelled != null && cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new IOException("EXPORT_CANCELLED");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /** Returns the corner handle (3 or 12) within touch reach of the point, or 1 when none is. */
    public static int nearestCornerHandle(RotatedRect frame, double x, double y, double densityPxPerDp) {
        requireFinite(x, "x");
        requireFinite(y, "y");
        requirePositive(densityPxPerDp, "densityPxPerDp");
        double reach = densityPxPerDp * 48.0 * 0.5;
        double bestDistance = reach * reach;
        int[] handles = {3, 12};
        int best = 1;
        for (int i = 0; i < 2; i++) {
            int handle = handles[i];
            Point2D point = handlePoint(frame, handle);
            double dx = x - point.x;
            double dy = y - point.y;
            double distance = dy * dy + dx * dx;
            if (distance <= bestDistance) {
                best = handle;
                bestDistance = distance;
            }
        }
        return best;
    }


    /**
     * A text layer with its frame sized again to its measured text (studio.TextLayout.fit, no width
     * limit, position kept); other layers, and text whose metrics did not change from previous,
     * come back as they are.
     */
    public static Layer measureLayer(ImageStudioProject project, Layer layer, Layer previous, IdentifierHelper measurer) {
        if (!"text".equals(layer.kind) || layer.equals(previous)) {
            return layer;
        }
        return studio.TextLayout.fit(project, layer, null, measurer);
    }


    /**
     * Throws unless every entry of the workspace sits under a stage key (or OUTPUT_PHOTOS) and is
     * {quickAction: string, state: object}, as buildQuickAction writes it.
     */
    public static void validateRecipe(I1.t_2 workspace) {
        for (String stage : workspace.members.keySet()) {
            if (!"OUTPUT_PHOTOS".equals(stage) && !Arrays.asList(ImageStudioWorkspace.STAGE_KEYS).contains(stage)) {
                throw new IllegalArgumentException("Unknown Image Studio workspace stage: " + stage);
            }
            I1.q_2 entry = workspace.get(stage);
            if (!(entry instanceof I1.t_2) || !(((I1.t_2) entry).get("quickAction") instanceof I1.v_2)
                    || !(((I1.t_2) entry).get("state") instanceof I1.t_2)) {
                throw new IllegalArgumentException("Invalid Image Studio workspace stage: " + stage);
            }
        }
    }

    /** Checks the workspace and brings its output photos in line with the active one. */
    public static void normalizeWorkspace(I1.t_2 workspace) {
        validateRecipe(workspace);
        if (getOutputPhotosState(workspace) != null) {
            syncActivePhoto(workspace);
        }
    }

    /** Throws unless the workspace holds an output photo batch. */
    public static void validateBatch(I1.t_2 workspace) {
        validateRecipe(workspace);
        I1.t_2 state = getOutputPhotosState(workspace);
        if (state == null || !(state.get("items") instanceof I1.p_2)) {
            throw new IllegalArgumentException("Output photo batch missing");
        }
    }

    /** The state of the workspace's output photo batch (activeID, items). */
    public static I1.t_2 batchRoot(I1.t_2 workspace) {
        return getOutputPhotosState(workspace);
    }

    /**
     * A copy of the background with each field that the project factories write filled in where
     * it is missing: a white solid with a 90 degree gradient, blur 24 and brightness 0.
     */
    public static I1.t_2 normalizeBackground(I1.t_2 background) {
        I1.t_2 copy = background == null ? new I1.t_2() : background.copy();
        if (!(copy.get("kind") instanceof I1.v_2)) copy.putString("kind", "solid");
        if (!(copy.get("primaryColor") instanceof I1.t_2)) copy.putElement(CollageBackground.colorToJson(0xFFFFFFFF), "primaryColor");
        if (!(copy.get("secondaryColor") instanceof I1.t_2)) copy.putElement(CollageBackground.colorToJson(0xFFFFFFFF), "secondaryColor");
        if (!copy.has("gradientAngleDegrees")) copy.putNumber("gradientAngleDegrees", 90);
        if (!copy.has("blurRadius")) copy.putNumber("blurRadius", 24);
        if (!copy.has("brightness")) copy.putNumber("brightness", 0);
        return copy;
    }


    /** Mosaic and blur masks are edited as regions (rectangles); objectRemoval and brushMask are brushed. */
    public static boolean usesRegionEditor(String tool) {
        return "mosaicMask".equals(tool) || "blurMask".equals(tool);
    }


    public static void requirePositive(double value, String name) {
        requireFinite(value, name);
        if (value <= 0.0) {
            throw new IllegalArgumentException(name.concat(" must be positive"));
        }
    }


    public static void checkCancelled(AtomicBoolean cancelled) throws IOException {
        if (cancelled != null && cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("Image Studio export cancelled");
        }
    }


    /** Returns the handle within touch reach of the point, or 1 when none is; handle 5 only counts when allowed. */
    public static int nearestHandle(RotatedRect frame, double x, double y, double densityPxPerDp, boolean includeHandle5) {
        requireFinite(x, "x");
        requireFinite(y, "y");
        requirePositive(densityPxPerDp, "densityPxPerDp");
        double reach = densityPxPerDp * 48.0 * 0.5;
        int[] handles = {3, 5, 6, 7, 12};
        double bestDistance = reach * reach;
        int best = 1;
        for (int i = 0; i < 5; i++) {
            int handle = handles[i];
            if (handle != 5 || includeHandle5) {
                Point2D point = handlePoint(frame, handle);
                double dx = x - point.x;
                double dy = y - point.y;
                double distance = dy * dy + dx * dx;
                if (distance <= bestDistance) {
                    best = handle;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }


    public static void requireSelectedLayer(Layer layer) {
        if (layer == null) {
            throw new IllegalStateException("No design layer is selected");
        }
    }


    public static void checkExportCancelled(AtomicBoolean cancelled) throws IOException {
        if (cancelled != null && cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("EXPORT_CANCELLED");
        }
    }


    /**
     * For every sampled column, finds the row with the strongest vertical edge in the top or
     * bottom half, weighting rows nearer the outer border higher.
     */
    public static ArrayList<ScoredCandidate> findEdgeSamples(int[] luma, int width, int height, int step, boolean fromTop) {
        ArrayList<ScoredCandidate> samples = new ArrayList<>();
        int columnMargin = Math.max(2, width / 40);
        int rowMargin = Math.max(2, height / 50);
        int half = height / 2;
        for (int column = columnMargin; column < width - columnMargin; column += step) {
            int row;
            if (fromTop) {
                row = rowMargin;
            } else {
                row = half;
            }
            int end = fromTop ? half : height - rowMargin;
            int bestRow = -1;
            double bestScore = 0.0;
            for (; row < end; row++) {
                int vertical = Math.abs(luma[(row + 1) * width + column] - luma[(row - 1) * width + column]);
                int center = row * width + column;
                double strength = Math.max(0.0, vertical - Math.abs(luma[center + 1] - luma[center - 1]) * 0.18);
                double distance;
                double span;
                if (fromTop) {
                    distance = row;
                    span = half;
                } else {
                    int lastRow = height - 1;
                    distance = lastRow - row;
                    span = Math.max(1, lastRow - half);
                }
                double score = (1.0 - Math.min(1.0, distance / span) * 0.38) * strength;
                if (score > bestScore) {
                    bestRow = row;
                    bestScore = score;
                }
            }
            if (bestRow >= 0 && bestScore >= 20.0) {
                samples.add(new ScoredCandidate(column, bestRow, bestScore));
            }
        }
        return samples;
    }


    public static void requireEnhancementSource(Bitmap bitmap) {
        try {
            if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
                throw new IOException("Enhancement source bitmap is invalid");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }


    /** Draws a picture icon: a rounded frame, a sun and a mountain outline. */
    public static void drawImageIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        RectF bounds = new RectF(left, top, right, bottom);
        float width = right - left;
        float cornerRadius = width * 0.14F;
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        float sunX = 0.7F * width + left;
        float height = bottom - top;
        canvas.drawCircle(sunX, 0.28F * height + top, 0.09F * width, paint);
        Path path = new Path();
        path.moveTo(0.1F * width + left, bottom - 0.14F * height);
        path.lineTo(0.4F * width + left, 0.48F * height + top);
        path.lineTo(0.56F * width + left, 0.66F * height + top);
        path.lineTo(sunX, 0.52F * height + top);
        path.lineTo(right - width * 0.08F, bottom - height * 0.12F);
        canvas.drawPath(path, paint);
    }


    public static void requireCutoutSource(Bitmap bitmap) throws IOException {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            throw new IOException("Cutout source bitmap is invalid");
        }
    }


    /** Clamps into [min, max], or returns the midpoint when the range is inverted. */
    public static double clampOrCenter(double value, double min, double max) {
        if (max < min) {
            return (min + max) * 0.5;
        }
        return Math.max(min, Math.min(max, value));
    }


    public static int outputActionCode(String action) {
        if ("resize".equals(action)) {
            return 1;
        }
        if (!"formatConversion".equals(action)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unsupported output quick action: ", action));
        }
        return 2;
    }


    /**
     * Maps an editor route to its workspace (1 photo, 2 layout, 3 cutout/background, 4 mask,
     * 5 text, 6 enhance, 7 output) and, for photo routes, the tool opened first.
     */
    public static WorkspaceRoute resolveEditorLaunch(String routeId) {
        String initialTool = null;
        EditorRoute route;
        if (routeId == null) {
            route = null;
        } else {
            route = (EditorRoute) RouteRegistry.quickActions.get(routeId);
        }
        if (!RouteRegistry.isValidRoute(route)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown editor route: ", routeId));
        }
        int kind = route.workspace;
        String section = route.primary;
        int workspace;
        if (kind == 1) {
            workspace = 1;
        } else if (!route.opensSheet && !"output".equals(section)) {
            if ("layout".equals(section)) {
                workspace = 2;
            } else if (!"cutout".equals(section) && !"background".equals(section)) {
                if ("mask".equals(section)) {
                    workspace = 4;
                } else if ("text".equals(section)) {
                    workspace = 5;
                } else {
                    if (!"enhance".equals(section)) {
                        throw new IllegalArgumentException("No Android workspace for editor route: " + route.quickAction);
                    }
                    workspace = 6;
                }
            } else {
                workspace = 3;
            }
        } else {
            workspace = 7;
        }
        if (route.workspace == 1) {
            if ("geometry".equals(section)) {
                initialTool = "crop";
            } else if ("oneKey".equals(section)) {
                initialTool = "portraitBeautyPreset";
            } else if ("skin".equals(section)) {
                initialTool = "skin.smooth";
            } else {
                boolean isShape = "shape".equals(section);
                List tools = route.focusedParameters;
                if (isShape) {
                    if (tools.isEmpty()) {
                        initialTool = "shape.thinning";
                    } else {
                        initialTool = (String) tools.get(0);
                    }
                } else if ("filter".equals(section)) {
                    initialTool = "filter";
                } else if ("makeup".equals(section)) {
                    initialTool = "portraitMakeupPreset";
                } else if ("skinTone".equals(section)) {
                    initialTool = "portraitSkinTonePreset";
                } else if ("body".equals(section)) {
                    if (!tools.isEmpty()) {
                        initialTool = (String) tools.get(0);
                    }
                } else if ("skinDetail".equals(section)) {
                    initialTool = "skinDetail.texture";
                } else if ("curves".equals(section)) {
                    initialTool = "curves";
                } else if ("hsl".equals(section)) {
                    initialTool = "hslTarget";
                } else if ("adjust".equals(section) && tools.contains("color.brightness")) {
                    initialTool = "brightness";
                }
            }
        }
        if (workspace == 1 && initialTool == null) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Photo editor route has no initial tool: ", routeId));
        }
        return new WorkspaceRoute(route, workspace, initialTool);
    }


    public static int clampIndex(int index, int size) {
        return Math.max(0, Math.min(size - 1, index));
    }


    /** Intersects two detected document edges and returns the corner normalized to the image size. */
    public static PointValue intersectEdges(MergeRange first, MergeRange second, int width, int height) {
        // Each fitted edge holds its slope in lower and its offset in upper.
        double firstSlope = first.lower;
        double secondSlope = second.lower;
        double determinant = 1.0 - firstSlope * secondSlope;
        if (Math.abs(determinant) < 1e-05) {
            throw new IllegalArgumentException("Document edges do not intersect safely");
        }
        double secondOffset = second.upper;
        double y = (firstSlope * secondOffset + first.upper) / determinant;
        double normalizedX = (secondSlope * y + secondOffset) / Math.max(1.0, width - 1.0);
        double normalizedY = y / Math.max(1.0, height - 1.0);
        if (normalizedX < 0.0 || normalizedX > 1.0 || normalizedY < 0.0 || normalizedY > 1.0) {
            throw new IllegalArgumentException("Detected document corner lies outside the image");
        }
        return new PointValue(normalizedX, normalizedY);
    }


    /** Draws a circular arrow icon: an open arc with an arrow head at its end. */
    public static void drawRotateIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float width = right - left;
        float insetX = width * 0.1F;
        float height = bottom - top;
        float insetY = 0.1F * height;
        canvas.drawArc(new RectF(left + insetX, top + insetY, right - insetX, bottom - insetY),
                -55.0F, 275.0F, false, paint);
        float headInset = width * 0.08F;
        float tipX = right - headInset;
        float tipY = 0.44F * height + top;
        canvas.drawLine(tipX, tipY, tipX - width * 0.25F, tipY - 0.02F * height, paint);
        canvas.drawLine(tipX, tipY, tipX - headInset, height * 0.22F + tipY, paint);
    }


    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** Chart axes (left and bottom edges) with a rising line, for "chart.xyaxis.line". */
    public static void drawChartAxes(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float w = right - left, h = bottom - top;
        canvas.drawLine(left + w * 0.12f, top + h * 0.1f, left + w * 0.12f, bottom - h * 0.12f, paint);
        canvas.drawLine(left + w * 0.12f, bottom - h * 0.12f, right - w * 0.08f, bottom - h * 0.12f, paint);
        Path line = new Path();
        line.moveTo(left + w * 0.22f, bottom - h * 0.28f);
        line.lineTo(left + w * 0.45f, top + h * 0.5f);
        line.lineTo(left + w * 0.62f, top + h * 0.62f);
        line.lineTo(right - w * 0.12f, top + h * 0.2f);
        canvas.drawPath(line, paint);
    }

    /** A tone curve: an S bend from the bottom-left to the top-right corner of a square frame. */
    public static void drawCurve(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float w = right - left, h = bottom - top;
        canvas.drawRoundRect(new RectF(left, top, right, bottom), w * 0.12f, w * 0.12f, paint);
        Path curve = new Path();
        curve.moveTo(left + w * 0.14f, bottom - h * 0.14f);
        curve.cubicTo(left + w * 0.55f, bottom - h * 0.1f, left + w * 0.45f, top + h * 0.1f, right - w * 0.14f, top + h * 0.14f);
        canvas.drawPath(curve, paint);
    }

    /** Four arrows pointing out from the centre, for moving an item. */
    public static void drawMoveIcon(Canvas canvas, Paint paint, float centerX, float centerY, float size) {
        float half = size * 0.5f, head = size * 0.14f;
        canvas.drawLine(centerX - half, centerY, centerX + half, centerY, paint);
        canvas.drawLine(centerX, centerY - half, centerX, centerY + half, paint);
        float[][] tips = {{centerX - half, centerY, 1, 0}, {centerX + half, centerY, -1, 0}, {centerX, centerY - half, 0, 1},
                {centerX, centerY + half, 0, -1}};
        for (float[] tip : tips) {
            // Each head opens back toward the centre along the arrow's own axis.
            canvas.drawLine(tip[0], tip[1], tip[0] + tip[2] * head + tip[3] * head, tip[1] + tip[3] * head + tip[2] * head, paint);
            canvas.drawLine(tip[0], tip[1], tip[0] + tip[2] * head - tip[3] * head, tip[1] + tip[3] * head - tip[2] * head, paint);
        }
    }

    /** A measured label width must be a number before it is rounded up to a cell width. */
    public static void validateLabelWidth(float width) {
        if (Float.isNaN(width)) {
            throw new IllegalArgumentException("Cannot round NaN value.");
        }
    }
}
