/*
 * Turns pasted text into a list of checked web media URLs and expands .pls playlists into their
 * entries. inputs pulls http(s) URLs out of the text, normalizing YouTube links and keeping .pls
 * links as they are. resolve then fetches each .pls through a Fetcher, parses its [playlist]
 * section and caps the combined list. fetch follows redirects itself, limits the body size and
 * decodes it with the declared charset. Failures carry a text key such as playlistLimit,
 * playlistInvalid or playlistNetwork.
 */
package hu.landalio.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SourceResolver {
    /**
     * 1 MiB cap, enforced while downloading and again on the UTF-8 size of the text being parsed.
     */
    static final int MAX_BYTES = 1_048_576;
    /**
     * Caps the URLs found in pasted text, the entry numbers in a playlist and the total resolve
     * returns.
     */
    static final int MAX_ENTRIES = 500;
    static final Pattern URL = Pattern.compile("https?://[^\\s<>\"'()]+", Pattern.CASE_INSENSITIVE);
    /**
     * File3 gives number 3; File0 and File03 don't match because the first digit must be 1 to 9,
     * and parse then ignores such keys.
     */
    static final Pattern FILE = Pattern.compile("(?i)file([1-9][0-9]*)");

    /**
     * The key doubles as the exception message.
     */
    static final class Failure extends IOException {
        final String key;
        Failure(String key) {
            super(key);
            this.key = key;
        }
    }

    static final class Document {
        final String text;
        final String url;
        Document(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }

    /**
     * Lets resolve take fetch or any other way of getting a document for a URL.
     */
    interface Fetcher {
        Document fetch(String url) throws IOException;
    }

    static String webUrl(String value) {
        try {
            URI uri = new URI(value.trim());
            // Only http or https with a host, no user info and no fragment is accepted; any parse
            // error, including a null value, ends as IllegalArgumentException.
            if (
                (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) ||
                uri.getHost() == null ||
                uri.getUserInfo() != null ||
                uri.getFragment() != null ||
                uri.getPort() > 65535
            ) throw new Exception();
            // Non-ASCII characters come back escaped.
            return uri.toASCIIString();
        } catch (Exception error) {
            throw new IllegalArgumentException("Invalid HTTP URL");
        }
    }

    static boolean pls(String value) {
        try {
            // Judged by path alone, case-insensitively, so "x.PLS?a=1" counts as a playlist.
            return new URI(value).getPath().toLowerCase(Locale.ROOT).endsWith(".pls");
        } catch (Exception error) {
            return false;
        }
    }

    static boolean youtube(String value) {
        try {
            String host = new URI(value).getHost().toLowerCase(Locale.ROOT);
            // The dot in ".youtube.com" keeps hosts such as notyoutube.com out; a URI without a
            // host throws and returns false.
            return host.equals("youtu.be") || host.equals("youtube.com") || host.endsWith(".youtube.com");
        } catch (Exception error) {
            return false;
        }
    }

    static String mediaUrl(String value) {
        // YouTube links go straight to normalization; other links are checked, and a .pls link is
        // refused so a playlist can't name another playlist.
        if (youtube(value)) return YouTubeLink.normalize(value);
        String url = webUrl(value);
        if (pls(url)) throw new IllegalArgumentException("Nested PLS");
        // webUrl trims the value, so a link that only failed to parse because of surrounding
        // spaces is tested again.
        return youtube(url) ? YouTubeLink.normalize(url) : url;
    }

    static List<String> inputs(String text) {
        List<String> result = new ArrayList<>();
        Matcher matcher = URL.matcher(text == null ? "" : text);
        while (matcher.find()) {
            String value = matcher.group();
            String item = youtube(value)
                ? YouTubeLink.normalize(value)
                : webUrl(value);
            // Playlist links are kept for resolve; an invalid URL throws instead of being skipped.
            if (!pls(item)) item = mediaUrl(item);
            result.add(item);
            // Checked after adding, so the 501st URL is the one that fails.
            if (result.size() > MAX_ENTRIES) throw new IllegalArgumentException("Too many sources");
        }
        // Null or URL-free text is rejected.
        if (result.isEmpty()) throw new IllegalArgumentException("Missing source");
        return result;
    }

    static List<String> resolve(List<String> sources, Fetcher fetcher) throws IOException {
        List<String> result = new ArrayList<>();
        for (String source : sources) {
            // An interrupted thread stops between sources, before any further fetch.
            interrupted();
            if (pls(source)) {
                Document document = fetcher.fetch(source);
                // Entries resolve against document.url, the final address after redirects.
                result.addAll(parse(document.text, document.url));
            } else {
                result.add(mediaUrl(source));
            }
            // The limit applies to the combined total, so two playlists of 300 entries fail after
            // the second.
            if (result.size() > MAX_ENTRIES) throw new Failure("playlistLimit");
        }
        return result;
    }

    static List<String> parse(String text, String baseUrl) throws Failure {
        if (text == null || text.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES) {
            throw new Failure("playlistLimit");
        }
        TreeMap<Integer, String> entries = new TreeMap<>();
        boolean playlist = false;
        boolean section = false;
        Integer declared = null;
        // A byte-order mark is dropped, lines split on LF or CRLF, and lines starting with ; or #
        // are skipped.
        for (String line : text.replace("\ufeff", "").split("\\r?\\n")) {
            String value = line.trim();
            if (value.isEmpty() || value.startsWith(";") || value.startsWith("#")) continue;
            if (value.startsWith("[")) {
                // section tracks whether the current section is [playlist]; playlist records
                // whether one was ever seen, and keys in other sections are ignored.
                section = value.equalsIgnoreCase("[playlist]");
                playlist |= section;
                continue;
            }
            if (!section) continue;
            int index = value.indexOf('=');
            if (index < 0) continue;
            String key = value.substring(0, index).trim();
            String item = value.substring(index + 1).trim();
            Matcher match = FILE.matcher(key);
            try {
                if (match.matches()) {
                    int number = Integer.parseInt(match.group(1));
                    // A repeated number or one above 500 is invalid; a number too large for int
                    // fails parsing and also becomes playlistInvalid.
                    if (number > MAX_ENTRIES || entries.containsKey(number)) {
                        throw new Failure("playlistInvalid");
                    }
                    entries.put(number, mediaUrl(new URI(webUrl(baseUrl)).resolve(item).toString()));
                } else if (key.equalsIgnoreCase("NumberOfEntries")) {
                    // A non-numeric count becomes playlistInvalid; a count outside 1 to 500
                    // becomes playlistLimit.
                    declared = Integer.valueOf(item);
                    if (declared < 1 || declared > MAX_ENTRIES) {
                        throw new Failure("playlistLimit");
                    }
                }
            } catch (Failure error) {
                // Rethrown so its own key survives; every other exception becomes playlistInvalid.
                throw error;
            } catch (Exception error) {
                throw new Failure("playlistInvalid");
            }
        }
        // Gaps are allowed, so File1 and File3 with NumberOfEntries=2 pass; the TreeMap returns
        // entries ordered by number.
        if (!playlist || entries.isEmpty() || (declared != null && declared != entries.size())) {
            throw new Failure("playlistInvalid");
        }
        return new ArrayList<>(entries.values());
    }

    static void interrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
    }

    static Document fetch(String source) throws IOException {
        String current = webUrl(source);
        // Six requests at most, the first plus five redirects; a sixth redirect falls through to
        // playlistNetwork.
        for (int redirect = 0; redirect <= 5; redirect++) {
            interrupted();
            HttpURLConnection connection = (HttpURLConnection) new URL(current).openConnection();
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(15_000);
            // Redirects are followed here so each Location passes webUrl and stays http or https.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "audio/x-scpls, text/plain, */*");
            try {
                int code = connection.getResponseCode();
                if (code == HttpURLConnection.HTTP_MOVED_PERM ||
                    code == HttpURLConnection.HTTP_MOVED_TEMP ||
                    code == HttpURLConnection.HTTP_SEE_OTHER ||
                    code == 307 ||
                    code == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new Failure("playlistNetwork");
                    // Relative Location values resolve against the current URL.
                    current = webUrl(new URI(current).resolve(location).toString());
                    continue;
                }
                if (code < 200 || code >= 300) throw new Failure("playlistNetwork");
                // An unknown length is -1, so only a declared oversize is refused early; the read
                // loop enforces the rest.
                if (connection.getContentLengthLong() > MAX_BYTES) {
                    throw new Failure("playlistLimit");
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int bytes;
                    while ((bytes = input.read(buffer)) != -1) {
                        interrupted();
                        // Checked before writing, so the buffer never holds more than MAX_BYTES.
                        if (output.size() + bytes > MAX_BYTES) throw new Failure("playlistLimit");
                        output.write(buffer, 0, bytes);
                    }
                }
                Charset charset = StandardCharsets.UTF_8;
                String type = connection.getContentType();
                if (type != null) {
                    Matcher matcher = Pattern.compile(
                        "(?i)charset=\"?([^;\"\\s]+)"
                    ).matcher(type);
                    // An optionally quoted charset parameter is used; an unknown name leaves
                    // UTF-8.
                    if (matcher.find()) {
                        try {
                            charset = Charset.forName(matcher.group(1));
                        } catch (Exception ignored) {}
                    }
                }
                return new Document(new String(output.toByteArray(), charset), current);
            } catch (URISyntaxException | IllegalArgumentException error) {
                throw new Failure("playlistInvalid");
            } finally {
                // Runs on every path, including the continue after a redirect.
                connection.disconnect();
            }
        }
        throw new Failure("playlistNetwork");
    }
}
