/*
 * Keeps a short-lived browser page snapshot (HTML, user agent, cookie header and optional captured
 * media responses) for a failed download task so that a retry can pass it to yt-dlp. A task
 * qualifies only when its source normalizes to a view_video URL on one of the listed domains and
 * its failure detail maps to status 403. save checks the JSON and writes it atomically to a
 * per-task file under the no-backup directory. prepare reads it back, checks it again, and turns
 * it into a payload file, a Netscape cookie jar and a copied extractor plugin in the work area,
 * deleting the stored snapshot in every handled case. Snapshots expire after LIFETIME, and cleanup
 * drops stale or leftover temporary files.
 */
package hu.landalio.app;

import android.content.Context;

import com.yausername.youtubedl_android.YoutubeDLRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SourceSession {
    /**
     * 20 minutes in milliseconds (1,200,000). MAX_BYTES is 4 MiB (4,194,304); it caps both the
     * HTML length in chars and the serialized snapshot in UTF-8 bytes.
     */
    static final long LIFETIME = 20 * 60 * 1000L;
    static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final String PLUGIN = "source-access/yt_dlp_plugins/extractor/pornhub_session.py";

    /**
     * Returns the listed domain that the lowercased host equals or ends with after a dot. For
     * example, "M.X" under a listed domain yields that domain, but a host that merely ends with
     * the same letters without a dot does not. Null or unlisted hosts give "", which every caller
     * treats as rejection.
     */
    private static String base(String host) {
        if (host == null) return "";
        host = host.toLowerCase(Locale.ROOT);
        for (String domain : new String[] {
                "pornhub.com", "pornhub.net", "pornhub.org",
                "pornhubpremium.com", "pornhubpremium.net", "pornhubpremium.org"
        })
            if (host.equals(domain) || host.endsWith("." + domain)) return domain;
        return "";
    }

    // Normalizes a watch or embed URL to its view_video form, or returns "" if it is not one.
    static String canonical(String text) {
        try {
            URI uri = new URI(text);
            String domain = base(uri.getHost());
            // Only https on a listed domain, with no user-info and the default port, can pass; any
            // other URL yields "".
            if (!"https".equalsIgnoreCase(uri.getScheme()) || domain.isEmpty() || uri.getRawUserInfo() != null
                    || uri.getPort() != -1)
                return "";
            String path = uri.getRawPath();
            String key = "";
            // Both watch paths need exactly one viewkey parameter. "?viewkey=ab&viewkey=cd" counts
            // 2 and is rejected, as is a query with none.
            if ("/view_video.php".equals(path) || "/video/show".equals(path)) {
                int matches = 0;
                String query = uri.getRawQuery();
                if (query != null)
                    for (String part : query.split("&")) {
                        int equals = part.indexOf('=');
                        if (equals >= 0 && part.substring(0, equals).equals("viewkey")) {
                            // The key comes from the raw query and is not decoded, so any
                            // percent-escape fails the pattern check below.
                            key = part.substring(equals + 1);
                            matches++;
                        }
                    }
                if (matches != 1) return "";
            } else if (path != null && path.startsWith("/embed/"))
                key = path.substring(7);
            else
                return "";
            // Limits keys to 1–80 lowercase letters and digits, so the key can be appended to the
            // URL without escaping.
            if (!key.matches("[a-z0-9]{1,80}")) return "";
            return "https://www." + domain + "/view_video.php?viewkey=" + key;
        } catch (Exception error) {
            // A null or malformed input ends up here and gives "" like any other rejection.
            return "";
        }
    }

    /**
     * A non-canonical current URL becomes "", whose URI has no host, so the result is false. The
     * target may be any https URL on the same base domain, with any subdomain, as long as it has
     * no user-info and no explicit port.
     */
    static boolean allowedNavigation(String current, String target) {
        try {
            URI first = new URI(canonical(current));
            URI second = new URI(target);
            return !base(first.getHost()).isEmpty() && base(first.getHost()).equals(base(second.getHost()))
                    && "https".equalsIgnoreCase(second.getScheme()) && second.getRawUserInfo() == null
                    && second.getPort() == -1;
        } catch (Exception error) {
            return false;
        }
    }

    static boolean recoverable(String source, String detail) {
        // A null detail is treated as "". Only a 403 status on a canonical source counts as
        // recoverable.
        return !canonical(source).isEmpty() && DownloadRecovery.status(detail == null ? "" : detail) == 403;
    }

    static JSONObject failedTask(Context context, String id) {
        // A null or empty id returns at once. Otherwise the queue is scanned in order, and the
        // first failed, recoverable task with this id is returned, or null if there is none.
        if (id == null || id.isEmpty()) return null;
        JSONArray queue = DownloadStore.queue(context);
        for (int index = 0; index < queue.length(); index++) {
            JSONObject task = queue.optJSONObject(index);
            if (task != null && id.equals(task.optString("id")) && "failed".equals(task.optString("state"))
                    && recoverable(task.optString("source"), task.optString("detail")))
                return task;
        }
        return null;
    }

    private static File directory(Context context) {
        // The no-backup directory keeps stored cookies out of automatic backups.
        return new File(context.getNoBackupFilesDir(), "source-sessions");
    }

    static File file(Context context, String id, String source) throws Exception {
        String url = canonical(source);
        // Ids are limited to 1–128 letters, digits and hyphens. Both checks throw, so callers must
        // expect an IOException for bad input.
        if (url.isEmpty() || id == null || !id.matches("[a-zA-Z0-9-]{1,128}"))
            throw new IOException("Invalid source task");
        // The file name is the 64-hex-digit SHA-256 of the canonical URL, a newline and the id.
        // Each id/source pair maps to one file, and differently spelled sources that normalize
        // alike share it.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((url + "\n" + id).getBytes(StandardCharsets.UTF_8));
        StringBuilder name = new StringBuilder();
        // Masking with 0xff prints negative bytes unsigned, so -1 becomes "ff" rather than a
        // longer sign-extended form.
        for (byte value : hash) name.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return new File(directory(context), name + ".json");
    }

    static void validate(JSONObject object, String source, long now) throws Exception {
        for (String key : new String[] { "url", "html", "agent", "cookies" })
            if (!(object.opt(key) instanceof String)) throw new IOException("Invalid page data");
        String requested = canonical(source);
        String saved = canonical(object.getString("url"));
        String html = object.getString("html");
        String agent = object.getString("agent");
        String cookies = object.getString("cookies");
        // A missing created stamp reads as 0 and is rejected. The age must satisfy 0 <= now -
        // created <= LIFETIME; with now 1,300,000 and created 50,000, the age 1,250,000 is too
        // old. CR and LF are refused because the agent becomes a header value and the cookies
        // become tab- and line-separated jar entries.
        long created = object.optLong("created", 0);
        if (requested.isEmpty() || !requested.equals(saved) || created <= 0 || created > now
                || now - created > LIFETIME || html.isEmpty() || html.length() > MAX_BYTES
                || agent.trim().isEmpty() || agent.length() > 1024 || cookies.length() > 65536
                || agent.contains("\r") || agent.contains("\n") || cookies.contains("\r")
                || cookies.contains("\n"))
            throw new IOException("Invalid or expired page data");
        // responses is optional; when present it must be an object mapping URLs to arrays.
        Object responses = object.opt("responses");
        if (responses != null && !(responses instanceof JSONObject))
            throw new IOException("Invalid media responses");
        if (responses instanceof JSONObject) {
            JSONObject media = (JSONObject) responses;
            for (Iterator<String> keys = media.keys(); keys.hasNext(); ) {
                String url = keys.next();
                // A malformed key makes new URI throw here, and the whole snapshot is rejected.
                URI uri = new URI(url);
                if (!allowedNavigation(requested, url)
                        || !"/video/get_media".equals(uri.getRawPath())
                        || !(media.opt(url) instanceof JSONArray))
                    throw new IOException("Invalid media response");
            }
        }
        // This final byte count covers responses and multi-byte characters that the HTML
        // char-length check does not catch.
        if (object.toString().getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw new IOException("Page data is too large");
    }

    static void save(Context context, String id, String source, JSONObject page,
                     String cookie, String agent) throws Exception {
        // The page is copied through its string form, so the caller's object is left unchanged.
        JSONObject data = new JSONObject(page.toString());
        data.put("created", System.currentTimeMillis()).put("agent", agent)
                .put("cookies", cookie == null ? "" : cookie).put("task", id);
        // The page must already carry a url that normalizes to the same value as source, or
        // validation throws before anything is written.
        validate(data, source, System.currentTimeMillis());
        // The stored url is replaced with the canonical form only after validation has passed.
        data.put("url", canonical(source));
        File target = file(context, id, source);
        File root = directory(context);
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("Cannot save page data");
        // The temporary file is created in the target directory so the atomic move is a rename on
        // the same filesystem; readers see either the old file or the complete new one.
        File temporary = File.createTempFile("page-", ".tmp", root);
        try {
            Files.write(temporary.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
            Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing;
            // after a failure it removes the partial write.
            temporary.delete();
        }
    }

    static void remove(Context context, String id, String source) {
        try {
            // Best effort: an invalid id or source makes file() throw, and the exception is
            // swallowed.
            file(context, id, source).delete();
        } catch (Exception ignored) {
        }
    }

    static void clear(Context context) {
        File[] files = directory(context).listFiles();
        // Deletes every regular file, including snapshots that have not expired yet.
        if (files != null) for (File file : files) if (file.isFile()) file.delete();
    }

    static void cleanup(Context context) {
        long now = System.currentTimeMillis();
        File[] files = directory(context).listFiles();
        if (files != null) for (File file : files)
            if (file.isFile() && (file.getName().endsWith(".tmp") || file.lastModified() > now
                    || now - file.lastModified() > LIFETIME))
                file.delete();
    }

    static Prepared prepare(Context context, String id, String source, File workAreaDir) throws Exception {
        // Returns null when there is no usable snapshot. An invalid id still throws from file()
        // below.
        if (canonical(source).isEmpty()) return null;
        File file = file(context, id, source);
        if (!file.isFile()) return null;
        JSONObject data;
        try {
            // The size is checked before reading, so an oversized file is never loaded into
            // memory.
            if (file.length() > MAX_BYTES) throw new IOException("Page data is too large");
            data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            validate(data, source, System.currentTimeMillis());
            // Confirms that the snapshot's content was saved for this same task id.
            if (!id.equals(data.optString("task"))) throw new IOException("Wrong source task");
        } catch (Exception error) {
            // An unreadable, invalid or expired snapshot is deleted and treated as absent.
            file.delete();
            return null;
        }
        File payload = new File(workAreaDir, "browser-page.json");
        File cookies = new File(workAreaDir, "browser-cookies.txt");
        File pluginRoot = new File(workAreaDir, "browser-plugins");
        String agent = data.getString("agent");
        String cookie = data.getString("cookies");
        // The agent, cookies and task id are kept out of the payload file; the agent and cookies
        // reach yt-dlp only through the separate options below.
        data.remove("agent"); data.remove("cookies"); data.remove("task");
        Files.write(payload.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // Converts the "name=value; ..." cookie header into a Netscape cookie jar for yt-dlp.
        StringBuilder jar = new StringBuilder("# Netscape HTTP Cookie File\n");
        // The canonical www host is used, so every cookie line is scoped to that exact host.
        String host = new URI(canonical(source)).getHost();
        for (String item : cookie.split(";")) {
            item = item.trim();
            int equals = item.indexOf('=');
            // Skips items with no '=' or an empty name, such as "flag" or "=x".
            if (equals <= 0) continue;
            String name = item.substring(0, equals);
            String value = item.substring(equals + 1);
            // Names must be token characters, and values with tabs are dropped because tabs
            // separate jar fields. For example, "a=1; b c=2" keeps only "a", since "b c" contains
            // a space. Each line is host, FALSE, /, TRUE, 0, name, value.
            if (name.matches("[!#$%&'*+.^_`|~a-zA-Z0-9-]+") && !value.contains("\t"))
                jar.append(host).append("\tFALSE\t/\tTRUE\t0\t").append(name).append('\t')
                        .append(value).append('\n');
        }
        Files.write(cookies.toPath(), jar.toString().getBytes(StandardCharsets.UTF_8));
        File plugin = new File(pluginRoot, "browser-session/yt_dlp_plugins/extractor/pornhub_session.py");
        if (!plugin.getParentFile().isDirectory() && !plugin.getParentFile().mkdirs())
            throw new IOException("Cannot prepare source plugin");
        try (InputStream input = context.getAssets().open(PLUGIN)) {
            Files.copy(input, plugin.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The snapshot is deleted only after every work-area file is written, so an exception
        // above leaves it in place for another try until it expires.
        file.delete();
        return new Prepared(payload, cookies, pluginRoot, agent);
    }

    /**
     * Holds the work-area paths and user agent produced by prepare; apply adds them to a yt-dlp
     * request as cookies, user-agent, plugin-directory and extractor-argument options.
     */
    static final class Prepared {
        final File payload;
        final File cookies;
        final File plugins;
        final String agent;

        Prepared(File payload, File cookies, File plugins, String agent) {
            this.payload = payload; this.cookies = cookies; this.plugins = plugins; this.agent = agent;
        }
        void apply(YoutubeDLRequest request) {
            request.addOption("--cookies", cookies.getAbsolutePath());
            request.addOption("--user-agent", agent);
            request.addOption("--plugin-dirs", plugins.getAbsolutePath());
            request.addOption("--extractor-args", "pornhub:browser-session=" + payload.getAbsolutePath());
        }
    }
}
