package app.camera;

/** One social platform of a sample author: its id, the name shown on its pill and the profile link. */
public final class AuthorPlatform {
    public final String key;
    public final String title;
    public final String url;

    public AuthorPlatform(String key, String title, String url) {
        this.key = key;
        this.title = title;
        this.url = url;
    }
}
