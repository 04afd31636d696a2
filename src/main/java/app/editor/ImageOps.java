package app.editor;

/**
 * Holds only static constants, so nothing here needs an instance; being abstract, it cannot be
 * created directly. Each row of presetTable has four strings: key, display name, proportion and
 * path. The proportion is a decimal number stored as text, so any new value must parse as a
 * number. Paths use the absolute commands M, L, C and Z, and every path closes with Z. Bezier
 * control points may lie outside the 100 by 100 box while the drawn curve stays near it. Examples
 * are heart at -10, round_top at -15, round_bottom at 115, capsule_tab at -6 and 106, and clover
 * at -20 and 120. Bounds taken from the raw coordinates would therefore be wider than the visible
 * outline. The round paths use the usual cubic circle constant of about 0.55228. For circle, 50 *
 * (1 - 0.55228) = 22.386, and for quarter_circle, 100 * 0.55228 = 55.228. The rounded_rectangle
 * and rounded_bar rows share the same path and differ only in proportion (1 and 3.5). The look of
 * those two comes from the proportion column, not the path.
 */
public abstract class ImageOps {
    /**
     * Four vertices of four floats each, so the stride is 4 floats (16 bytes). Each vertex is x, y
     * in the -1..1 range, then u, v in the 0..1 range. The order is bottom-left, bottom-right,
     * top-left, top-right. Drawn as a triangle strip, this gives two triangles covering the whole
     * square. Drawn as a fan, or with the last two vertices swapped, it would leave a gap or draw
     * a crossed shape. v = 0 sits at y = -1, so texture row 0 maps to the bottom edge. Changing
     * the v values flips the image vertically.
     */
    public static final float[] quadVertices = new float[] {-1f, -1f, 0f, 0f, 1f, -1f, 1f, 0f, -1f, 1f, 0f, 1f, 1f, 1f, 1f, 1f};

    /**
     * Exact EXIF tag names, grouped as image, then exposure, then lens and body, then GPS tags.
     * Matching on Java strings is case-sensitive, so any change in spelling or case stops a name
     * from matching its tag. Several GPS values only make sense with their paired Ref tag.
     * Examples are GPSLatitude with GPSLatitudeRef and GPSDestBearing with GPSDestBearingRef,
     * where the Ref gives the hemisphere or reference direction. A list that keeps a value but
     * drops its Ref loses that meaning, so add or remove such pairs together. The array holds 71
     * names: 39 non-GPS and 32 GPS.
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
     * Every entry here equals a key in the first column of presetTable. This is a subset of 12
     * keys in a different order from the table: arrow_right comes fifth here but much later in the
     * table. Indexes into this array therefore do not line up with rows of presetTable, and
     * lookups between the two must go by key. Renaming a key in presetTable needs the same rename
     * here, or the name no longer matches any row.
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

}
