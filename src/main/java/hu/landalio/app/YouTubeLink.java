package hu.landalio.app;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YouTubeLink {
    /**
     * A match stops at whitespace, angle brackets, quotes or parentheses, so surrounding markup is
     * not captured.
     */
    private static final Pattern URL = Pattern.compile(
            "https?://[^\\s<>\"'()]+", Pattern.CASE_INSENSITIVE);
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    private YouTubeLink() {}

    /**
     * Each URL found is normalized separately, so one non-YouTube URL makes the whole call throw;
     * duplicates are kept, and text with no URL throws as well.
     */
    public static List<String> normalizeMany(String raw) {
        List<String> links = new ArrayList<>();
        if (raw != null) {
            Matcher urls = URL.matcher(raw);
            while (urls.find()) links.add(normalize(urls.group()));
        }
        if (links.isEmpty()) throw new IllegalArgumentException("Missing video URL");
        return links;
    }

    public static String normalize(String raw) {
        if (raw == null) throw new IllegalArgumentException("Illessz be egy YouTube-videólinket.");
        String source = raw.trim();
        Matcher candidate = URL.matcher(source);
        // Tries each URL in the trimmed text in order, and one that fails to parse or yields no ID
        // moves on to the next.
        while (candidate.find()) try {
            // URI validates the candidate and splits it into host, path and query.
            URI uri = new URI(candidate.group());
            // Links with user info or an explicit port are rejected.
            if (uri.getUserInfo() != null || uri.getPort() != -1) continue;
            String host = uri.getHost();
            if (host == null) continue;
            host = host.toLowerCase(Locale.ROOT);
            String path = uri.getPath();
            String id = null;
            if (host.equals("youtu.be")) {
                // For example, "/abcdefghijk/" matches, and substring(1, 12) takes "abcdefghijk".
                if (path.matches("/[A-Za-z0-9_-]{11}/?"))
                    id = path.substring(1, 12);
            } else if (host.equals("youtube.com") || host.equals("www.youtube.com")
                    || host.equals("m.youtube.com") || host.equals("music.youtube.com")) {
                // Takes the first v parameter, percent-decoded; the ID pattern below then rejects
                // anything that is not exactly 11 allowed characters.
                if (path.equals("/watch")) {
                    String query = uri.getRawQuery();
                    if (query != null) for (String item : query.split("&")) {
                        String[] pair = item.split("=", 2);
                        if (pair.length == 2 && pair[0].equals("v")) {
                            id = URLDecoder.decode(pair[1], StandardCharsets.UTF_8.name());
                            break;
                        }
                    }
                } else if (path.matches("/(shorts|live|embed)/[A-Za-z0-9_-]{11}/?"))
                    id = path.split("/")[2];
            }
            if (id != null && ID.matcher(id).matches())
                return "https://www.youtube.com/watch?v=" + id;
        } catch (Exception ignored) {}
        throw new IllegalArgumentException("Érvénytelen videólink. YouTube, youtu.be, Shorts vagy YouTube Music linket adj meg.");
    }
}
