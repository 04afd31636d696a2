/*
 * Feeds hand-built JSON manifests to MMFilterCoreAssetManifest.parse, then checks lookups on the
 * parsed result and the inputs it rejects with IOException. The manifest helper wraps an asset
 * list in a fixed header of schema versions, path base and image and LUT decode contracts. Each
 * test varies only the assets or one header field.
 */
package com.mm.camera.filtercore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;

public class MMFilterCoreAssetManifestTest {
    /**
     * The header as written parses, as the first test shows; each refusal case changes one piece
     * of it.
     */
    private static String manifest(String assets) {
        return "{\"schema_version\":2,\"source_recipe_schema_version\":1,"
                + "\"path_base\":\"CCDCamera/Resources\","
                + "\"image_decode_contract\":{\"color_space\":\"srgb\",\"alpha_mode\":\"premultiplied\","
                + "\"pixel_formats\":[\"rgba8888\",\"bgra8888\"]},"
                + "\"lut_decode_contract\":{\"component_type\":\"float32\",\"channel_order\":\"rgb\","
                + "\"byte_order\":\"native\"},\"assets\":[" + assets + "]}";
    }

    @Test
    public void parsesEntriesInManifestOrder() throws IOException {
        MMFilterCoreAssetManifest parsed = MMFilterCoreAssetManifest.parse(manifest(
                "{\"name\":\"grain\",\"kind\":\"image\",\"path\":\"textures/grain.png\"},"
                        + "{\"name\":\"clock\",\"kind\":\"dynamic_image\",\"provider\":\"timestamp\"}"));
        assertEquals(2, parsed.size());
        // The result follows the order of the names asked for: clock comes first here, though
        // grain is listed first in the manifest. The kind "dynamic_image" reads as
        // Kind.DYNAMIC_IMAGE.
        assertEquals(MMFilterCoreAssetManifest.Kind.DYNAMIC_IMAGE,
                parsed.entriesFor(Arrays.asList("clock", "grain")).get(0).kind);
        // A name that is absent throws rather than returning null.
        assertThrows(IOException.class, () -> parsed.requiredEntry("missing"));
    }

    @Test
    public void refusesBrokenContractsAndPaths() {
        // Only schema_version differs from the accepted header; version 3 is refused.
        assertThrows(IOException.class, () -> MMFilterCoreAssetManifest.parse(
                manifest("{\"name\":\"a\",\"kind\":\"image\",\"path\":\"a.png\"}").replace("\"schema_version\":2", "\"schema_version\":3")));
        // A path with a ".." segment is refused.
        assertThrows(IOException.class, () -> MMFilterCoreAssetManifest.parse(
                manifest("{\"name\":\"a\",\"kind\":\"image\",\"path\":\"luts/../a.png\"}")));
        // A provider field on a lut_cube entry is refused; above, provider appears only on the
        // dynamic_image entry.
        assertThrows(IOException.class, () -> MMFilterCoreAssetManifest.parse(
                manifest("{\"name\":\"a\",\"kind\":\"lut_cube\",\"path\":\"a.cube\",\"provider\":\"p\"}")));
        // An empty assets array is refused.
        assertThrows(IOException.class, () -> MMFilterCoreAssetManifest.parse(manifest("")));
    }
}
