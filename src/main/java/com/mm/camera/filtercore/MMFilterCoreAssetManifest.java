/*
 * Reads a JSON asset manifest from an asset source or a string and builds an immutable, name-keyed
 * table of asset entries. load checks the manifest path, reads the stream under a 4 MiB cap
 * through readBounded, and passes the UTF-8 text to parse. parse walks the root object with a
 * strict JsonReader and rejects unknown fields, duplicate names and more than 4096 assets. It then
 * requires schema version 2, the recipe version, the path base and both decode contracts.
 * requiredEntry and entriesFor look up entries and throw IOException for any missing name.
 */
package com.mm.camera.filtercore;

import android.content.res.AssetManager;
import android.util.JsonReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Strict parser for the FilterCore asset manifest. */
public final class MMFilterCoreAssetManifest {
    private static final int SCHEMA_VERSION = 2;
    private static final int MAXIMUM_ASSET_COUNT = 4096;
    /**
     * The cap is measured on the UTF-8 encoding, so 4096 two-byte characters (8192 bytes) are
     * rejected.
     */
    private static final int MAXIMUM_STRING_BYTES = 4096;
    /**
     * 4 * 1024 * 1024 = 4194304 bytes, applied to the raw stream in readBounded and again to the
     * encoded string in parse.
     */
    private static final int MAXIMUM_MANIFEST_BYTES = 4 * 1024 * 1024;

    public enum Kind {
        IMAGE("image"),
        LUT_3DL("lut_3dl"),
        LUT_CUBE("lut_cube"),
        LUT_PNG("lut_png"),
        LUT_CINE_M_XZ("lut_cine_m_xz"),
        DYNAMIC_IMAGE("dynamic_image");

        /**
         * Matched case-sensitively against the entry's kind field.
         */
        final String wireName;

        Kind(String wireName) {
            this.wireName = wireName;
        }

        /**
         * A null or unrecognised name matches no constant and reaches the throw, so this never
         * returns null.
         */
        public static Kind fromWireName(String wireName) throws IOException {
            for (Kind kind : values()) {
                if (kind.wireName.equals(wireName)) return kind;
            }
            throw invalid("asset kind");
        }
    }

    public static final class Entry {
        public final String name;
        public final Kind kind;
        public final String assetPath;
        public final String provider;

        private Entry(
                String name,
                Kind kind,
                String assetPath,
                String provider
        ) throws IOException {
            validateName(name);
            if (kind == null) throw invalid("asset kind");
            // Dynamic images are identified by a provider and must have no path, while every other
            // kind needs a valid relative path and no provider. All checks run before any field is
            // assigned, so a rejected entry is never built.
            if (kind == Kind.DYNAMIC_IMAGE) {
                // The provider follows the same rules as a name: non-empty, no NUL, at most 4096
                // UTF-8 bytes.
                validateName(provider);
                if (assetPath != null) throw invalid("dynamic asset fields");
            } else {
                validateAssetPath(assetPath);
                if (provider != null) throw invalid("static asset provider");
            }
            this.name = name;
            this.kind = kind;
            this.assetPath = assetPath;
            this.provider = provider;
        }
    }

    private final Map<String, Entry> entriesByName;

    private MMFilterCoreAssetManifest(Map<String, Entry> entriesByName) {
        // Wrapping the LinkedHashMap keeps manifest order and blocks writes through this field.
        this.entriesByName = Collections.unmodifiableMap(entriesByName);
    }

    public static MMFilterCoreAssetManifest load(
            AssetManager assets,
            String assetPath
    ) throws IOException {
        return load(MMFilterCoreAssetSource.fromAssetManager(assets), assetPath);
    }

    public static MMFilterCoreAssetManifest load(
            MMFilterCoreAssetSource source,
            String assetPath
    ) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("FilterCore asset source is required");
        }
        // The path is checked before the source is opened, so absolute or dot-segment paths never
        // reach the source.
        validateAssetPath(assetPath);
        byte[] bytes = readBounded(source, assetPath, MAXIMUM_MANIFEST_BYTES);
        return parse(new String(bytes, StandardCharsets.UTF_8));
    }

    public static MMFilterCoreAssetManifest parse(String json) throws IOException {
        // Comparing encoded bytes rather than chars catches text under 4194304 chars that encodes
        // past the cap.
        if (
                json == null
                        || json.isEmpty()
                        || json.getBytes(StandardCharsets.UTF_8).length > MAXIMUM_MANIFEST_BYTES
        ) {
            throw invalid("manifest size");
        }
        Map<String, Entry> entries = new LinkedHashMap<>();
        // Zero never equals SCHEMA_VERSION, so a missing schema_version fails the final check.
        int schemaVersion = 0;
        // If a key repeats, the later value overwrites the earlier flag, so the last occurrence
        // decides.
        boolean recipeSchemaDeclared = false;
        boolean pathBaseDeclared = false;
        boolean imageContractDeclared = false;
        boolean lutContractDeclared = false;
        JsonReader reader = new JsonReader(new StringReader(json));
        // Strict mode makes malformed JSON throw instead of being tolerated.
        reader.setLenient(false);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("schema_version".equals(name)) {
                schemaVersion = reader.nextInt();
            } else if ("source_recipe_schema_version".equals(name)) {
                // Any positive integer sets the flag, and the number itself is not kept.
                recipeSchemaDeclared = reader.nextInt() > 0;
            } else if ("path_base".equals(name)) {
                // Any other string leaves the flag false, so the manifest then fails the contract
                // check.
                pathBaseDeclared = "CCDCamera/Resources".equals(reader.nextString());
            } else if ("image_decode_contract".equals(name)) {
                imageContractDeclared = readImageContract(reader);
            } else if ("lut_decode_contract".equals(name)) {
                lutContractDeclared = readLUTContract(reader);
            } else if ("assets".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) {
                    // The count is checked before each read, so exactly 4096 entries pass and the
                    // 4097th throws.
                    if (entries.size() >= MAXIMUM_ASSET_COUNT) {
                        throw invalid("asset count");
                    }
                    Entry entry = readEntry(reader);
                    // put returns the previous mapping, which catches repeated names even across a
                    // second assets array. The thrown exception discards the whole map.
                    if (entries.put(entry.name, entry) != null) {
                        throw invalid("duplicate asset name");
                    }
                }
                reader.endArray();
            } else {
                throw invalid("unknown root field");
            }
        }
        reader.endObject();
        // A missing or empty assets array also fails here.
        if (
                schemaVersion != SCHEMA_VERSION
                        || !recipeSchemaDeclared
                        || !pathBaseDeclared
                        || !imageContractDeclared
                        || !lutContractDeclared
                        || entries.isEmpty()
        ) {
            throw invalid("manifest contract");
        }
        return new MMFilterCoreAssetManifest(entries);
    }

    public Entry requiredEntry(String name) throws IOException {
        Entry entry = entriesByName.get(name);
        if (entry == null) {
            throw new IOException("FilterCore manifest has no asset: " + name);
        }
        return entry;
    }

    /**
     * The first missing name aborts the call, so callers get every entry in request order or an
     * exception. A name repeated in the input yields the same Entry twice.
     */
    public List<Entry> entriesFor(List<String> names) throws IOException {
        if (names == null || names.size() > MAXIMUM_ASSET_COUNT) {
            throw new IllegalArgumentException("Invalid required FilterCore asset count");
        }
        ArrayList<Entry> entries = new ArrayList<>(names.size());
        for (String name : names) entries.add(requiredEntry(name));
        return Collections.unmodifiableList(entries);
    }

    public int size() {
        return entriesByName.size();
    }

    /**
     * Fields may appear in any order, and a repeated field keeps its last value. Absent fields
     * stay null, leaving the Entry constructor to decide which ones are required.
     */
    private static Entry readEntry(JsonReader reader) throws IOException {
        String name = null;
        String kind = null;
        String assetPath = null;
        String provider = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            if ("name".equals(field)) {
                name = reader.nextString();
            } else if ("kind".equals(field)) {
                kind = reader.nextString();
            } else if ("path".equals(field)) {
                assetPath = reader.nextString();
            } else if ("provider".equals(field)) {
                provider = reader.nextString();
            } else {
                throw invalid("unknown asset field");
            }
        }
        reader.endObject();
        return new Entry(name, Kind.fromWireName(kind), assetPath, provider);
    }

    /**
     * Returns true only for srgb, premultiplied alpha and exactly rgba8888 then bgra8888. For
     * example, the reversed order gives false. Unknown keys throw, but wrong values only return
     * false, so parse reports a contract failure. The size check runs before get, so no index
     * error is possible.
     */
    private static boolean readImageContract(JsonReader reader) throws IOException {
        String colorSpace = null;
        String alphaMode = null;
        ArrayList<String> pixelFormats = new ArrayList<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("color_space".equals(name)) {
                colorSpace = reader.nextString();
            } else if ("alpha_mode".equals(name)) {
                alphaMode = reader.nextString();
            } else if ("pixel_formats".equals(name)) {
                reader.beginArray();
                while (reader.hasNext()) pixelFormats.add(reader.nextString());
                reader.endArray();
            } else {
                throw invalid("unknown image contract field");
            }
        }
        reader.endObject();
        return "srgb".equals(colorSpace)
                && "premultiplied".equals(alphaMode)
                && pixelFormats.size() == 2
                && "rgba8888".equals(pixelFormats.get(0))
                && "bgra8888".equals(pixelFormats.get(1));
    }

    /**
     * A missing key stays null and fails its equals test, so all three must be present with these
     * exact values.
     */
    private static boolean readLUTContract(JsonReader reader) throws IOException {
        String componentType = null;
        String channelOrder = null;
        String byteOrder = null;
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("component_type".equals(name)) {
                componentType = reader.nextString();
            } else if ("channel_order".equals(name)) {
                channelOrder = reader.nextString();
            } else if ("byte_order".equals(name)) {
                byteOrder = reader.nextString();
            } else {
                throw invalid("unknown LUT contract field");
            }
        }
        reader.endObject();
        return "float32".equals(componentType)
                && "rgb".equals(channelOrder)
                && "native".equals(byteOrder);
    }

    /**
     * Copies the stream in 32 KiB chunks and checks each read against maximum - total before
     * writing, which avoids overflow in total + read. For example, with total 4194000, a
     * 32768-byte read exceeds the remaining 304 and throws. try-with-resources closes the stream
     * on both success and failure.
     */
    private static byte[] readBounded(
            MMFilterCoreAssetSource source,
            String assetPath,
            int maximum
    ) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[32 * 1024];
        int total = 0;
        try (InputStream inputStream = source.open(assetPath)) {
            int read;
            while ((read = inputStream.read(buffer)) >= 0) {
                if (read == 0) continue;
                if (read > maximum - total) throw invalid("manifest size");
                output.write(buffer, 0, read);
                total += read;
            }
        }
        // Rejecting an empty stream here means load never passes empty text to parse.
        if (total == 0) throw invalid("empty manifest");
        return output.toByteArray();
    }

    /**
     * Accepts only relative slash-separated paths with no leading or trailing slash and no
     * backslash. split with limit -1 keeps empty parts, so empty, "." and ".." components are all
     * caught. For example, "a//b" splits into a, an empty part and b, and fails.
     */
    public static void validateAssetPath(String assetPath) throws IOException {
        if (
                assetPath == null
                        || assetPath.isEmpty()
                        || assetPath.startsWith("/")
                        || assetPath.endsWith("/")
                        || assetPath.indexOf('\\') >= 0
                        || assetPath.getBytes(StandardCharsets.UTF_8).length
                        > MAXIMUM_STRING_BYTES
        ) {
            throw invalid("asset path");
        }
        for (String component : assetPath.split("/", -1)) {
            if (component.isEmpty() || component.equals(".") || component.equals("..")) {
                throw invalid("asset path");
            }
        }
    }

    /**
     * Apart from NUL and the size cap, any characters are allowed, including slashes.
     */
    private static void validateName(String name) throws IOException {
        if (
                name == null
                        || name.isEmpty()
                        || name.indexOf('\0') >= 0
                        || name.getBytes(StandardCharsets.UTF_8).length > MAXIMUM_STRING_BYTES
        ) {
            throw invalid("asset name");
        }
    }

    /**
     * Returned rather than thrown, so each call site writes throw invalid(...) and the compiler
     * sees the branch end.
     */
    private static IOException invalid(String reason) {
        return new IOException("Invalid FilterCore asset manifest " + reason);
    }
}
