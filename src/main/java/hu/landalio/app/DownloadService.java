package hu.landalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.yausername.ffmpeg.FFmpeg;
import com.yausername.youtubedl_android.YoutubeDL;
import com.yausername.youtubedl_android.YoutubeDLRequest;
import com.yausername.youtubedl_android.YoutubeDLResponse;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kotlin.Unit;

import org.json.JSONObject;

/**
 * Runs the queued tasks one at a time on a worker thread under a foreground notification. A start
 * intent whose extra CANCEL ("cancel") holds a task id cancels that task, waiting or running; one
 * whose extra STOP_LIVE ("stopLive") holds the id of the running live task stops its recording and
 * saves it. Any other start only makes the service look at the queue.
 */
public class DownloadService extends Service {
    static final String CANCEL = "cancel";
    static final String STOP_LIVE = "stopLive";
    /**
     * The preference that keeps the engine output of the last failed task.
     */
    static final String ENGINE_LOG = "engineLog";
    private static final String CHANNEL = "downloads";
    private static final int NOTIFICATION_ID = 46;

    private final Handler main = new Handler(Looper.getMainLooper());
    private NativeFfmpeg ffmpeg;
    private Thread worker;
    private Notification shown;
    /**
     * The running task's id, or "" between tasks. It changes together with the claim, under the
     * service's lock, so a cancel finds a task either waiting or running.
     */
    private String current = "";
    private volatile boolean cancelled;
    /**
     * The failure the space monitor reported; it stops the running task like a cancel does.
     */
    private volatile Exception storage;
    private DownloadMetrics metrics;
    private String phase = "";
    private int progress;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ffmpeg = new NativeFfmpeg(this);
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, Texts.t(this, "queue"), NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start must be answered with the foreground notification, which keeps what the
        // running task last showed.
        startForeground(NOTIFICATION_ID, shown != null ? shown
                : notification(Texts.t(this, "preparing"), "", -1));
        String cancel = intent.getStringExtra(CANCEL);
        String stop = intent.getStringExtra(STOP_LIVE);
        synchronized (this) {
            if (cancel != null && cancel.equals(current)) {
                cancelled = true;
                halt(cancel);
            } else if (cancel != null) {
                try {
                    DownloadStore.cancelWaiting(this, cancel);
                } catch (Exception error) {
                    ErrorRecovery.record(this, DownloadRecovery.message(error), cancel);
                }
            }
            if (stop != null && stop.equals(current)) ffmpeg.stopRecording();
        }
        if (worker == null) startWorker();
        return START_NOT_STICKY;
    }

    private void startWorker() {
        worker = new Thread(this::work, "yt-download");
        worker.start();
    }

    /**
     * Runs on the main thread after the worker found nothing queued. A task queued since its last
     * look starts a new worker instead of being left waiting.
     */
    private void done() {
        worker = null;
        if (DownloadStore.hasQueued(this)) {
            startWorker();
            return;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void work() {
        try {
            DownloadStore.recover(this);
        } catch (Exception error) {
            ErrorRecovery.record(this, DownloadRecovery.message(error));
        }
        try {
            ReservedDestination.cleanup(this);
        } catch (Exception error) {
            ErrorRecovery.record(this, Texts.t(this, "reservationCleanupError"));
        }
        DownloadStore.prefs(this).edit().putBoolean("running", true).apply();
        while (true) {
            JSONObject task;
            synchronized (this) {
                try {
                    task = DownloadStore.claim(this);
                } catch (Exception error) {
                    ErrorRecovery.record(this, DownloadRecovery.message(error));
                    task = null;
                }
                current = task == null ? "" : task.optString("id");
                cancelled = false;
                storage = null;
            }
            if (task == null) break;
            run(task);
        }
        DownloadStore.prefs(this).edit().putBoolean("running", false).apply();
        main.post(this::done);
    }

    private void check() throws InterruptedException {
        if (cancelled || storage != null) throw new InterruptedException();
    }

    /**
     * Ends whatever process the task is running; its reading loop then ends and the next check
     * stops the task.
     */
    private void halt(String id) {
        YoutubeDL.getInstance().destroyProcessById(id);
        ffmpeg.cancel();
    }

    private Notification notification(String title, String text, int percent) {
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_download)
                .setContentTitle(title).setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setProgress(100, Math.max(percent, 0), percent < 0)
                .setOngoing(true).setOnlyAlertOnce(true).build();
    }

    /**
     * Puts the phase into the task and the notification. Only a change of phase or progress is
     * written, so the engine's many progress lines do not each rewrite the queue. An update that
     * cannot be saved is skipped; the task's end is saved on its own.
     */
    private synchronized void show(String id, String key, int percent) {
        if (key.equals(phase) && percent == progress) return;
        phase = key;
        progress = percent;
        String detail = metrics.details(this, key);
        try {
            DownloadStore.task(this, id, "running", key, percent, detail);
        } catch (Exception ignored) {
        }
        shown = notification(Texts.t(this, key), detail, percent);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, shown);
    }

    private void end(String id, String state, int percent, String detail) {
        try {
            DownloadStore.task(this, id, state, state, percent, detail);
        } catch (Exception error) {
            ErrorRecovery.record(this, DownloadRecovery.message(error), id);
        }
    }

    private void run(JSONObject task) {
        String id = task.optString("id");
        String source = task.optString("source");
        String quality = task.optString("quality", "0");
        String tree = task.optString("tree");
        String folder = task.optString("folder");
        boolean optimize = task.optBoolean("audioOptimize");
        MediaKind kind = MediaKind.of(task);
        File job = new File(getNoBackupFilesDir(), "job-" + id);
        // A live recording kept by a failed save is saved again without downloading anything.
        boolean local = task.optBoolean("live") && LiveRecovery.retained(job);
        File recording = new File(job, LiveRecovery.RECORDING);
        metrics = new DownloadMetrics(kind);
        phase = "";
        StringBuilder output = new StringBuilder();
        boolean verified = false;
        // A local run keeps the recording whatever ends it; deleting its history removes it.
        boolean keep = local;
        WorkingSpace space = null;
        SpaceMonitor monitor = null;
        ReservedDestination reservation = null;
        try {
            if (!local) FileRecovery.deleteOwnedTree(job);
            if (!job.isDirectory() && !job.mkdirs()) throw new IOException("Cannot create job folder");
            show(id, "preparing", -1);
            YoutubeDL.getInstance().init(this);
            FFmpeg.getInstance().init(this);
            ffmpeg.prepareRuntime(this::check);
            ffmpeg.verify(this::check);
            BundledEngine.ensureFile(
                    new File(getNoBackupFilesDir(), "youtubedl-android/yt-dlp/yt-dlp"),
                    () -> getResources().openRawResource(R.raw.ytdlp), this::check);
            JSONObject info = new JSONObject();
            SourceSession.Prepared session = null;
            if (!local) {
                show(id, "connecting", -1);
                session = SourceSession.prepare(this, id, source, job);
                YoutubeDLRequest request = request(source, kind, session);
                request.addOption("-J");
                info = new JSONObject(YoutubeDL.getInstance().execute(request, id, null).getOut());
                check();
                if ("is_upcoming".equals(info.optString("live_status")))
                    throw new AudioResult.Failure("liveUpcoming", "");
            }
            boolean live = local || LivePolicy.isLive(info);
            show(id, "checkingStorage", -1);
            StoragePlan plan = live ? StoragePlan.live() : StoragePlan.from(info, kind, quality, optimize);
            SpaceAllocator allocator = SpaceAllocator.android(this);
            WorkingSpace watched = space = new WorkingSpace(job, plan.working, allocator);
            monitor = new SpaceMonitor(watched::sync, error -> {
                storage = error;
                halt(id);
            });
            show(id, "reservingStorage", -1);
            reservation = ReservedDestination.create(
                    this, id, tree, folder, kind, plan.output, allocator, this::check);
            String name = local ? task.optString("liveFilename") : kind.filename(info.optString("title"));
            File result = new File(new File(job, "output"), name);
            if (!result.getParentFile().isDirectory() && !result.getParentFile().mkdirs())
                throw new IOException("Cannot create output folder");
            if (live) {
                AudioResult.Failure capture = local ? null : record(id, info, recording, name);
                show(id, "liveSaving", -1);
                ffmpeg.verifyRecording(recording, this::check);
                verified = true;
                if (capture != null) throw capture;
                if (optimize) optimize(id, recording, result, kind, quality);
                else ffmpeg.run(convert(recording, result, kind, quality), this::check);
            } else {
                result = download(id, source, quality, kind, optimize, job, session, output, result);
                show(id, kind == MediaKind.VIDEO ? "savingVideo" : "saving", -1);
            }
            metrics.fileReady(result);
            Uri uri = reservation.publish(result, name, this::check);
            String title = local ? name.substring(0, name.length() - kind.extension.length() - 1)
                    : info.optString("title");
            DownloadStore.add(this, title, uri.toString(), source, quality, tree, folder,
                    kind.extension, optimize, MediaDetails.read(result, kind));
            end(id, "completed", 100, metrics.details(this, "completed"));
        } catch (Exception error) {
            if (cancelled) {
                end(id, "cancelled", -1, "");
            } else {
                Exception reason = storage != null ? storage : error;
                String key = reason instanceof AudioResult.Failure ? ((AudioResult.Failure) reason).key
                        : DownloadRecovery.key(reason, kind == MediaKind.VIDEO);
                String diagnostic = reason instanceof AudioResult.Failure
                        ? ((AudioResult.Failure) reason).diagnostic : DownloadRecovery.diagnostic(reason);
                // A recording that plays stays in the job folder for Retry to save. A broken
                // capture keeps its own text, which already says so.
                keep |= verified;
                if (keep && !key.equals("liveCaptureFailed")) key = "liveRetained";
                String detail = failure(this, key, diagnostic);
                end(id, "failed", -1, detail);
                ErrorRecovery.record(this, detail, id);
                DownloadStore.prefs(this).edit().putString(ENGINE_LOG, AudioResult.boundedLog(
                        output.toString(), DownloadRecovery.message(reason))).apply();
            }
        } finally {
            if (monitor != null) monitor.close();
            if (reservation != null) reservation.close();
            try {
                if (space != null) space.close();
                if (!keep) FileRecovery.deleteOwnedTree(job);
            } catch (IOException ignored) {
            }
            synchronized (this) {
                current = "";
            }
        }
    }

    /**
     * What a failure shows: the text of its key, then the diagnostic on the next line.
     */
    static String failure(Context context, String key, String diagnostic) {
        String text = Texts.t(context, key);
        return text.isEmpty() || diagnostic.isEmpty() ? text + diagnostic : text + "\n" + diagnostic;
    }

    private static YoutubeDLRequest request(String source, MediaKind kind, SourceSession.Prepared session) {
        YoutubeDLRequest request = new YoutubeDLRequest(source);
        request.addOption("--no-playlist");
        if (kind == MediaKind.VIDEO) {
            request.addOption("-f", VideoPolicy.FORMAT);
            request.addOption("-S", VideoPolicy.SORT);
        } else {
            request.addOption("-f", "ba/b");
        }
        if (session != null) session.apply(request);
        return request;
    }

    private File download(String id, String source, String quality, MediaKind kind, boolean optimize,
            File job, SourceSession.Prepared session, StringBuilder output, File result)
            throws Exception {
        // Files that were in the job folder before the first attempt (the reservation, a source
        // session) stay when a retry clears what the first attempt left.
        List<String> kept = Arrays.asList(job.list());
        show(id, "downloading", -1);
        YoutubeDLResponse response = DownloadRecovery.execute(ipv4 -> {
            YoutubeDLRequest request = request(source, kind, session);
            request.addOption("--match-filter", AudioResult.FILTER);
            // --print implies --quiet, which would drop the progress lines and the filter's
            // message that AudioResult and VideoResult look for.
            request.addOption("--no-quiet");
            request.addOption("--progress");
            request.addOption("--newline");
            request.addOption("--progress-template", DownloadMetrics.PROGRESS_TEMPLATE);
            request.addOption("--print", DownloadMetrics.INFO_TEMPLATE);
            request.addOption("-o", new File(job, "%(title).150B.%(ext)s").getAbsolutePath());
            if (kind == MediaKind.VIDEO) {
                request.addOption("--merge-output-format", "mp4");
                request.addOption("--print", VideoPolicy.PRINT);
                // The arguments belong to the metadata step, which runs only when asked for.
                request.addOption("--embed-metadata");
                request.addOption("--postprocessor-args", VideoPolicy.POSTPROCESSOR_ARGS);
            } else if (optimize) {
                request.addOption("--print", AudioPolicy.SOURCE_PRINT);
            } else {
                request.addOption("-x");
                request.addOption("--audio-format", "mp3");
                request.addOption("--audio-quality", quality);
            }
            if (ipv4) request.addOption("--force-ipv4");
            return YoutubeDL.getInstance().execute(request, id, (percent, eta, line) -> {
                output.append(line).append('\n');
                // A finished part moves on to the conversion or the merge until the next part
                // starts downloading.
                if (metrics.accept(line) == 2) show(id, !line.contains("\"status\":\"finished\"")
                        ? "downloading" : kind == MediaKind.VIDEO ? "merging" : "converting",
                        metrics.percent());
                return Unit.INSTANCE;
            });
        }, this::check, () -> {
            File[] files = job.listFiles();
            if (files != null) for (File file : files) {
                if (kept.contains(file.getName())) continue;
                try {
                    FileRecovery.deleteOwnedTree(file);
                } catch (IOException ignored) {
                }
            }
        }, () -> {
            show(id, "retryingConnection", -1);
            Thread.sleep(2000);
        });
        String out = response.getOut();
        String err = response.getErr();
        if (kind == MediaKind.VIDEO) {
            File merged = VideoResult.requireMp4(job, out, err).file;
            return optimize ? optimize(id, merged, result, kind, quality) : merged;
        }
        return optimize ? optimize(id, AudioPolicy.requireSource(job, out, err), result, kind, quality)
                : AudioResult.requireMp3(job, out, err);
    }

    private File optimize(String id, File source, File result, MediaKind kind, String quality)
            throws Exception {
        show(id, "audioAnalyzing", -1);
        AudioPolicy.Stats stats = AudioPolicy.measured(
                ffmpeg.run(AudioPolicy.analysis(source, kind), this::check));
        show(id, "audioOptimizing", -1);
        ffmpeg.run(AudioPolicy.encode(source, result, kind, quality, stats), this::check);
        return result;
    }

    /**
     * Records the live stream until it ends or is stopped, its progress going into the task.
     * Returns the failure of a broken capture, which counts only once the recording is known not
     * to play.
     */
    private AudioResult.Failure record(String id, JSONObject info, File recording, String name)
            throws Exception {
        String stream = info.optString("url", info.optString("manifest_url"));
        if (stream.isEmpty()) throw new AudioResult.Failure("liveSourceUnavailable", "");
        DownloadStore.live(this, id, name, 0, 0);
        show(id, "liveRecording", -1);
        long[] bytes = {0};
        try {
            ffmpeg.record(Arrays.asList("-hide_banner", "-loglevel", "error", "-y", "-i", stream,
                    "-c", "copy", "-f", "mpegts", "-progress", "pipe:1", "-nostats",
                    recording.getAbsolutePath()), this::check, line -> {
                // A value ffmpeg gives as N/A, or an update that cannot be saved, is skipped; the
                // next progress block brings new ones.
                try {
                    if (line.startsWith("total_size=")) bytes[0] = Long.parseLong(line.substring(11));
                    if (!line.startsWith("out_time_us=")) return;
                    long seconds = Long.parseLong(line.substring(12)) / 1_000_000;
                    DownloadStore.live(this, id, name, bytes[0], seconds);
                    shown = notification(Texts.t(this, "liveRecording"),
                            DownloadMetrics.live(this, bytes[0], seconds), -1);
                    getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, shown);
                } catch (Exception ignored) {
                }
            });
            return null;
        } catch (AudioResult.Failure failure) {
            check();
            return failure;
        }
    }

    /**
     * The ffmpeg arguments that rewrite a live recording as the task's format: MP4 keeps its
     * streams, MP3 is encoded at the task's quality ("0" is VBR).
     */
    private static List<String> convert(File recording, File result, MediaKind kind, String quality) {
        List<String> command = new ArrayList<>(Arrays.asList(
                "-hide_banner", "-nostdin", "-y", "-i", recording.getAbsolutePath()));
        if (kind == MediaKind.VIDEO) command.addAll(Arrays.asList("-c", "copy", "-movflags", "+faststart"));
        else if ("0".equals(quality)) command.addAll(Arrays.asList("-vn", "-c:a", "libmp3lame", "-q:a", "0"));
        else command.addAll(Arrays.asList("-vn", "-c:a", "libmp3lame", "-b:a", quality.toLowerCase(Locale.ROOT)));
        command.add(result.getAbsolutePath());
        return command;
    }
}
