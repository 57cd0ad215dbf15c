/*
 * Collects size, duration and, for video, pixel dimensions and rotation of a saved media file or
 * content URI into a small versioned JSON object, then turns such objects into localized display
 * text. Both read methods start from the same version-stamped object and fill keys only with
 * non-negative values, so a missing key means unknown. Size comes from the file or content
 * provider, and the other values come from a MediaMetadataRetriever. Playlists only get a size.
 */
package hu.landalio.app;

import android.content.Context;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;

final class MediaDetails {
    /**
     * Written into every object; complete rejects an object whose version differs from this.
     */
    static final int VERSION = 1;

    /**
     * The put never throws for a finite int, so the catch is only there because JSONObject
     * declares the exception.
     */
    private static org.json.JSONObject empty() {
        org.json.JSONObject details = new org.json.JSONObject();
        try {
            details.put("version", VERSION);
        } catch (org.json.JSONException ignored) {}
        return details;
    }

    /**
     * Negative values are dropped, so the -1 sentinel from number and from optLong defaults never
     * reaches the object as a stored key.
     */
    private static void put(org.json.JSONObject details, String name, long value) {
        if (value < 0) return;
        try {
            details.put(name, value);
        } catch (org.json.JSONException ignored) {}
    }

    /**
     * A missing metadata key comes back as null, which Long.parseLong rejects, so null,
     * non-numeric and negative text all yield -1.
     */
    private static long number(String value) {
        try {
            long result = Long.parseLong(value);
            return result >= 0 ? result : -1;
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Duration is read for every kind passed in, while width, height and rotation are read only
     * for VIDEO.
     */
    private static void extract(
            android.media.MediaMetadataRetriever metadata, org.json.JSONObject details,
            MediaKind kind) {
        put(details, "durationMs",
                number(metadata.extractMetadata(
                        android.media.MediaMetadataRetriever.METADATA_KEY_DURATION)));
        if (kind != MediaKind.VIDEO) return;
        long width =
                number(metadata.extractMetadata(
                        android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        long height =
                number(metadata.extractMetadata(
                        android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        // Both sides must lie in 1..65536; for example 0×1080 or 100000×720 stores neither width
        // nor height.
        if (width > 0 && height > 0 && width <= 65536 && height <= 65536) {
            put(details, "width", width);
            put(details, "height", height);
        }
        long rotation =
                number(metadata.extractMetadata(
                        android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        // Any other rotation, including an unreadable one (-1), leaves the key absent.
        if (rotation == 0 || rotation == 90 || rotation == 180 || rotation == 270) {
            put(details, "rotation", rotation);
        }
    }

    /**
     * A path that is not a regular file gets no "bytes" key. A retriever failure is swallowed and
     * leaves only the keys stored before it.
     */
    static org.json.JSONObject read(File file, MediaKind kind) {
        org.json.JSONObject details = empty();
        if (file.isFile()) put(details, "bytes", file.length());
        // Playlists are text files, so only their size is recorded.
        if (kind.playlist()) return details;
        // The retriever is released in the finally block whether or not setDataSource or
        // extraction threw.
        android.media.MediaMetadataRetriever metadata = new android.media.MediaMetadataRetriever();
        try {
            metadata.setDataSource(file.getAbsolutePath());
            extract(metadata, details, kind);
        } catch (Exception ignored) {
        } finally {
            try { metadata.release(); } catch (Exception ignored) {}
        }
        return details;
    }

    /**
     * A query failure and a failure to open the descriptor are both swallowed. Either way the
     * object still carries its version and any keys already stored.
     */
    static org.json.JSONObject read(Context context, Uri source, MediaKind kind) {
        org.json.JSONObject details = empty();
        // Any scheme other than content or file returns only the version, with no size.
        if (!"content".equals(source.getScheme()) && !"file".equals(source.getScheme())) return details;
        try (android.database.Cursor cursor = context.getContentResolver().query(
                source, new String[] {OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                put(details, "bytes", cursor.getLong(0));
            }
        } catch (Exception ignored) {}
        // When the descriptor opens, its length overwrites the "bytes" value taken from the query.
        // The try-with-resources closes it even on the early returns below.
        try (android.content.res.AssetFileDescriptor descriptor =
                context.getContentResolver().openAssetFileDescriptor(source, "r")) {
            if (descriptor == null) return details;
            long declared = descriptor.getLength();
            // An unknown length falls back to the size of the underlying file.
            put(details, "bytes", declared >= 0
                    ? declared
                    : descriptor.getParcelFileDescriptor().getStatSize());
            if (kind.playlist()) return details;
            android.media.MediaMetadataRetriever metadata = new android.media.MediaMetadataRetriever();
            try {
                // A known declared length reads just that range of the descriptor from its start
                // offset; otherwise the whole descriptor is read.
                if (descriptor.getDeclaredLength() >= 0) {
                    metadata.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), descriptor.getDeclaredLength());
                } else {
                    metadata.setDataSource(descriptor.getFileDescriptor());
                }
                extract(metadata, details, kind);
            } catch (Exception ignored) {
            } finally {
                try { metadata.release(); } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return details;
    }

    /**
     * Reports true only when the version matches and size is present, and duration too unless the
     * kind is a playlist. VIDEO also needs positive width and height, while rotation is never
     * required.
     */
    static boolean complete(org.json.JSONObject details, MediaKind kind) {
        if (details == null || details.optInt("version") != VERSION) return false;
        if (details.optLong("bytes", -1) < 0) return false;
        if (!kind.playlist() && details.optLong("durationMs", -1) < 0) return false;
        return kind != MediaKind.VIDEO
                || (details.optInt("width") > 0 && details.optInt("height") > 0);
    }

    /**
     * Euclid's algorithm: gcd(1920, 1080) goes 1920,1080 → 1080,840 → 840,240 → 240,120 → 120,0
     * and returns 120.
     */
    private static long gcd(long left, long right) {
        while (right != 0) {
            long previous = left;
            left = right;
            right = previous % right;
        }
        return left;
    }

    /**
     * Tiers compare the longer and the shorter side, so orientation does not matter. For example,
     * 2000×1000 fails Full HD (short side below 1080) and lands on HD. A size above SD but below
     * HD, such as 1100×600, gets the localized custom label.
     */
    static String resolution(Context context, int width, int height) {
        int long_side = Math.max(width, height), short_side = Math.min(width, height);
        String label;
        if (long_side >= 7680 && short_side >= 4320) label = "8K UHD";
        else if (long_side >= 3840 && short_side >= 2160) label = "4K UHD";
        else if (long_side >= 2560 && short_side >= 1440) label = "QHD";
        else if (long_side >= 1920 && short_side >= 1080) label = "Full HD";
        else if (long_side >= 1280 && short_side >= 720) label = "HD";
        else if (long_side <= 1024 && short_side <= 576) label = "SD";
        else label = Texts.t(context, "customResolution");
        // Megapixels use one decimal and the decimal separator of the chosen locale: 1920×1080
        // gives 2073600 / 1e6 ≈ 2.07, shown as "Full HD · 2.1 MP".
        return label + " \u00b7 "
                + String.format(Texts.english(context)
                        ? java.util.Locale.ENGLISH : new java.util.Locale("hu"),
                        "%.1f MP", (double) width * height / 1_000_000.0);
    }

    /**
     * A null object is treated as still loading, while a present object with missing keys shows
     * the unknown text. Lines are joined with newlines in the order size, duration, dimensions,
     * resolution, aspect.
     */
    static String display(Context context, MediaKind kind, org.json.JSONObject raw) {
        org.json.JSONObject details = raw != null ? raw : new org.json.JSONObject();
        String missing = Texts.t(context, raw != null ? "detailsUnknown" : "detailsLoading");
        long bytes = details.optLong("bytes", -1), duration = details.optLong("durationMs", -1);
        StringBuilder text = new StringBuilder()
                .append(Texts.t(context, "detailSize")).append(": ")
                .append(bytes >= 0 ? DownloadMetrics.formatBytes(context, bytes) : missing);
        if (kind.playlist()) return text.toString();
        text.append('\n').append(Texts.t(context, "detailDuration")).append(": ")
                .append(duration >= 0 ? DownloadMetrics.duration(duration / 1000) : missing);
        if (kind == MediaKind.VIDEO) {
            int width = details.optInt("width"), height = details.optInt("height");
            int rotation = details.optInt("rotation");
            // The bounds are symmetric, so the swap below cannot change this flag.
            boolean has = width > 0 && height > 0 && width <= 65536 && height <= 65536;
            // Portrait rotation swaps the displayed sides.
            if (rotation == 90 || rotation == 270) {
                int swap = width;
                width = height;
                height = swap;
            }
            text.append('\n').append(Texts.t(context, "detailDimensions")).append(": ")
                    .append(has ? width + " \u00d7 " + height + " px" : missing);
            text.append('\n').append(Texts.t(context, "detailResolution")).append(": ")
                    .append(has ? resolution(context, width, height) : missing);
            if (has) {
                // Both sides are divided by their greatest common divisor: 1920×1080 with divisor
                // 120 prints 16:9. Swapped 1080×1920 prints 9:16.
                long divisor = gcd(width, height);
                text.append('\n').append(Texts.t(context, "detailAspect")).append(": ")
                        .append(width / divisor).append(':').append(height / divisor);
            }
        }
        return text.toString();
    }
}
