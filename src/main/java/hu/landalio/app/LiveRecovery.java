package hu.landalio.app;

import java.io.File;

final class LiveRecovery {
    /**
     * The recording's name inside the job folder; it stays there when saving fails.
     */
    static final String RECORDING = "live-recording.ts";

    static boolean retained(File jobFolder) {
        return playable(new File(jobFolder, RECORDING));
    }

    /**
     * A recording is worth decoding only when it is a file with some data in it.
     */
    static boolean playable(File file) {
        return file.isFile() && file.length() > 0;
    }
}
