/*
 * Finds the MP4 that yt-dlp reports on a line starting with VideoPolicy.MARKER and accepts it only
 * if it is a non-empty .mp4 file directly inside the stage directory. Without an accepted file, it
 * turns the logs into an AudioResult.Failure with a specific reason.
 */
package hu.landalio.app;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;

final class VideoResult {
    static Output requireMp4(File stage, String stdout, String standardError) throws AudioResult.Failure {
        boolean emptyCandidate = false;
        // Each marker line is parsed on its own, malformed JSON is skipped, and the first
        // acceptable file wins.
        for (String line : (stdout == null ? "" : stdout).split("\\r?\\n")) {
            if (!line.startsWith(VideoPolicy.MARKER)) continue;
            try {
                JSONObject json = new JSONObject(line.substring(VideoPolicy.MARKER.length()));
                // Both sides are compared as canonical paths, so ".." segments or symbolic links
                // pointing outside the stage directory do not match.
                File file = new File(json.getString("file")).getCanonicalFile();
                if (stage.getCanonicalFile().equals(file.getParentFile()) && file.isFile()
                        && file.getName().toLowerCase(Locale.ROOT).endsWith(".mp4")) {
                    if (file.length() != 0) {
                        int height = json.optInt("height", 0);
                        // Heights outside 1 to 16384, or missing ones, are stored as 0.
                        return new Output(file, height > 0 && height <= 16_384 ? height : 0);
                    }
                    // A zero-length match is remembered and the scan continues in case a later
                    // line reports a usable file.
                    emptyCandidate = true;
                }
            } catch (Exception ignored) {}
        }
        String raw = AudioResult.boundedLog(stdout, standardError);
        // The live-stream filter message takes priority over the empty-file and missing-file
        // reasons.
        if (raw.toLowerCase(Locale.ROOT).contains("does not pass filter (" + AudioResult.FILTER + ")")) {
            // yt-dlp rejected a live stream.
            throw new AudioResult.Failure("liveUnsupported", "");
        }
        if (emptyCandidate) throw new AudioResult.Failure("emptyMp4", "");
        throw new AudioResult.Failure("noMp4", AudioResult.lastLine(raw));
    }

    static final class Output {
        final File file;
        final int height;

        Output(File file, int height) {
            this.file = file;
            this.height = height;
        }
    }
}
