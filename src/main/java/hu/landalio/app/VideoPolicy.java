package hu.landalio.app;

/** yt-dlp arguments used for video downloads. */
final class VideoPolicy {
    /** Best video with M4A audio when available, otherwise the best audio; falls back to the best
     * combined format. */
    static final String FORMAT = "bv*+(ba[ext=m4a]/ba)/b";
    /** Format sort order: resolution, frame rate, then video and audio bitrate. */
    static final String SORT = "res,fps,vbr,abr";
    /**
     * Prefixes the PRINT line so VideoResult can pick it out from the rest of stdout.
     */
    static final String MARKER = "__YT_FINAL__";

    /** Printed after the final move, so the result file and its height can be read from stdout. */
    static final String PRINT = "after_move:" + MARKER + "{\"file\":%(filepath)j,"
            + "\"height\":%(height|0)j}";

    /**
     * Passed to ffmpeg in the Metadata postprocessor. +faststart moves the MP4 index to the front
     * of the file.
     */
    static final String POSTPROCESSOR_ARGS = "Metadata+ffmpeg_o:-movflags +faststart";
}
