/*
 * Picks the finished MP3 from a download directory, or turns the directory contents and the tool's
 * captured output into a keyed Failure that says why no usable MP3 exists. Files are scanned in
 * name order, and the first non-empty .mp3 wins. Empty MP3s and non-empty source-format files only
 * decide which failure is raised. Log checks come before directory checks, so a size-limit or
 * filter message outranks an empty or unconverted file.
 */
package hu.landalio.app;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

final class AudioResult {
    static final String FILTER = "!is_live";

    /**
     * The key selects the reason shown to the user. The diagnostic carries a log excerpt and is
     * empty when the key explains enough.
     */
    static final class Failure extends IOException {
        final String key;
        final String diagnostic;
        Failure(String key, String diagnostic) {
            super(key);
            this.key = key;
            this.diagnostic = diagnostic;
        }
    }

    static File requireMp3(File dir, String stdout, String stderr) throws Failure {
        File[] files = dir.listFiles(File::isFile);
        // listFiles gives null when dir cannot be listed as a directory.
        if (files == null) throw new Failure("noMp3", "");
        // Sorting by name makes the choice repeatable when several MP3s exist: "a.mp3" is returned
        // before "b.mp3".
        Arrays.sort(files, Comparator.comparing(File::getName));
        boolean hasPartial = false;
        boolean hasSource = false;
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            if (name.endsWith(".mp3")) {
                if (file.length() > 0L) return file;
                hasPartial = true;
            }
            if (file.length() > 0L && name.matches(".*\\.(m4a|webm|mp4|opus|ogg|wav|aac|flac)$")) {
                hasSource = true;
            }
        }
        String log = boundedLog(stdout, stderr);
        String lower = log.toLowerCase(Locale.ROOT);
        if (lower.contains("larger than max-filesize")
                || lower.contains("exceeds max-filesize")) {
            throw new Failure("sourceTooLarge", "");
        }
        // The filter text must match FILTER exactly, including the parentheses the log prints
        // around it.
        if (lower.contains("does not pass filter (" + FILTER + ")")) {
            throw new Failure("liveUnsupported", "");
        }
        if (hasPartial) {
            throw new Failure("emptyMp3", "");
        }
        if (hasSource) {
            throw new Failure("conversionError", lastLine(log));
        }
        throw new Failure("noMp3", lastLine(log));
    }

    /**
     * Joins both streams and keeps only the last 6000 characters, so the final error lines
     * survive. Shorter logs are trimmed instead.
     */
    static String boundedLog(String stdout, String stderr) {
        String log = (stdout == null ? "" : stdout) + "\n"
                + (stderr == null ? "" : stderr);
        return log.length() > 6000
                ? log.substring(log.length() - 6000)
                : log.trim();
    }

    // Last non-blank line of the log, without ANSI colour codes.
    static String lastLine(String log) {
        String[] lines = log.split("\\r?\\n");
        for (int index = lines.length - 1; index >= 0; index--) {
            String line = lines[index].replaceAll("\\u001B\\[[;\\d]*m", "").trim();
            if (!line.isEmpty()) {
                // A line over 300 characters is cut to its first 300.
                return line.length() > 300 ? line.substring(0, 300) : line;
            }
        }
        return "";
    }
}
