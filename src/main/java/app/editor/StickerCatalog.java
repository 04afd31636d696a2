/*
 * Reads a JSON sticker manifest from assets, checks each entry, and builds read-only views of the
 * stickers by list, by category and by id. load accepts the catalog only when the manifest's PNG
 * paths match the PNG files in the sticker asset folder exactly, and then caches it in the static
 * instance. The bitmap accessors check a path, look it up in SpriteCache, and on a miss decode it
 * with decodeSticker using power-of-two downsampling. readString, readDouble and parseMotion throw
 * IOException on bad values, and parse turns runtime failures into IOException.
 */
package app.editor;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.camera.ConstantLookups;
import util.MessageBuilder;

/** Immutable sticker manifest with validated asset paths and downsampled decoding. */
public final class StickerCatalog {
  /**
   * Paths are stored relative to "CCDCamera/Resources/", which decodeSticker adds back when it
   * opens the asset.
   */
  private static final String PATH_PREFIX = "PhotoEffects/Stickers/";
  private static final String MANIFEST =
      "CCDCamera/Resources/PhotoEffects/sticker_manifest.json";
  private static final String DIRECTORY = "CCDCamera/Resources/PhotoEffects/Stickers";
  private static final double DEFAULT_SCALE = 1.0;

  /**
   * Written only after a complete, checked load, and read first so later calls return the cached
   * catalog.
   */
  public static volatile StickerCatalog instance;

  public final List<FilterItem> stickers;
  public final Map<String, List<FilterItem>> stickersByCategory;
  public final Map<String, FilterItem> stickersById;
  /**
   * Holds PATH_PREFIX plus the PNG name of every accepted entry, and is compared with the folder
   * listing in load.
   */
  public final Set<String> assetPaths;
  /** Loads the entire manifest and checks it against the mirrored PNG directory before caching the catalog. */
  public static StickerCatalog load(Context context) throws IOException {
    try {
      if (context == null) {
        throw new NullPointerException("context");
      }
      StickerCatalog loaded = instance;
      if (loaded != null) {
        return loaded;
      }
      AssetManager assets = context.getAssets();
      String json;
      try (InputStream input = assets.open(MANIFEST)) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = input.read(buffer)) >= 0) {
          output.write(buffer, 0, read);
        }
        json = new String(output.toByteArray(), StandardCharsets.UTF_8);
      }
      loaded = parse(json);
      Set<String> diskPaths = new HashSet<>();
      // A null listing is treated as a missing folder.
      String[] names = assets.list(DIRECTORY);
      if (names == null) {
        throw new IOException("Mirrored sticker directory is unavailable");
      }
      // Only .png names count; other files in the folder are ignored.
      for (String name : names) {
        if (name.endsWith(".png")) {
          diskPaths.add(PATH_PREFIX + name);
        }
      }
      // Both set differences must be empty; a manifest of {a.png, b.png} against a folder of
      // {b.png, c.png} gives missing=1 and unreachable=1 and fails.
      Set<String> missing = new HashSet<>(loaded.assetPaths);
      missing.removeAll(diskPaths);
      Set<String> unreachable = new HashSet<>(diskPaths);
      unreachable.removeAll(loaded.assetPaths);
      if (!missing.isEmpty() || !unreachable.isEmpty()) {
        throw new IOException("Sticker manifest and mirrored PNG directory differ; missing="
            + missing.size() + ", unreachable=" + unreachable.size());
      }
      instance = loaded;
      return loaded;
    } catch (IOException ex) {
      // I/O failures propagate without a checked declaration.
      throw sneakyThrow(ex);
    }
  }

  private static StickerCatalog parse(String json) throws IOException {
    try {
      I1.t_2 root = JsonHelper.parseObject(json, "stickerManifest");
      // Only schemaVersion 1 is accepted.
      if (!root.members.containsKey("schemaVersion")
          || root.get("schemaVersion").asInt() != 1) {
        throw new IOException("Unsupported sticker manifest schema");
      }
      I1.p_2 array = root.getArray("stickers");
      if (array == null) {
        throw new IOException("Sticker manifest has no stickers");
      }
      ArrayList<FilterItem> all = new ArrayList<>();
      LinkedHashMap<String, List<FilterItem>> byCategory = new LinkedHashMap<>();
      Map<String, String> ids = new HashMap<>();
      HashSet<String> paths = new HashSet<>();
      LinkedHashMap<String, FilterItem> byId = new LinkedHashMap<>();
      for (I1.q_2 value : array.elements) {
        I1.t_2 object = value.asObject();
        I1.q_2 resource = object.get("assetResource");
        if (resource == null || resource instanceof I1.s_2) {
          continue; // Entries without a static PNG resource are skipped.
        }
        String id = readString(object, "id", 128);
        String title = readString(object, "title", 128);
        String category = readString(object, "category", 64);
        // The id and the category are limited to letters, digits, dot, underscore and hyphen; the
        // title is not restricted.
        if (!id.matches("[A-Za-z0-9._-]+") || !category.matches("[A-Za-z0-9._-]+")) {
          throw new IOException("Sticker manifest contains an invalid identifier");
        }
        String name = resource.asString();
        // The name pattern excludes slashes, so each path sits directly under PATH_PREFIX.
        if (!name.matches("[A-Za-z0-9._-]+\\.png")) {
          throw new IOException("Sticker manifest contains an unsafe PNG name");
        }
        String path = PATH_PREFIX + name;
        validatePath(path);
        double scale = readDouble(object, "scale", DEFAULT_SCALE);
        double offsetX = readDouble(object, "offsetX", 0.0d);
        double offsetY = readDouble(object, "offsetY", 0.0d);
        // anchor and rotationMode are required because readString throws when they are absent,
        // whereas scale and offsets fall back to defaults.
        String anchor = readString(object, "anchor", 32);
        String rotationMode = readString(object, "rotationMode", 32);
        // Scale must lie in (0, 8] and each offset within ±2.
        if (scale <= 0.0d || scale > 8.0d || Math.abs(offsetX) > 2.0d || Math.abs(offsetY) > 2.0d) {
          throw new IOException("Sticker manifest contains invalid placement defaults");
        }
        if (!isValidAnchor(anchor)
            || (!"none".equals(rotationMode) && !"faceRoll".equals(rotationMode))) {
          throw new IOException("Sticker manifest contains an unsupported placement mode");
        }
        StickerMotion motion = parseMotion(object.get("motion"));
        // The ids map exists only for this check: put returns the earlier path when an id repeats.
        if (ids.put(id, path) != null) {
          throw new IOException("Sticker manifest contains duplicate id " + id);
        }
        FilterItem item = new FilterItem(
            id, title, category, path, scale, offsetX, offsetY,
            anchor, rotationMode, motion);
        all.add(item);
        // The LinkedHashMap keeps categories in the order they first appear.
        byCategory.computeIfAbsent(category, ignored -> new ArrayList<>()).add(item);
        paths.add(path);
        byId.put(id, item);
      }
      if (all.isEmpty()) {
        throw new IOException("Sticker manifest contains no static PNG stickers");
      }
      // Each category list is wrapped here; the outer map is wrapped in the constructor.
      LinkedHashMap<String, List<FilterItem>> immutableCategories = new LinkedHashMap<>();
      for (Map.Entry<String, List<FilterItem>> entry : byCategory.entrySet()) {
        immutableCategories.put(entry.getKey(),
            Collections.unmodifiableList(entry.getValue()));
      }
      return new StickerCatalog(all, immutableCategories, paths, byId);
    } catch (IOException ex) {
      throw ex;
    } catch (RuntimeException ex) {
      throw new IOException("Sticker manifest is malformed", ex);
    }
  }

  /**
   * The collections are wrapped as unmodifiable views, not copied, so callers must not change them
   * after construction.
   */
  public StickerCatalog(ArrayList<FilterItem> all,
      LinkedHashMap<String, List<FilterItem>> categories, HashSet<String> paths,
      LinkedHashMap<String, FilterItem> byId) {
    stickers = Collections.unmodifiableList(all);
    stickersByCategory = Collections.unmodifiableMap(categories);
    assetPaths = Collections.unmodifiableSet(paths);
    stickersById = Collections.unmodifiableMap(byId);
  }

  /**
   * A target of 0 makes decodeSticker keep sample size 1, and the result is cached in largeCache
   * by path alone.
   */
  public static Bitmap getFullSizeBitmap(
      Context context, String assetPath) throws IOException {
    if (context == null) {
      throw new NullPointerException("context");
    }
    validatePath(assetPath);
    Bitmap cached = SpriteCache.largeCache.get(assetPath);
    if (isValidBitmap(cached)) {
      return cached;
    }
    Bitmap decoded = decodeSticker(0, context, assetPath);
    SpriteCache.largeCache.put(assetPath, decoded);
    return decoded;
  }

  /** Returns a sprite downsampled for the clamped target size, cached per size. */
  public static Bitmap getScaledBitmap(int targetSpriteSize, Context context, String assetPath)
      throws IOException {
    if (context == null) {
      throw new NullPointerException("context");
    }
    validatePath(assetPath);
    // Requests are clamped to 32–256, so 500 becomes 256 and 10 becomes 32.
    int requestedSize = Math.max(32, Math.min(256, targetSpriteSize));
    // The key combines the path and the clamped size, so each size is cached separately.
    String key = cacheKey(requestedSize, assetPath);
    Bitmap cached = SpriteCache.smallCache.get(key);
    if (isValidBitmap(cached)) {
      return cached;
    }

    Bitmap decoded = decodeSticker(requestedSize, context, assetPath);
    SpriteCache.smallCache.put(key, decoded);
    return decoded;
  }

  public static String cacheKey(
      int size, String assetPath) {
    // Clamping again here gives every size that clamps to the same value one shared key.
    return MessageBuilder.of(assetPath, "@")
        .append(Math.max(32, Math.min(256, size))).toString();
  }

  /**
   * A recycled or empty cached bitmap counts as a miss and is decoded again.
   */
  public static boolean isValidBitmap(Bitmap b) {
    return b != null && !b.isRecycled() && b.getWidth() > 0 && b.getHeight() > 0;
  }

  public final FilterItem getSticker(String id) {
    return stickersById.get(id);
  }

  public static void validatePath(String assetPath) {
    // Rejects paths that are null, outside PATH_PREFIX, not ending in .png, longer than 512 chars,
    // or that contain a backslash, a leading slash or "//".
    if (assetPath == null || !assetPath.startsWith(PATH_PREFIX)
        || !assetPath.endsWith(".png") || assetPath.length() > 512
        || assetPath.indexOf('\\') >= 0 || assetPath.startsWith("/")
        || assetPath.contains("//")) {
      throw new IllegalArgumentException("Sticker asset path is invalid");
    }
    // The -1 limit keeps trailing empty segments, so an empty, "." or ".." segment anywhere is
    // rejected; "PhotoEffects/Stickers/../x.png" fails.
    for (String segment : assetPath.split("/", -1)) {
      if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
        throw new IllegalArgumentException("Sticker asset path is invalid");
      }
    }
  }

  /**
   * A missing motion value gives null, and anything other than an I1.t_2 object is rejected.
   */
  public static StickerMotion parseMotion(I1.q_2 value)
      throws IOException {
    if (value == null || value instanceof I1.s_2) {
      return null;
    }
    if (!(value instanceof I1.t_2)) {
      throw new IOException("Sticker manifest has invalid motion");
    }
    I1.t_2 object = value.asObject();
    double duration = readDouble(object, "duration", 0.0d);
    double scale = readDouble(object, "scaleAmplitude", 0.0d);
    double vertical = readDouble(object, "verticalAmplitude", 0.0d);
    double rotation = readDouble(object, "rotationDegrees", 0.0d);
    double opacity = readDouble(object, "opacityAmplitude", 0.0d);
    double phase = readDouble(object, "phaseDegrees", 0.0d);
    // Every field defaults to 0, but duration must lie in (0, 3600], so a motion object without a
    // duration fails. The rotation bound of 8π radians is 1440 degrees.
    if (duration <= 0.0d || duration > 3_600.0d || scale < 0.0d
        || scale > 0.95d || Math.abs(vertical) > 4.0d
        || Math.abs(Math.toRadians(rotation)) > 8.0d * Math.PI
        || opacity < 0.0d || opacity > 1.0d) {
      throw new IOException("Sticker manifest contains invalid motion values");
    }
    return new StickerMotion(duration, scale, vertical, rotation, opacity, phase);
  }

  public static boolean isValidAnchor(String value) {
    return "face".equals(value) || "eyes".equals(value)
        || "leftEye".equals(value) || "rightEye".equals(value)
        || "nose".equals(value) || "mouth".equals(value)
        || "forehead".equals(value);
  }

  /**
   * An absent key or an I1.s_2 value gives the fallback; otherwise the value must be an I1.v_2
   * holding a finite Number.
   */
  public static double readDouble(I1.t_2 object, String key, double fallback)
      throws IOException {
    I1.q_2 value = object.get(key);
    if (value == null || value instanceof I1.s_2) {
      return fallback;
    }
    if (value instanceof I1.v_2 && value.asPrimitive().value instanceof Number
        && Double.isFinite(value.asDouble())) {
      return value.asDouble();
    }
    throw new IOException("Sticker manifest has invalid " + key);
  }

  /**
   * The value is required, is trimmed, and must be non-empty and at most maxLength characters.
   */
  public static String readString(I1.t_2 object, String key, int maxLength)
      throws IOException {
    I1.q_2 value = object.get(key);
    if (value == null || !(value instanceof I1.v_2)) {
      throw new IOException("Sticker manifest is missing " + key);
    }
    String text = value.asString().trim();
    if (text.isEmpty() || text.length() > maxLength) {
      throw new IOException("Sticker manifest has invalid " + key);
    }
    return text;
  }

  public static Bitmap decodeSticker(int targetSpriteSize, Context context, String assetPath) throws IOException {
    String resourcePath = ConstantLookups.concatStrings("CCDCamera/Resources/", assetPath);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // The first pass reads only the image bounds, so the stream is opened again for the real
    // decode.
    try (InputStream input = context.getAssets().open(resourcePath)) {
      BitmapFactory.decodeStream(input, null, bounds);
    }

    if (bounds.outWidth < 1 || bounds.outHeight < 1) {
      throw new IOException(ConstantLookups.concatStrings("Sticker PNG could not be decoded: ", assetPath));
    }

    BitmapFactory.Options options = new BitmapFactory.Options();
    // inScaled=false stops density scaling, so only inSampleSize sets the output size.
    options.inScaled = false;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;

    int sourceWidth = bounds.outWidth;
    int sourceHeight = bounds.outHeight;
    int requestedSpriteSize = targetSpriteSize;
    int sampleSize = 1;
    if (requestedSpriteSize > 0) {
      // Doubles the sample size while the next halving still reaches the target; 1024×768 with
      // target 256 gives 4 (512 and 256 pass, 128 stops), about 256×192.
      while (Math.max(sourceWidth / (sampleSize * 2), sourceHeight / (sampleSize * 2)) >= requestedSpriteSize) {
        sampleSize *= 2;
      }
    }
    options.inSampleSize = sampleSize;

    try (InputStream input = context.getAssets().open(resourcePath)) {
      Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
      if (!isValidBitmap(bitmap)) {
        throw new IOException(ConstantLookups.concatStrings("Sticker PNG could not be decoded: ", assetPath));
      }

      return bitmap;
    } catch (OutOfMemoryError ex) {
      throw new IOException("Not enough memory to decode sticker PNG", ex);
    }
  }

  /**
   * The unchecked cast to T is erased, so a checked exception is rethrown unwrapped; the return
   * type lets callers write throw sneakyThrow(ex).
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
