package app.camera;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/** Opens a sample author's platform profile. */
public final class AuthorIntentLauncher {
    private AuthorIntentLauncher() {
    }

    /** The links that can open the platform: its profile link when it is https with a host. */
    public static List<Uri> communityPairingCandidates(AuthorPlatform platform) {
        List<Uri> candidates = new ArrayList<>();
        Uri uri = Uri.parse(platform.url == null ? "" : platform.url.trim());
        if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null) {
            candidates.add(uri);
        }
        return candidates;
    }

    /** Starts the first candidate that an installed app can view; does nothing when none can. */
    public static void openCommunityPairing(Activity activity, AuthorPlatform platform) {
        for (Uri uri : communityPairingCandidates(platform)) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return;
            } catch (ActivityNotFoundException e) {
                // Try the next link.
            }
        }
    }
}
