/*
 * Builds ffmpeg argument lists for two-pass loudness normalization. The analysis pass runs
 * loudnorm with JSON output, measured parses that JSON from the log into Stats, and encode feeds
 * those values back into loudnorm, followed by a limiter. Silent input is sent only through the
 * limiter. requireSource finds the downloaded file from log lines that start with SOURCE_MARKER,
 * which the SOURCE_PRINT template emits.
 */
package hu.landalio.app;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Shared audio-processing policy. Silent input skips loudness normalization and only gets the limiter. */
final class AudioPolicy {
    static final String SOURCE_MARKER = "__YT_AUDIO_SOURCE__";
    /**
     * Each printed line is SOURCE_MARKER followed by a JSON object whose "file" member holds the
     * file path.
     */
    static final String SOURCE_PRINT = "after_move:" + SOURCE_MARKER + "{\"file\":%(filepath)j}";

    static final String LIMIT = "alimiter=limit=0.794328:level=false:latency=true";
    static final String TARGET = "loudnorm=I=-16:TP=-2:LRA=11";

    /**
     * Audio output is forced to stereo before declipping; video keeps its channel layout.
     */
    static String prefix(MediaKind kind) {
        String channels = kind == MediaKind.AUDIO ? "aformat=channel_layouts=stereo," : "";
        return channels + "adeclip,";
    }

    /**
     * Analyses only the first audio stream and discards the output through the null muxer, so only
     * the stats written to the log matter.
     */
    static List<String> analysis(File source, MediaKind kind) {
        return Arrays.asList("-hide_banner", "-nostdin", "-y", "-i", source.getAbsolutePath(), "-map", "0:a:0", "-vn",
                "-sn", "-dn", "-af", prefix(kind) + TARGET + ":print_format=json", "-f", "null", "-");
    }

    /**
     * For example, number("-23.5",-99,0) gives -23.5, while "5", NaN or infinity throw; measured
     * turns such a throw into a Failure.
     */
    static double number(String raw, double min, double max) {
        double value = Double.parseDouble(raw);
        if (!Double.isFinite(value) || value < min || value > max) throw new IllegalArgumentException();
        return value;
    }

    static Stats measured(String log) throws AudioResult.Failure {
        try {
            // Uses the last brace pair in the log, so stats printed after other JSON still win. A
            // log with no braces throws here and becomes a Failure.
            JSONObject json = new JSONObject(log.substring(log.lastIndexOf('{'), log.lastIndexOf('}') + 1));
            String i = json.getString("input_i");
            String tp = json.getString("input_tp");
            // An input_i of "-inf", together with an input_tp of "-inf" or below zero, counts as
            // silence, and all other stats are zeroed.
            if (i.equals("-inf") && (tp.equals("-inf") || Double.parseDouble(tp) < 0)) return new Stats(true, 0, 0, 0, 0, 0);
            return new Stats(false, number(i, -99, 0), number(tp, -99, 99), number(json.getString("input_lra"), 0, 99),
                    number(json.getString("input_thresh"), -99, 0), number(json.getString("target_offset"), -99, 99));
        } catch (Exception e) {
            throw new AudioResult.Failure("audioOptimizeError", AudioResult.lastLine(log));
        }
    }

    /**
     * The measured values are appended as Java doubles, for example "measured_I=-23.5", and
     * linear=true asks loudnorm for a single linear gain.
     */
    static String filter(MediaKind kind, Stats stats) {
        return stats.silent ? prefix(kind) + LIMIT
                : prefix(kind) + TARGET + ":measured_I=" + stats.integrated + ":measured_TP=" + stats.tp
                + ":measured_LRA=" + stats.lra + ":measured_thresh=" + stats.threshold + ":offset=" + stats.offset
                + ":linear=true," + LIMIT;
    }

    /**
     * For audio, the mapping and the MP3 codec are added before the bitrate arguments from
     * audioArgs. Video copies its video stream and re-encodes the audio to AAC. Both are resampled
     * to 48 kHz.
     */
    static List<String> encode(File source, File output, MediaKind kind, String quality, Stats stats) {
        List<String> cmd = new ArrayList<>(Arrays.asList("-hide_banner", "-nostdin", "-y", "-i", source.getAbsolutePath()));
        List<String> codec = kind == MediaKind.VIDEO
                ? Arrays.asList("-map", "0:v:0", "-map", "0:a:0", "-c:v", "copy", "-c:a", "aac", "-b:a", "320k", "-movflags", "+faststart")
                : audioArgs(quality);
        if (kind != MediaKind.VIDEO) cmd.addAll(Arrays.asList("-map", "0:a:0", "-vn", "-c:a", "libmp3lame", "-id3v2_version", "3"));
        cmd.addAll(codec);
        cmd.addAll(Arrays.asList("-map_metadata", "0", "-ar", "48000", "-af", filter(kind, stats), output.getAbsolutePath()));
        return cmd;
    }

    /**
     * A marker line is used only if its canonical file is directly inside the directory and is a
     * non-empty regular file. Otherwise only requireMp3's liveUnsupported and sourceTooLarge
     * failures pass through; every other outcome ends in a generic audioOptimizeError.
     */
    static File requireSource(File directory, String log, String output) throws AudioResult.Failure {
        for (String line : (log == null ? "" : log).split("\\r?\\n"))
            if (line.startsWith(SOURCE_MARKER)) try {
                File file = new File(new JSONObject(line.substring(SOURCE_MARKER.length())).getString("file")).getCanonicalFile();
                if (directory.getCanonicalFile().equals(file.getParentFile()) && file.isFile() && file.length() > 0) return file;
            } catch (Exception ignored) {}
        try { AudioResult.requireMp3(directory, log, output); }
        catch (AudioResult.Failure f) { if (f.key.equals("liveUnsupported") || f.key.equals("sourceTooLarge")) throw f; }
        throw new AudioResult.Failure("audioOptimizeError", AudioResult.lastLine(AudioResult.boundedLog(log, output)));
    }

    /**
     * "0" selects VBR quality 0. Only "192K", "256K" and "320K", with an uppercase K, are
     * lowercased and used; anything else, including null or "320k", gives 320k.
     */
    private static List<String> audioArgs(String quality) {
        if ("0".equals(quality)) return Arrays.asList("-q:a", "0");
        return Arrays.asList("-b:a", quality != null && quality.matches("(192|256|320)K")
                ? quality.toLowerCase(Locale.ROOT) : "320k");
    }

    static final class Stats {
        final boolean silent;
        final double integrated, tp, lra, threshold, offset;
        Stats(boolean silent, double integrated, double tp, double lra, double threshold, double offset) {
            this.silent = silent; this.integrated = integrated; this.tp = tp; this.lra = lra;
            this.threshold = threshold; this.offset = offset;
        }
    }
}
