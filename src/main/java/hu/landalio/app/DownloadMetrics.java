/*
 * Turns marked JSON lines from the download tool's output into progress, size and remaining-time
 * text for notifications. The templates make the tool print an INFO line before each download and
 * PROGRESS lines during it. accept parses these into per-stream Parts keyed by format id, and each
 * INFO line resets them. percent, details and remaining add the Parts up, and fileReady overrides
 * the name and size once the output file exists. The shared state is read and written only under
 * the object's lock.
 */
package hu.landalio.app;

import android.content.Context;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DownloadMetrics {
    /**
     * The "|0" and "|-1" fallbacks keep missing fields numeric.
     */
    static final String PROGRESS_TEMPLATE = "download:" + DownloadMetrics.PROGRESS
            + "{\"id\":%(info.format_id)j,\"filename\":%(progress.filename)j,"
            + "\"status\":%(progress.status)j,"
            + "\"downloaded\":%(progress.downloaded_bytes|0)j,"
            + "\"total\":%(progress.total_bytes,progress.total_bytes_estimate|0)j,"
            + "\"exact\":%(progress.total_bytes|0)j,"
            + "\"eta\":%(progress.eta|-1)j,"
            + "\"speed\":%(progress.speed|0)j}";
    /**
     * streams lists each requested format of a merged download and defaults to an empty array.
     * filesize is exact, while filesize_approx is an estimate.
     */
    static final String INFO_TEMPLATE = "before_dl:" + DownloadMetrics.INFO
            + "{\"filename\":%(_filename)j,"
            + "\"id\":%(format_id)j,"
            + "\"total\":%(filesize,filesize_approx|0)j,"
            + "\"exact\":%(filesize|0)j,\"streams\":"
            + "%(requested_formats.:.{format_id,filesize,filesize_approx}|[])j}";
    static final String PROGRESS = "__YT_PROGRESS__";
    static final String INFO = "__YT_INFO__";

    /**
     * A total of zero or less means unknown. exact is false when the total is only an estimate.
     */
    private static final class Part {
        long total, downloaded;
        boolean exact, finished;
    }

    private final MediaKind kind;
    private final Map<String, Part> parts = new LinkedHashMap<>();
    /**
     * current is the id from the latest progress line. It stays empty until one arrives.
     */
    private String filename = "", current = "";
    /**
     * Stays -1 until fileReady records the real file size.
     */
    private long finalSize = -1;
    private double eta = -1, speed;

    DownloadMetrics(MediaKind kind) { this.kind = kind; }

    /**
     * Returns 1 for an INFO line, 2 for a PROGRESS line, and 0 for other lines or unparsable JSON.
     */
    synchronized int accept(String line) {
        if (line == null) return 0;
        try {
            if (line.startsWith(INFO)) {
                JSONObject metadata = new JSONObject(line.substring(INFO.length()));
                String name = name(metadata.optString("filename", ""));
                if (!name.isEmpty()) filename = target(name);
                // Each INFO line starts a new download, so earlier parts and timing are dropped.
                parts.clear();
                current = "";
                eta = -1;
                speed = 0;
                finalSize = -1;
                JSONArray streams = metadata.optJSONArray("streams");
                if (streams != null && streams.length() > 0) {
                    for (int index = 0; index < streams.length(); index++) {
                        JSONObject item = streams.optJSONObject(index);
                        if (item == null) continue;
                        Part part = new Part();
                        // A stream with filesize 0 and filesize_approx 5000 gets a total of 5000
                        // and exact false.
                        part.exact = bytes(item, "filesize") > 0;
                        part.total = part.exact
                                ? bytes(item, "filesize")
                                : bytes(item, "filesize_approx");
                        parts.put(item.optString(
                                "format_id", "stream-" + index), part);
                    }
                } else {
                    // A download without streams becomes one part, keyed by its format id, from
                    // the top-level sizes.
                    Part part = new Part();
                    part.total = bytes(metadata, "total");
                    part.exact = bytes(metadata, "exact") > 0;
                    parts.put(metadata.optString("id", "source"), part);
                }
                return 1;
            }
            if (!line.startsWith(PROGRESS)) return 0;
            JSONObject progress = new JSONObject(line.substring(PROGRESS.length()));
            String id = progress.optString("id", "");
            // When no usable format id is printed, the filename or "source" serves as the key.
            if (id.isEmpty() || id.equals("NA")) {
                id = progress.optString("filename", "source");
            }
            Part part = parts.get(id);
            // Before any progress arrives, a lone INFO part is re-keyed to the id progress uses,
            // such as a filename, so its size is not lost.
            if (part == null && parts.size() == 1 && current.isEmpty()) {
                Part first = parts.values().iterator().next();
                parts.clear();
                parts.put(id, first);
                part = first;
            }
            if (part == null) {
                part = new Part();
                parts.put(id, part);
            }
            current = id;
            if (filename.isEmpty()) {
                String name = name(progress.optString("filename", ""));
                if (!name.isEmpty()) {
                    // Removes a format infix before the extension, so "clip.f137.mp4" becomes
                    // "clip.mp4" before target drops ".mp4".
                    filename = target(name.replaceFirst("\\.f[^.]+(?=\\.[^.]+$)", ""));
                }
            }
            long total = bytes(progress, "total");
            long downloaded = bytes(progress, "downloaded");
            // Only a positive total replaces the stored one, so a line without a size keeps the
            // INFO estimate.
            if (total > 0) {
                part.total = total;
                part.exact = bytes(progress, "exact") > 0;
            }
            part.downloaded = downloaded;
            part.finished = "finished".equals(progress.optString("status"));
            // A finished part's downloaded byte count becomes its exact total.
            if (part.finished && downloaded > 0) {
                part.total = downloaded;
                part.exact = true;
            }
            eta = number(progress, "eta", -1);
            speed = Math.max(0, number(progress, "speed", 0));
            return 2;
        } catch (JSONException | RuntimeException ignored) {
            return 0;
        }
    }

    private static double number(JSONObject object, String key, double fallback) {
        double value = object.optDouble(key, fallback);
        // NaN and infinities fall back as if the key were missing.
        return Double.isFinite(value) ? value : fallback;
    }

    private static long bytes(JSONObject object, String key) {
        double value = number(object, key, 0);
        // Anything outside the open range from 0 to Long.MAX_VALUE becomes 0, which means unknown.
        // Fractions are truncated.
        return value > 0 && value < (double) Long.MAX_VALUE
                ? (long) value : 0;
    }

    private static String name(String path) {
        return path.isEmpty() || path.equals("NA") || path.equals("null")
                ? "" : new File(path).getName().replaceAll("[\\p{Cntrl}]", "_");
    }

    private String target(String name) {
        int index = name.lastIndexOf('.');
        // An index above 0 keeps a name like ".mp3" whole instead of leaving it empty.
        return kind.filename(index > 0 ? name.substring(0, index) : name);
    }

    private long total() {
        if (parts.isEmpty()) return 0;
        long total = 0;
        for (Part part : parts.values()) {
            // One part with an unknown total, or an overflowing sum, makes the whole total unknown
            // (0).
            if (part.total <= 0 || Long.MAX_VALUE - total < part.total) return 0;
            total += part.total;
        }
        return total;
    }

    private long downloaded() {
        long total = 0;
        for (Part part : parts.values()) {
            // Capping each part at its total keeps overshoot from inflating the sum.
            long value = part.total > 0
                    ? Math.min(part.downloaded, part.total) : part.downloaded;
            if (Long.MAX_VALUE - total < value) return Long.MAX_VALUE;
            total += value;
        }
        return total;
    }

    synchronized int percent() {
        long total = total();
        // The result is -1 when the size is unknown and never more than 99. For example, 750 of
        // 1000 bytes gives 75.
        return total > 0
                ? (int) Math.min(99, downloaded() * 100.0 / total) : -1;
    }

    synchronized void fileReady(File file) {
        filename = file.getName();
        finalSize = file.length();
        eta = -1;
        speed = 0;
    }

    synchronized String filename(Context context) {
        return filename.isEmpty()
                ? Texts.t(context, "notificationNameUnknown") : filename;
    }

    synchronized String details(Context context, String state) {
        String size;
        long total = total();
        boolean exact = true;
        // One estimated part is enough to mark the whole total with "≈".
        for (Part part : parts.values()) exact &= part.exact;
        if (finalSize >= 0) {
            size = Texts.t(context, "notificationFileSize") + ": "
                    + formatBytes(context, finalSize);
        } else if (total > 0) {
            size = Texts.t(context, "notificationTransferSize") + ": "
                    + (exact ? "" : "≈ ") + formatBytes(context, total);
        } else {
            size = Texts.t(context, "notificationTransferSize") + ": "
                    + Texts.t(context, "notificationUnknown");
        }
        String eta;
        if (state.equals("completed")) {
            eta = Texts.t(context, "notificationFinished");
        } else if (state.equals("failed") || state.equals("cancelled")) {
            eta = Texts.t(context, "notificationUnavailable");
        } else if (state.equals("checkingStorage")
                || state.equals("reservingStorage")) {
            eta = Texts.t(context, "notificationCalculating");
        } else if (state.equals("downloading") || state.equals("connecting")) {
            double seconds = remaining();
            eta = seconds >= 0
                    ? "≈ " + duration((long) Math.ceil(seconds))
                    : Texts.t(context, "notificationCalculating");
        } else {
            eta = Texts.t(context, "notificationProcessing");
        }
        return Texts.t(context, "notificationFileName") + ": " + filename(context) + "\n"
                + size + "\n" + Texts.t(context, "notificationEta") + ": " + eta;
    }

    /**
     * Adds the tool's eta for the current part to the bytes left in the other unfinished parts
     * divided by speed. For example, an eta of 10 s plus 2,000,000 bytes queued at 500,000 B/s
     * gives 14 s. Any unfinished part of unknown size makes the result -1.
     */
    private double remaining() {
        Part active = parts.get(current);
        if (active == null) return -1;
        boolean unknown = false;
        long queued = 0;
        for (Map.Entry<String, Part> entry : parts.entrySet()) {
            if (entry.getKey().equals(current) || entry.getValue().finished) {
                continue;
            }
            Part part = entry.getValue();
            if (part.total <= 0) unknown = true;
            else queued += Math.max(0, part.total - part.downloaded);
        }
        if (unknown) return -1;
        if (eta >= 0 && (queued == 0 || speed > 0)) {
            return eta + (queued > 0 ? queued / speed : 0);
        }
        long total = total();
        // Without a usable eta, all remaining bytes are divided by the speed.
        return total > 0 && speed > 0 ? (total - downloaded()) / speed : -1;
    }

    static String duration(long seconds) {
        // 3725 seconds gives "1:02:05", and 65 gives "1:05".
        long h = seconds / 3600, m = seconds % 3600 / 60, s = seconds % 60;
        return h > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.ROOT, "%d:%02d", m, s);
    }

    /**
     * The duration and size recorded so far of a live stream, for the queue and the notification.
     */
    static String live(Context context, long bytes, long seconds) {
        return Texts.t(context, "detailDuration") + ": " + duration(seconds) + "\n"
                + Texts.t(context, "notificationFileSize") + ": " + formatBytes(context, bytes);
    }

    static String formatBytes(Context context, long bytes) {
        double value = bytes;
        int unit = 0;
        String[] units = {"B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB"};
        // Divides by 1024 while the value is at least 1024, stopping at EiB. 1536 gives "1.5 KiB"
        // in English and "1,5 KiB" with the Hungarian decimal comma.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        Locale locale = Texts.english(context) ? Locale.ENGLISH : new Locale("hu");
        return String.format(locale, unit == 0 ? "%.0f %s" : "%.1f %s",
                value, units[unit]);
    }
}
