/*
 * Classifies download failures by reading their exception chains, and runs a download with at most
 * one retry. message joins the texts of the cause chain, and failureLine picks the last line that
 * mentions "error:". status, ipv4Fallback, retryable and key all read from that line. execute
 * calls an Attempt; on a retryable failure it deletes artifacts, pauses and calls it again, asking
 * for IPv4 when the first failure looked like a network fault that carried no HTTP status.
 */
package hu.landalio.app;

import java.net.UnknownHostException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DownloadRecovery {
    interface Attempt<T> {
        T run(boolean ipv4) throws Exception;
    }
    interface Check {
        void run() throws InterruptedException;
    }
    interface Pause {
        void run() throws InterruptedException;
    }
    /**
     * Matches "http", "http error", "status" or "status code" in any case, then colons or spaces,
     * then a three-digit code in group 1; "HTTP Error 429: Too Many Requests" yields 429.
     */
    private static final Pattern HTTP = Pattern.compile("(?:http(?: error)?|status(?: code)?)[: ]+(\\d{3})\\b",
            Pattern.CASE_INSENSITIVE);

    /**
     * Joins the non-blank messages of the error and its causes, outermost first, one per line;
     * when every message is null or blank the result is an empty string.
     */
    static String message(Throwable error) {
        StringBuilder out = new StringBuilder();
        // Only the first eight links of the cause chain are inspected.
        int depth = 0;
        for (Throwable current = error; current != null && depth < 8; depth++, current = current.getCause()) {
            String message = current.getMessage();
            if (message == null || message.trim().isEmpty()) continue;
            if (out.length() > 0) out.append('\n');
            out.append(message);
        }
        return out.toString();
    }

    /**
     * Returns the last line containing "error:" in any case, or the whole text when no line does;
     * for "a\nERROR: x\nb" it returns "ERROR: x".
     */
    private static String failureLine(String text) {
        String result = text;
        for (String line : text.split("\\R")) if (line.toLowerCase(Locale.ROOT).contains("error:")) result = line;
        return result;
    }

    /**
     * Searches only the failure line and keeps the last code matched, so "status 301 then HTTP
     * Error 503" gives 503; 0 means no code was found.
     */
    static int status(String text) {
        int result = 0;
        Matcher matcher = HTTP.matcher(failureLine(text));
        while (matcher.find()) result = Integer.parseInt(matcher.group(1));
        return result;
    }

    private static boolean contains(String haystack, String... needles) {
        for (String needle : needles) if (haystack.contains(needle)) return true;
        return false;
    }

    /**
     * True only when the failure line holds no HTTP status and names a timeout, an unreachable
     * network, a failed name lookup or a dropped connection.
     */
    static boolean ipv4Fallback(Throwable error) {
        String text = message(error);
        String lower = failureLine(text).toLowerCase(Locale.ROOT);
        return status(text) == 0 && contains(lower, "timed out", "timeout", "network is unreachable",
                "no route to host", "failed to resolve", "name resolution",
                "connection reset", "connection aborted");
    }

    static boolean retryable(Throwable error) {
        int depth = 0;
        for (Throwable current = error; current != null && depth < 8; depth++, current = current.getCause())
            if (current instanceof InterruptedException) return false;
        String text = message(error);
        String lower = failureLine(text).toLowerCase(Locale.ROOT);
        // Errors about sign-in, private or blocked videos, region limits, DRM, missing formats, a
        // full disk or a native library that fails to load are never retried, whatever status they
        // carry.
        if (contains(lower, "certificate", "sign in", "sign-in", "confirm you", "private video",
                "video unavailable", "not available in your country", "geo-restricted", "drm protect",
                "requested format is not available", "no space left", "errno 28",
                "dlopen failed", "cannot locate symbol")) {
            return false;
        }
        int status = status(text);
        // When a status is present, only 408, 429, 500, 502, 503 and 504 are retried; a 403 or a
        // 404 is not.
        if (status != 0) return status == 408 || status == 429 || status == 500 ||
                status == 502 || status == 503 || status == 504;
        return ipv4Fallback(error) || contains(lower, "remote end closed", "broken pipe", "connection refused");
    }

    /**
     * Runs check before and after every step, so an InterruptedException from check ends the
     * sequence at that point.
     */
    static <T> T execute(Attempt<T> attempt, Check check, Runnable deleteArtifacts, Pause delay)
            throws Exception {
        check.run();
        try {
            T result = attempt.run(false);
            // This check is inside the try, so an InterruptedException from it is caught as first,
            // rejected by retryable and rethrown unchanged.
            check.run();
            return result;
        } catch (Exception first) {
            check.run();
            if (!retryable(first)) throw first;
            deleteArtifacts.run();
            check.run();
            delay.run();
            check.run();
            try {
                T result = attempt.run(ipv4Fallback(first));
                check.run();
                return result;
            } catch (Exception second) {
                // The identity test is needed because Throwable.addSuppressed throws when an
                // exception is given itself.
                if (second != first) second.addSuppressed(first);
                throw second;
            }
        }
    }

    /**
     * Order matters: phrase matches other than "certificate" come before status codes, and the
     * broad "connection" and "network" match comes last. Returns an empty string when nothing
     * matches.
     */
    static String key(Throwable error, boolean compatible) {
        String text = message(error);
        String lower = failureLine(text).toLowerCase(Locale.ROOT);
        // Because phrase checks run in this order, a failure line that holds both "no space left"
        // and "sign in" maps to storageFull.
        if (contains(lower, "postprocessing:", "ffmpeg not found", "ffprobe not found")) return "processingError";
        if (contains(lower, "no space left", "errno 28")) return "storageFull";
        if (contains(lower, "sign in", "sign-in", "confirm you")) return "signIn";
        if (lower.contains("private video")) return "private";
        if (lower.contains("video unavailable")) return "unavailable";
        if (compatible && lower.contains("requested format is not available")) return "compatibleVideoUnavailable";
        int status = status(text);
        if (status == 401 || status == 403 || status == 451) return "sourceForbidden";
        if (status == 404 || status == 410) return "sourceNotFound";
        if (status == 429) return "sourceBusy";
        if (status >= 500 && status <= 599) return "sourceServerError";
        if (lower.contains("certificate")) return "certificateError";
        if (contains(lower, "unable to download", "timed out", "timeout", "connection", "network",
                "name resolution")) return "networkError";
        // A lookup that fails in Java names only the host, e.g. the engine update's.
        for (Throwable cause = error; cause != null; cause = cause.getCause())
            if (cause instanceof UnknownHostException) return "networkError";
        return "";
    }

    static String diagnostic(Throwable error) {
        String raw = message(error);
        // Strips ANSI color sequences, then prefers the last "error:" line, else the last line
        // with an HTTP status, else the last non-blank line, else the exception's simple class
        // name; the result keeps its last 1000 characters.
        String text = raw.replaceAll("\\u001B\\[[;\\d]*m", "");
        String last = "";
        String status = "";
        String failure = "";
        for (String line : text.split("\\R")) {
            if (line.trim().isEmpty()) continue;
            last = line.trim();
            if (HTTP.matcher(line).find()) status = line.trim();
            if (line.toLowerCase(Locale.ROOT).contains("error:")) failure = line.trim();
        }
        String result = !failure.isEmpty() ? failure : !status.isEmpty() ? status : last;
        if (result.isEmpty()) result = error.getClass().getSimpleName();
        return result.length() > 1000 ? result.substring(result.length() - 1000) : result;
    }
}
