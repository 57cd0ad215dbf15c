/*
 * Runs the ffmpeg executable shipped as libffmpeg.so in a child process whose library path covers
 * the app's native libraries and unpacked package libraries. Run and record each start one
 * process, read its merged output and clear their shared fields in finally. Cancel kills whatever
 * is in process, and stopRecording stops a capture gently before forcing it. Each Check call may
 * throw to abort. prepareRuntime keeps the unpacked libc++ identical to the one in the APK.
 */
package hu.landalio.app;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

final class NativeFfmpeg {
    interface Check { void run() throws InterruptedException; }
    interface Progress { void line(String value); }

    private final Context context;
    /**
     * The child started by run or record, killed by cancel.
     */
    private Process process;
    /**
     * The capture started by record; stopRecording only acts on this one.
     */
    private Process recording;
    /**
     * Volatile because it is set under the lock but read without it after the capture exits, to
     * decide whether a non-zero status was caused by the stop.
     */
    private volatile boolean stopRequested;

    NativeFfmpeg(Context context) {
        this.context = context;
    }

    /**
     * The start and assignment in run and record happen under this same lock, so cancel sees
     * either no process or a fully started one.
     */
    synchronized void cancel() {
        if (process != null) process.destroyForcibly();
    }

    synchronized void stopRecording() {
        // A second request while one is pending does nothing, so only one stopper thread is
        // started per capture.
        if (recording == null || stopRequested) return;
        stopRequested = true;
        Process active = recording;
        // Sending "q" asks ffmpeg to finish the output file cleanly.
        try {
            active.getOutputStream().write('q');
            active.getOutputStream().write('\n');
            active.getOutputStream().flush();
        } catch (IOException ignored) {
        }
        // A write failure is ignored and the escalation still runs: 12 seconds to exit on its own,
        // then destroy, then destroyForcibly after 3 more seconds. As a daemon thread it does not
        // keep the process alive.
        Thread killer = new Thread(() -> {
            try {
                if (!active.waitFor(12, TimeUnit.SECONDS)) {
                    active.destroy();
                    if (!active.waitFor(3, TimeUnit.SECONDS)) active.destroyForcibly();
                }
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, "yt-live-stop");
        killer.setDaemon(true);
        killer.start();
    }

    String record(List<String> arguments, Check check, Progress progress) throws Exception {
        // Checked before taking the lock and again inside it, so a cancellation that arrives while
        // waiting for the lock still prevents the start.
        check.run();
        Process active;
        synchronized (this) {
            check.run();
            active = command(arguments).start();
            process = active;
            recording = active;
            stopRequested = false;
        }
        StringBuilder tail = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(active.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only progress keys are forwarded, but every line goes into the tail.
                if (line.startsWith("out_time_") || line.startsWith("total_size=")) {
                    progress.line(line);
                }
                // Trimming happens before appending, so the tail holds about the last 4096
                // characters plus at most one line.
                if (tail.length() > 4096) tail.delete(0, tail.length() - 4096);
                tail.append(line).append('\n');
            }
            int status = active.waitFor();
            // A non-zero exit after stopRecording is expected and is not reported as a failure.
            if (status != 0 && !stopRequested) {
                throw new AudioResult.Failure("liveCaptureFailed", "");
            }
            return tail.toString();
        } finally {
            // Fields are cleared only if they still point to this process, because a later call
            // may already have replaced them.
            active.destroyForcibly();
            synchronized (this) {
                if (process == active) process = null;
                if (recording == active) recording = null;
            }
        }
    }

    void verifyRecording(File file, Check check) throws Exception {
        if (!LiveRecovery.playable(file)) {
            throw new AudioResult.Failure("liveTooShort", "");
        }
        // Decodes the first second into the null muxer with -xerror so any decode error fails the
        // run. Interruption is passed through unchanged, while every other failure becomes
        // liveTooShort.
        try {
            run(Arrays.asList(
                    "-hide_banner", "-loglevel", "error", "-xerror",
                    "-i", file.getAbsolutePath(), "-t", "1", "-f", "null", "-"), check);
        } catch (InterruptedException interrupted) {
            throw interrupted;
        } catch (Exception ignored) {
            throw new AudioResult.Failure("liveTooShort", "");
        }
    }

    /**
     * Throws if the APK copy is missing or empty. Returns early when the unpacked copy exists with
     * the same SHA-256; otherwise it is replaced.
     */
    void prepareRuntime(Check check) throws Exception {
        check.run();
        File nativeCxx =
                new File(context.getApplicationInfo().nativeLibraryDir, "libc++_shared.so");
        File packagedCxx = new File(context.getNoBackupFilesDir(),
                "youtubedl-android/packages/python/usr/lib/libc++_shared.so");
        if (!nativeCxx.isFile() || nativeCxx.length() == 0) {
            throw new IOException("APK C++ runtime is missing");
        }
        if (packagedCxx.isFile()
                && Arrays.equals(
                        digest(nativeCxx, check), digest(packagedCxx, check))) return;
        File parent = packagedCxx.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot prepare C++ runtime directory");
        }
        // The temporary file sits in the target directory so the move can be atomic. Readers see
        // the old file or the whole new one, never a partial copy.
        File temporary = File.createTempFile("cpp-runtime-", ".tmp", parent);
        try {
            try (InputStream input = new FileInputStream(nativeCxx);
                    OutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[16_384];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    check.run();
                    output.write(buffer, 0, read);
                }
            }
            check.run();
            try {
                java.nio.file.Files.move(
                        temporary.toPath(), packagedCxx.toPath(),
                        java.nio.file.StandardCopyOption.ATOMIC_MOVE,
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.nio.file.AtomicMoveNotSupportedException ignored) {
                java.nio.file.Files.move(
                        temporary.toPath(), packagedCxx.toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary path no longer exists, so this delete only
            // removes leftovers from a failed copy.
            temporary.delete();
        }
    }

    /**
     * Hashes in 16 KiB chunks and calls check after each read, so hashing a large file can be
     * aborted.
     */
    private byte[] digest(File file, Check check) throws Exception {
        java.security.MessageDigest digest =
                java.security.MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[16_384];
            int read;
            while ((read = input.read(buffer)) != -1) {
                check.run();
                digest.update(buffer, 0, read);
            }
        }
        return digest.digest();
    }

    ProcessBuilder command(List<String> arguments) {
        File nativeDirectory = new File(context.getApplicationInfo().nativeLibraryDir);
        File packages = new File(context.getNoBackupFilesDir(), "youtubedl-android/packages");
        List<String> command = new ArrayList<>();
        command.add(new File(nativeDirectory, "libffmpeg.so").getAbsolutePath());
        command.addAll(arguments);
        // Merging stderr into stdout lets one reader drain everything, so the child cannot block
        // on a full stderr pipe.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        Map<String, String> env = builder.environment();
        // The APK's native directory comes first, then the python, ffmpeg and aria2c library
        // directories.
        env.put("LD_LIBRARY_PATH", nativeDirectory.getAbsolutePath() + ':'
                + new File(packages, "python/usr/lib").getAbsolutePath() + ':'
                + new File(packages, "ffmpeg/usr/lib").getAbsolutePath() + ':'
                + new File(packages, "aria2c/usr/lib").getAbsolutePath());
        env.put("TMPDIR", context.getCacheDir().getAbsolutePath());
        return builder;
    }

    void verify(Check check) throws Exception {
        run(Arrays.asList("-hide_banner", "-version"), check);
    }

    /**
     * Returns the last 65536 characters of merged output. A non-zero exit throws a failure
     * carrying the output's last line.
     */
    String run(List<String> arguments, Check check) throws Exception {
        check.run();
        ProcessBuilder builder = command(arguments);
        Process active;
        synchronized (this) {
            check.run();
            process = active = builder.start();
        }
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(active.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                check.run();
                output.append(line).append('\n');
                if (output.length() > 65536) output.delete(0, output.length() - 65536);
            }
            int status = active.waitFor();
            // Runs after the exit so that, when check throws, its exception is raised instead of
            // the exit-status failure.
            check.run();
            if (status != 0) {
                throw new AudioResult.Failure("audioOptimizeError",
                        AudioResult.lastLine(output.toString()));
            }
        } finally {
            active.destroyForcibly();
            synchronized (this) {
                if (process == active) process = null;
            }
        }
        return output.toString();
    }
}
