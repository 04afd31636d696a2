/*
 * Parses the first 67 rows of ImageOps.presetTable once, at class load, into a map from each row's
 * first column to a Path built from its fourth column; the map keeps table order.
 */
package app.editor;

import android.graphics.Path;

import java.util.LinkedHashMap;
import java.util.List;

public abstract class ShapePaths {
    public static final LinkedHashMap SHAPES = paths();

    private static LinkedHashMap paths() {
        List shapes = GraphicShapes.STICKERS;
        LinkedHashMap result = new LinkedHashMap();
        String[][] presets = ImageOps.presetTable;
        for (int p = 0; p < 67; p++) {
            String[] preset = presets[p];
            String[] tokens = preset[3].split(" ");
            Path path = new Path();
            // Each command is its own token followed by its numbers as separate tokens, as in "M 0
            // 0 L 10 0 Z"; any other token, even an empty one from a double space, throws and so
            // fails class initialization.
            for (int i = 0; i < tokens.length; ) {
                switch (tokens[i++]) {
                    case "M" -> {
                        path.moveTo(Float.parseFloat(tokens[i++]), Float.parseFloat(tokens[i++]));
                    }
                    case "L" -> {
                        path.lineTo(Float.parseFloat(tokens[i++]), Float.parseFloat(tokens[i++]));
                    }
                    case "C" -> {
                        path.cubicTo(Float.parseFloat(tokens[i++]), Float.parseFloat(tokens[i++]),
                                Float.parseFloat(tokens[i++]), Float.parseFloat(tokens[i++]),
                                Float.parseFloat(tokens[i++]), Float.parseFloat(tokens[i++]));
                    }
                    case "Z" -> path.close();
                    default -> throw new IllegalStateException("Invalid generated shape path");
                }
            }
            // A repeated key replaces the earlier path but keeps its first position.
            result.put(preset[0], path);
        }
        return result;
    }
}
