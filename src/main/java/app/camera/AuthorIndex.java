/*
 * Parses author entries into a map keyed by author id. For each author it keeps only the platform
 * links whose key is one of four supported platforms and whose URL is https with a host. The
 * AuthorIndex object itself only holds a key, an author choice, a platform list and an
 * unmodifiable view over a new map of extra links.
 */
package app.camera;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Authors and their social platform links, parsed from JSON. */
public final class AuthorIndex {
    public static final Set<String> SUPPORTED_PLATFORMS;
    static {
        final String[] supported = { "instagram", "xiaohongshu", "douyin", "tiktok" };
        Set<String> d = new HashSet<>();
        Collections.addAll(d, supported);
        SUPPORTED_PLATFORMS =
                java.util.Collections.unmodifiableSet(d);
    }

    public final String key;
    public final ChoiceOption author;
    public final List platforms;
    public final Map extraLinks;

    public AuthorIndex(String key, ChoiceOption author, ArrayList platforms, Map extraLinks) {
        this.key = key;
        this.author = author;
        this.platforms = ExportUtils.ListUtil.copyArrayList(platforms);
        // The new HashMap takes the entries of extraLinks and backs the view, so later changes to
        // the caller's map do not show here.
        this.extraLinks = Collections.unmodifiableMap(new HashMap<>(extraLinks));
    }

    public static HashMap parseAuthors(I1.p_2 array) throws IOException {
        final HashMap result = new HashMap<>();
        for (final Object value : array.elements) {
            final I1.t_2 o = ((I1.q_2) value).getAsJsonObject();
            final String id = o.get("id").getAsString();
            final String ai = o.get("displayName").getAsString();
            final String slotOrUri = o.get("avatarAssetPath").getAsString();
            final ArrayList platforms = new ArrayList<>();
            for (final Object item : o.getAsJsonArray("platforms").elements) {
                final I1.t_2 platformOrPost = ((I1.q_2) item).getAsJsonObject();
                final String platformKey = platformOrPost.get("id").getAsString();
                final String u = platformOrPost.get("profileURL").getAsString();
                if (!SUPPORTED_PLATFORMS.contains(platformKey)) {
                    continue;
                }
                final Uri uri = Uri.parse(u == null ? "" : u.trim());
                if (!"https".equalsIgnoreCase(uri.getScheme())
                        || uri.getHost() == null) {
                    continue;
                }
                final String platformName = platformOrPost.get("displayName").getAsString();
                platforms.add(new AuthorPlatform(platformKey, platformName, u));
            }
            // Authors missing an id, display name or avatar path are skipped after their platforms
            // are parsed; a later entry with the same id replaces the earlier one.
            if (id.isEmpty() || ai.isEmpty() || slotOrUri.isEmpty()) {
                continue;
            }
            final ChoiceOption sampleOrMaterial = new ChoiceOption(
                    id, ai, slotOrUri, o.get("isOfficial").getAsBoolean(), platforms);
            result.put(id, sampleOrMaterial);
        }
        // An empty input, or one where every author is skipped, ends in an IOException rather than
        // an empty map.
        if (result.isEmpty()) {
            throw new IOException("authors");
        }
        return result;
    }

}
