/*
 * Lists the supported output formats, each with its file extension, MIME type and public storage
 * directory. It maps a stored "format" string back to a kind and builds safe file names. Three
 * playlist kinds are told apart from the two media kinds by playlist.
 */
package hu.landalio.app;

import android.os.Environment;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

enum MediaKind {
    AUDIO("mp3", "audio/mpeg", Environment.DIRECTORY_MUSIC),
    VIDEO("mp4", "video/mp4", Environment.DIRECTORY_MOVIES),
    PLS("pls", "audio/x-scpls", Environment.DIRECTORY_MUSIC),
    M3U("m3u", "audio/x-mpegurl", Environment.DIRECTORY_MUSIC),
    M3U8("m3u8", "application/vnd.apple.mpegurl", Environment.DIRECTORY_MUSIC);

    final String extension;
    final String mime;
    final String directory;

    MediaKind(String extension, String mime, String directory) {
        this.extension = extension;
        this.mime = mime;
        this.directory = directory;
    }

    /**
     * Matching ignores case on the extension. Null or unknown text falls back to AUDIO, as does a
     * download without a "format" key in of.
     */
    static MediaKind from(String value) {
        for (MediaKind kind : values()) if (kind.extension.equalsIgnoreCase(value)) return kind;
        return AUDIO;
    }

    boolean playlist() { return this == PLS || this == M3U || this == M3U8; }

    static MediaKind of(JSONObject download) { return from(download.optString("format", "mp3")); }

    String filename(String title) {
        // Path separators, characters reserved in file names and control characters become
        // underscores. A title that is empty after trimming gets the fixed fallback name.
        String safe = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        if (safe.isEmpty()) safe = "YT-Downloader";
        // Trim whole code points until the UTF-8 name fits the filesystem limit.
        while (safe.getBytes(StandardCharsets.UTF_8).length > 220) {
            // Steps back one code point so a surrogate pair is never split. For example, 60
            // four-byte emoji (240 bytes) shrink to 55 (220 bytes). The limit applies before the
            // extension is added.
            safe = safe.substring(0, safe.offsetByCodePoints(safe.length(), -1));
        }
        return safe + "." + extension;
    }
}
