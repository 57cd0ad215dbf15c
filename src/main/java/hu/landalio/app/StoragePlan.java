/*
 * Estimates three byte counts for a download from a yt-dlp style info object: the downloaded
 * sources, the final output and the peak working space. Any size it cannot bound raises an
 * AudioResult.Failure with storageSizeUnknown.
 */
package hu.landalio.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class StoragePlan {
    static final long MIB = 1024L * 1024L, HEADROOM = 64L * MIB, UNKNOWN_STREAM = 64L * MIB;
    final long source, output, working;

    StoragePlan(long source, long output, long working) {
        this.source = source;
        this.output = output;
        this.working = working;
    }

    static long add(long left, long right) throws AudioResult.Failure {
        // Rejects negative inputs and sums that would overflow a long.
        if (left < 0 || right < 0 || Long.MAX_VALUE - left < right)
            throw new AudioResult.Failure("storageSizeUnknown", "");
        return left + right;
    }

    static long scale(double bytes) throws AudioResult.Failure {
        // Rounds up and rejects NaN, infinity, zero, negatives and anything at or above 2^60.
        if (!Double.isFinite(bytes) || bytes <= 0 || bytes >= (double) (1L << 60))
            throw new AudioResult.Failure("storageSizeUnknown", "");
        return (long) Math.ceil(bytes);
    }

    private static long source(JSONObject format, double duration) throws AudioResult.Failure {
        // An exact filesize is returned unpadded. Otherwise the estimate comes from
        // filesize_approx or tbr, in kbit/s: tbr 1000 for 80 s gives 10,000,000 bytes, padded to
        // 15,000,000 plus 8 MiB, which is 23,388,608. With no estimate but a url or manifest_url
        // the result is 64 MiB; with neither, scale(0) throws.
        double exact = format.optDouble("filesize", 0.0);
        if (exact > 0) return scale(exact);
        double estimate = format.optDouble("filesize_approx", 0.0);
        if (!(estimate > 0)) estimate = format.optDouble("tbr", 0.0) * 1000.0 * duration / 8.0;
        if (!(estimate > 0)
                && (!format.optString("url").trim().isEmpty() || !format.optString("manifest_url").trim().isEmpty()))
            return UNKNOWN_STREAM;
        return add(scale(estimate * 1.5), 8 * MIB);
    }

    static StoragePlan from(JSONObject info, MediaKind kind, String bitrate, boolean optimize)
            throws AudioResult.Failure {
        if (LivePolicy.isLive(info)) return live();
        double duration = info.optDouble("duration", 0.0);
        long source = 0;
        JSONArray formats = info.optJSONArray("requested_formats");
        if (formats != null && formats.length() > 0)
            for (int index = 0; index < formats.length(); index++) {
                JSONObject item = formats.optJSONObject(index);
                if (item == null) throw new AudioResult.Failure("storageSizeUnknown", "");
                source = add(source, source(item, duration));
            }
        else source = source(info, duration);
        // "192K" and "256K" are recognized; any other value, including null, means 320 kbit/s.
        int rate = "192K".equals(bitrate) ? 192 : "256K".equals(bitrate) ? 256 : 320;
        long extracted = 0;
        if (kind == MediaKind.AUDIO || optimize)
            extracted = Double.isFinite(duration) && duration > 0 ? scale(duration * rate * 1000.0 / 8.0) : UNKNOWN_STREAM;
        long output = add(kind == MediaKind.AUDIO ? scale(extracted * 1.25) : add(source, extracted), 8 * MIB);
        // Working space: the sources plus room for intermediate copies of the output.
        long work = kind == MediaKind.VIDEO ? add(output, add(output, output)) : add(output, output);
        // working = source + extra copies + 16 MiB. For audio, an output of 10 MiB with a 20 MiB
        // source needs 20 + 20 + 16 = 56 MiB.
        return new StoragePlan(source, output, add(source, add(work, 16 * MIB)));
    }

    static StoragePlan live() {
        // Live streams have no usable size, so fixed 64, 64 and 128 MiB figures are used.
        return new StoragePlan(UNKNOWN_STREAM, UNKNOWN_STREAM, 2 * UNKNOWN_STREAM);
    }
}
