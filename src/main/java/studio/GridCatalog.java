package studio;

import android.graphics.RectF;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The collage grid structures (assets CCDCamera/Resources/Collage/grid_structures.json): each grid
 * id with its photo slots as rectangles in fractions of the canvas. Loaded once per process by
 * ImageStudioActivity.
 */
public final class GridCatalog {
    private GridCatalog() {}

    /** Grid ids in catalog order; empty until load. */
    public static String[] NAMES = new String[0];
    /** Slots by grid id, in catalog order. */
    public static final LinkedHashMap<String, List<RectF>> STRUCTURES = new LinkedHashMap<>();

    /**
     * Parses {"schemaVersion":1,"structures":[{"id","count","slots":[{"left","top","width","height"}]}]}.
     * Every slot must lie inside the unit square and each grid must have count slots; otherwise
     * this throws and nothing is kept.
     */
    public static synchronized void load(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        if (root.get("schemaVersion").getAsInt() != 1) {
            throw new IllegalArgumentException("Unsupported grid catalog version");
        }
        LinkedHashMap<String, List<RectF>> loaded = new LinkedHashMap<>();
        for (JsonElement element : root.getAsJsonArray("structures")) {
            JsonObject structure = element.getAsJsonObject();
            String id = structure.get("id").getAsString();
            JsonArray slots = structure.getAsJsonArray("slots");
            if (slots.size() != structure.get("count").getAsInt() || slots.size() == 0) {
                throw new IllegalArgumentException("Grid " + id + " has the wrong number of slots");
            }
            ArrayList<RectF> rects = new ArrayList<>();
            for (JsonElement slotElement : slots) {
                JsonObject slot = slotElement.getAsJsonObject();
                float left = slot.get("left").getAsFloat();
                float top = slot.get("top").getAsFloat();
                float right = left + slot.get("width").getAsFloat();
                float bottom = top + slot.get("height").getAsFloat();
                if (left < 0f || top < 0f || right > 1.0001f || bottom > 1.0001f || right <= left || bottom <= top) {
                    throw new IllegalArgumentException("Grid " + id + " has a slot outside the canvas");
                }
                rects.add(new RectF(left, top, right, bottom));
            }
            if (loaded.put(id, Collections.unmodifiableList(rects)) != null) {
                throw new IllegalArgumentException("Grid " + id + " is listed twice");
            }
        }
        STRUCTURES.clear();
        STRUCTURES.putAll(loaded);
        NAMES = loaded.keySet().toArray(new String[0]);
    }
}
