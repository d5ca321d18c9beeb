/*
 * Holds the panel's fixed folder and turns catalog modes and stream requests into panel paths and
 * api.php action names. trustedEndpoint accepts only https urls on the panel host, on the default
 * port, with no user info, under /apps/tv/. contentUrl validates each part before joining it onto
 * that folder. The mode names here are "live", "movies" and "series", while contentUrl takes
 * "movie" in the singular.
 */
package tv.lannerex.nativepilot;

import android.net.Uri;

/** The service's one panel folder and the api.php actions of each catalog mode. */
public final class AppConfig {
    /**
     * The trailing slash lets contentUrl append "stream/..." directly without adding a separator.
     */
    private static final String BASE = "https://streamhub.example/apps/tv/";

    private AppConfig() {}

    /** Only https on the panel host, without user info or a port of its own, under /apps/tv/. */
    public static boolean trustedEndpoint(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        // Uri.getPort returns -1 when no port is written, so both an implicit port and an explicit
        // 443 pass. The path must start with "/apps/tv/" including its slash, so a path like
        // "/apps/tvx" fails.
        return "https".equalsIgnoreCase(uri.getScheme()) && "streamhub.example".equalsIgnoreCase(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null
                && path != null && path.startsWith("/apps/tv/");
    }

    /** For example contentUrl("movie", "42", "mp4") gives .../apps/tv/stream/movie/42.mp4. */
    public static String contentUrl(String kind, String id, String ext) {
        // String.matches tests the whole string, so "42 " or "4/2" fail. A kind, id or extension
        // therefore can never add path segments or query text to the url.
        if (kind == null || !kind.matches("live|movie|series")) throw new IllegalArgumentException("invalid kind");
        if (id == null || !id.matches("[0-9]{1,15}")) throw new IllegalArgumentException("invalid id");
        if (ext == null || !ext.matches("[A-Za-z0-9]{2,8}")) throw new IllegalArgumentException("invalid extension");
        return BASE + "stream/" + kind + "/" + id + "." + ext;
    }

    public static String categoriesAction(String mode) {
        // A switch on a null String throws NullPointerException before any case is tried. Any
        // other unknown mode throws IllegalArgumentException.
        switch (mode) {
            case "live": return "live_categories";
            case "movies": return "vod_categories";
            case "series": return "series_categories";
            default: throw new IllegalArgumentException("invalid mode");
        }
    }

    public static String catalogAction(String mode) {
        switch (mode) {
            case "live": return "live_streams";
            case "movies": return "vod_streams";
            case "series": return "series";
            default: throw new IllegalArgumentException("invalid mode");
        }
    }
}
