/*
 * Merges a lens accessory's operations into one named recipe of a JSON recipe catalog held in a
 * ByteBuffer, and loads the image assets a parsed recipe needs. decorateRecipe reads a bundled
 * accessory manifest of at most 4 MiB and checks its schema. It then checks the accessory's
 * definition and variant, and puts the variant's operations before the recipe's existing ones in a
 * new direct buffer. An inactive accessory returns the original bytes as a native-order view. The
 * require* helpers turn any missing or mistyped JSON field into an IOException, so a bad catalog
 * or manifest fails as I/O rather than with a Gson runtime error.
 */
package app.camera;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;
import com.mm.camera.filtercore.MMFilterCoreAssets;
import com.mm.camera.filtercore.MMFilterCoreTimestampProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AccessoryRecipes {
    /**
     * The context is checked before the accessory, and an inactive accessory returns before any
     * resource is opened. The manifest is read before the recipe name is checked, so an empty
     * manifest is reported even when the recipe name is also blank.
     */
    public static ByteBuffer decorateRecipe(Context context, ByteBuffer original, String recipe, LensAccessory accessory) throws IOException {
        if (context == null) {
            throw new IllegalArgumentException("Android context is required");
        } else if (!accessory.isActive()) {
            return asNativeBuffer(original);
        } else {
            ByteArrayOutputStream asset = new ByteArrayOutputStream();
            byte[] buffer = new byte[32768];
            String manifestPath = "CCDCamera/Resources/Recipes/accessory_recipes.json";
            InputStream input = ProtectedResources.openResource(context, manifestPath);
            int i = 0;
            try {
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    } else if (read != 0) {
                        // The limit is compared against the bytes still allowed instead of
                        // computing i + read, so i cannot overflow. Example: with i = 4,190,000
                        // only 4,304 more bytes are allowed, so a full 32,768-byte read throws.
                        if (read <= 4194304 - i) {
                            asset.write(buffer, 0, read);
                            i += read;
                        } else {
                            throw new IOException("Accessory manifest exceeds its size limit");
                        }
                    }
                }
            } catch (Throwable th) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                }
                throw th;
            }
            // The success path closes the stream once, after the loop reaches end of stream.
            input.close();
            if (i == 0) {
                throw new IOException("Accessory manifest is empty");
            }
            String manifestJson = new String(asset.toByteArray(), StandardCharsets.UTF_8);
            if (recipe == null || recipe.trim().isEmpty()) {
                throw new IOException("Accessory recipe input is incomplete");
            }
            String kind = accessory.kind;
            if (!accessory.isActive()) {
                return asNativeBuffer(original);
            }
            // A non-null reason rejects the kind and variant pair before any JSON is parsed.
            String violation = CameraMediaUtils.gpuAccessoryUnsupportedReason(accessory.kindId(), accessory.variantId());
            if (violation != null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("Accessory selection violates the shared range contract: ");
                stringBuilder.append(violation);
                throw new IOException(stringBuilder.toString());
            }
            try {
                JsonObject root = parseRecipeCatalog(original);
                JsonObject document = JsonParser.parseString(manifestJson).getAsJsonObject();
                // The manifest must declare schema 1, stage before_camera_recipe and off_behavior
                // passthrough; any other value throws.
                if (requireInt(document, "schema_version") != 1 || !"before_camera_recipe".equals(requireString(document, "stage")) || !"passthrough".equals(requireString(document, "off_behavior"))) {
                    throw new IOException("Accessory manifest contract is unsupported");
                }
                JsonObject accessories = requireObject(document, "accessories");
                // The definition is looked up by the kind string, and its context_kind must equal
                // kindId(), which ties the string key to the numeric id.
                JsonObject definition = requireObject(accessories, kind);
                if (requireInt(definition, "context_kind") != accessory.kindId() || !"render".equals(requireString(definition, "failure_policy"))) {
                    throw new IOException("Accessory definition contract is unsupported");
                }
                int variantCount = requireInt(definition, "variant_count");
                JsonArray variants = requireArray(definition, "variants");
                int variantId = accessory.variantId();
                // Example: variant_count 3 with a 3-element array accepts ids 0 to 2; id 3, a
                // negative id, or a count of 4 over 3 entries all throw.
                if (variantCount != variants.size() || variantId < 0 || variantId >= variantCount) {
                    throw new IOException("Accessory variant contract is invalid");
                }
                JsonObject variant = variants.get(variantId).getAsJsonObject();
                // Each entry must carry its own position as index, so the array order is the only
                // mapping from id to variant.
                if (requireInt(variant, "index") != variantId) {
                    throw new IOException("Accessory variant index is not canonical");
                }
                JsonArray variantOperations = collectOperations(variant);
                // The recipe must exist as an object under "recipes" in the catalog; a missing
                // name throws with that name in the message.
                JsonObject target = requireObject(requireObject(root, "recipes"), recipe);
                JsonArray existing = requireArray(target, "operations");
                // Accessory operations come first and the recipe's own operations follow. Both are
                // deep-copied, so editing values below never touches the parsed manifest.
                JsonArray merged = new JsonArray();
                for (JsonElement element : variantOperations) {
                    JsonElement copy = element.deepCopy();
                    JsonObject operation = copy instanceof JsonObject ? copy.getAsJsonObject() : null;
                    // Flash color LUTs take the selected flash strength as their values.
                    if ("flash_color".equals(kind) && operation != null && operation.has("type")
                            && "lut".equals(operation.get("type").getAsString())) {
                        JsonArray values = new JsonArray();
                        values.add(accessory.flashStrength());
                        operation.add("values", values);
                    }
                    merged.add(copy);
                }
                for (JsonElement element : existing) {
                    merged.add(element.deepCopy());
                }
                // Replacing the operations works on the tree freshly parsed from the catalog, so
                // the caller's original buffer keeps its bytes.
                target.add("operations", merged);
                byte[] encoded = root.toString().getBytes(StandardCharsets.UTF_8);
                // The output obeys the same 1 to 4,194,304-byte range that parseRecipeCatalog
                // requires of its input.
                if (encoded.length == 0 || encoded.length > 4194304) {
                    throw new IOException("Decorated accessory recipe exceeds its size limit");
                }
                // The output is a direct buffer in native byte order, with position reset to 0 so
                // a reader sees the whole encoded catalog.
                ByteBuffer fresh = ByteBuffer.allocateDirect(encoded.length).order(ByteOrder.nativeOrder());
                ((Buffer) fresh.put(encoded)).position(0);
                return fresh;
            } catch (IOException e) {
                throw e;
            } catch (RuntimeException e2) {
                throw new IOException("Unable to apply the accessory recipe", e2);
            }
        }
    }

    /**
     * For each required asset name, in order, the manifest entry is preferred. If requiredEntry
     * throws, a bundled texture path is tried instead, and the manifest's exception is rethrown
     * only when no bundled path exists. The list returned cannot be modified.
     */
    public static List loadAccessoryAssets(Context context, MMFilterCore.RecipeHandle parsed, MMFilterCoreAssetManifest manifest, MMFilterCoreTimestampProvider timestamps) throws IOException {
        if (context == null || parsed == null || manifest == null) {
            throw new IllegalArgumentException("Accessory asset inputs are required");
        }
        List<String> assetNames = parsed.requiredAssetNames();
        ArrayList assets = new ArrayList<>(assetNames.size());
        for (String assetName : assetNames) {
            MMFilterCoreAssetManifest.Entry entry = null;
            try {
                entry = manifest.requiredEntry(assetName);
            } catch (IOException exception) {
                // Example: "star6d.png" loads from
                // "CCDCamera/Resources/Textures/Accessories/Star/star6d.png".
                String bundledAsset = resolveAssetPath(assetName);
                if (bundledAsset == null) {
                    throw exception;
                } else {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("CCDCamera/Resources/");
                    stringBuilder.append(bundledAsset);
                    assets.add(MMFilterCoreAssets.loadImageAsset(ProtectedResources.getStore(context), assetName, stringBuilder.toString()));
                }
            }
            // entry stays null when the bundled fallback was used, so each name adds exactly one
            // asset.
            if (entry != null) {
                assets.add(MMFilterCoreAssets.loadManifestAsset(ProtectedResources.getStore(context), entry, timestamps, "CCDCamera/Resources"));
            }
        }
        return Collections.unmodifiableList(assets);
    }

    /**
     * duplicate shares the bytes but has its own position, limit and byte order, so the caller's
     * buffer state is unchanged. Only the position is reset; the limit is kept.
     */
    public static ByteBuffer asNativeBuffer(ByteBuffer original) {
        ByteBuffer view = original.duplicate().order(ByteOrder.nativeOrder());
        ((Buffer) view).position(0);
        return view;
    }

    /**
     * Maps a known accessory texture name to a path under the resources root and returns null for
     * any other name. matches needs the whole name to fit: "Accessory_FlashColor_R.png" gives
     * "LUTs/Accessory_FlashColor_R.png", while "star4.png" gives null.
     */
    public static String resolveAssetPath(String name) {
        if (name == null) {
            return null;
        }
        if (name.matches("star(?:4d|6d|8d|3|5|6|7)\\.png")) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("Textures/Accessories/Star/");
            stringBuilder.append(name);
            return stringBuilder.toString();
        } else if ("Fisheye_frame.jpg".equals(name) || "Fisheye_mask.png".equals(name)) {
            StringBuilder stringBuilder2 = new StringBuilder();
            stringBuilder2.append("Textures/Accessories/Fisheye/");
            stringBuilder2.append(name);
            return stringBuilder2.toString();
        } else if (name.matches("Accessory_FlashColor_[RYGBPW]\\.png") || "Accessory_NDFilter.png".equals(name)) {
            StringBuilder stringBuilder3 = new StringBuilder();
            stringBuilder3.append("LUTs/");
            stringBuilder3.append(name);
            return stringBuilder3.toString();
        } else {
            return null;
        }
    }

    /**
     * Reads from position 0 up to the limit, which must cover 1 to 4,194,304 bytes. JSON that
     * parses but is not an object throws here; malformed JSON fails inside Gson.
     */
    public static JsonObject parseRecipeCatalog(ByteBuffer source) throws IOException {
        ByteBuffer view = asNativeBuffer(source);
        if (view.remaining() <= 0 || view.remaining() > 4194304) {
            throw new IOException("Invalid recipe catalog size");
        } else {
            byte[] bytes = new byte[view.remaining()];
            view.get(bytes);
            JsonElement parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
            if (parsed instanceof JsonObject) {
                return parsed.getAsJsonObject();
            }
            throw new IOException("recipe catalog is not an object");
        }
    }

    /**
     * Exactly one of "operation" and "operations" must be present, and an explicit JSON null
     * counts as present. Example: {"operation":{...}} yields a one-element array, while
     * "operations": [] or "operations": null throws as empty.
     */
    public static JsonArray collectOperations(JsonObject variant) throws IOException {
        JsonElement single = variant.get("operation");
        JsonElement multi = variant.get("operations");
        if ((single == null) == (multi == null)) {
            throw new IOException("Accessory variant must declare exactly one operation form");
        }
        JsonArray operations = new JsonArray();
        if (single != null) {
            if (single instanceof JsonObject) {
                operations.add(single.getAsJsonObject());
                return operations;
            }
            throw new IOException("Accessory operation is not an object");
        }
        if (multi instanceof JsonArray) {
            if (multi.getAsJsonArray().size() != 0) {
                for (JsonElement operation : multi.getAsJsonArray()) {
                    if (operation instanceof JsonObject) {
                        operations.add(operation.getAsJsonObject());
                    } else {
                        throw new IOException("Accessory operation is not an object");
                    }
                }
                return operations;
            }
        }
        throw new IOException("Accessory operations are empty");
    }

    /**
     * A field that is missing, JSON null or of another type throws with the field name in the
     * message.
     */
    public static JsonArray requireArray(JsonObject object, String name) throws IOException {
        JsonElement element = object.get(name);
        if (element != null) {
            if (element instanceof JsonArray) {
                return element.getAsJsonArray();
            }
        }
        throw new IOException("Accessory contract has no array: ".concat(name));
    }

    public static JsonObject requireObject(JsonObject object, String name) throws IOException {
        JsonElement element = object.get(name);
        if (element != null) {
            if (element instanceof JsonObject) {
                return element.getAsJsonObject();
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Accessory contract has no object: ");
        stringBuilder.append(name);
        throw new IOException(stringBuilder.toString());
    }

    /**
     * Only JSON strings are accepted; a number such as 1 is rejected even though Gson could render
     * it as text.
     */
    public static String requireString(JsonObject object, String name) throws IOException {
        JsonElement element = object.get(name);
        if (element != null) {
            if ((element instanceof JsonPrimitive) && element.getAsJsonPrimitive().isString()) {
                return element.getAsString();
            }
        }
        throw new IOException("Accessory contract has no string: ".concat(name));
    }

    /**
     * Only whole, finite numbers within int range are accepted: 1.0 gives 1, while 1.5 or 3e9
     * throw as invalid. A string "1" throws as missing instead.
     */
    public static int requireInt(JsonObject object, String name) throws IOException {
        JsonElement element = object.get(name);
        if (element != null) {
            if ((element instanceof JsonPrimitive) && element.getAsJsonPrimitive().isNumber()) {
                double value = element.getAsDouble();
                if (Double.isFinite(value) && value == Math.rint(value)) {
                    if (value >= -2.147483648E9d && value <= 2.147483647E9d) {
                        return (int) value;
                    }
                }
                throw new IOException("Accessory contract integer is invalid: ".concat(name));
            }
        }
        throw new IOException("Accessory contract has no integer: ".concat(name));
    }
}
