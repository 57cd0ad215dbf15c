/*
 * Tests the download service end to end under Robolectric. A loopback HTTP server serves files
 * that ffmpeg makes at class setup, plus an HLS live list that advances over time. Each test
 * enqueues links through DownloadStore, starts DownloadService and lets AndroidHost.runServices
 * drive it. Results are read back from the queue and history JSON, from MediaStore or the picked
 * documents folder, and checked with ffprobe, so ffmpeg and ffprobe must be on the PATH. What the
 * server does depends on the path prefix and on a hit count per path that is kept for the whole
 * class. Watcher threads from when() post stop or cancel intents to the main looper while a run is
 * in progress.
 */
package hu.landalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import hu.landalio.host.AndroidHost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs DownloadService as Android starts it, against media that a server on 127.0.0.1 serves from
 * files made with Debian's ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Temporary folder holding the generated media. It is also ffmpeg's working directory, so the
     * output names in serve() are relative to it.
     */
    private static File media;
    private static HttpServer server;
    private static String base;
    /**
     * Requests per path, never cleared between tests, so exact counts hold only for a path that a
     * single test requests, such as /final/tone.m4a.
     */
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** Paths under /flaky/ answer 503 to every download until this is set. */
    private static volatile boolean healed;
    /**
     * Time of this test's first live-list request, or 0 until then. It sets how far the live
     * window has moved.
     */
    private static volatile long liveStart;
    private Application app;

    @BeforeClass
    public static void serve() throws Exception {
        media = Files.createTempDirectory("media").toFile();
        // A 3-second 440 Hz AAC tone, the audio source.
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=3", "-c:a", "aac", "tone.m4a");
        // A 3-second 160x120 H.264 video with AAC sound.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=3", "-f", "lavfi", "-i",
                "sine=duration=3", "-c:v", "libx264", "-c:a", "aac", "clip.mp4");
        // Thirty seconds split into 1-second HLS segments, live0.ts to live29.ts. A keyframe every
        // 10 frames at 10 fps lets each segment start on its own.
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=30", "-f", "lavfi", "-i",
                "sine=duration=30", "-c:v", "libx264", "-g", "10", "-c:a", "aac", "-f", "hls",
                "-hls_time", "1", "-hls_list_size", "0", "-hls_segment_filename",
                new File(media, "live%d.ts").getPath(), "all.m3u8");
        // Port 0 picks a free port on the loopback address, and a backlog of 0 takes the system
        // default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", DownloadServiceTest::answer);
        // A cached pool serves the slow, trickling responses while other requests, such as the
        // live list, are still answered.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stop() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static void ffmpeg(String... arguments) throws Exception {
        // Puts ffmpeg -v error -y in front of the arguments: only errors are printed, and existing
        // outputs are overwritten without a prompt.
        String[] command = new String[arguments.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-v";
        command[2] = "error";
        command[3] = "-y";
        System.arraycopy(arguments, 0, command, 4, arguments.length);
        Process process = new ProcessBuilder(command).directory(media).inheritIO().start();
        // A non-zero exit fails class setup, and with it every test in the class.
        assertEquals(0, process.waitFor());
    }

    /**
     * The first request for a path is yt-dlp reading its info, the later ones download it. Paths
     * under /slow/ trickle, /flaky/ fail with 503 until healed, /final/ fail with 404.
     */
    private static void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // merge counts each path atomically, so concurrent requests each get their own hit number.
        int hit = hits.merge(path, 1, Integer::sum);
        // Only the last path segment names the file, so /slow/clip.mp4, /flaky/tone.m4a and
        // /final/tone.m4a serve the same files as the plain paths.
        File file = new File(media, path.substring(path.lastIndexOf('/') + 1));
        byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        // No live.m3u8 file exists, so the body is null up to here and the list is built for each
        // request.
        if (path.equals("/live.m3u8")) {
            if (liveStart == 0) liveStart = System.currentTimeMillis();
            // The window holds four segments and ends at last, which starts at 3 and moves one
            // step per second since the first request, with 29 as its cap. For example, 2.5 s in
            // gives last 5, so the list holds live2.ts to live5.ts with media sequence 2.
            int last = (int) Math.min(29, 3 + (System.currentTimeMillis() - liveStart) / 1000);
            StringBuilder list = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n"
                    + "#EXT-X-MEDIA-SEQUENCE:" + (last - 3) + "\n");
            for (int segment = last - 3; segment <= last; segment++)
                list.append("#EXTINF:1.0,\nlive").append(segment).append(".ts\n");
            body = list.toString().getBytes(StandardCharsets.UTF_8);
        }
        // && binds tighter than ||. /flaky/ fails from the second hit until healed is set, and
        // /final/ fails from the second hit on. The first hit, the info read, succeeds for both.
        boolean failing = path.startsWith("/flaky/") && hit > 1 && !healed
                || path.startsWith("/final/") && hit > 1;
        if (body == null || failing) {
            // A missing file or a failing /final/ path gets 404, while a failing /flaky/ path gets
            // 503. A length of -1 means no body follows.
            exchange.sendResponseHeaders(body == null ? 404 : path.startsWith("/flaky/") ? 503 : 404, -1);
            exchange.close();
            return;
        }
        // The full length is announced first, then the body goes out in flushed 1 KB chunks.
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int at = 0; at < body.length; at += 1024) {
                out.write(body, at, Math.min(1024, body.length - at));
                out.flush();
                // Each chunk on /slow/ waits 200 ms, about 0.2 s per KB, so progress shows well
                // before a slow download ends. A client that hangs up ends the write quietly
                // through the catch below.
                if (path.startsWith("/slow/")) Thread.sleep(200);
            }
        } catch (InterruptedException | java.io.IOException ignored) {
        }
    }

    @Before
    public void prepare() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Sets up the host for this test's application and resets the server switches that an
        // earlier test may have changed.
        AndroidHost.prepare(app);
        healed = false;
        liveStart = 0;
    }

    /** Adds the link as the link page does and starts the service with the intent it sends. */
    private String enqueue(String link, String format, String quality, String tree, boolean optimize)
            throws Exception {
        // The subfolder is left empty. The new task's id is read back as the last queue entry,
        // since enqueue returns nothing.
        DownloadStore.enqueue(app, List.of(link), quality, tree, "", format, optimize);
        JSONArray queue = DownloadStore.queue(app);
        app.startForegroundService(new Intent(app, DownloadService.class));
        return queue.getJSONObject(queue.length() - 1).getString("id");
    }

    private void run() throws Exception {
        AndroidHost.runServices(app, 120_000);
    }

    /**
     * Finds the task by id by scanning the queue JSON, and returns null when no task has that id.
     */
    private JSONObject task(String id) {
        JSONArray queue = DownloadStore.queue(app);
        for (int i = 0; i < queue.length(); i++)
            if (queue.optJSONObject(i).optString("id").equals(id)) return queue.optJSONObject(i);
        return null;
    }

    /** Runs the action on a watcher thread once the task meets the condition. */
    private void when(String id, Predicate<JSONObject> condition, Runnable action) {
        Thread watcher = new Thread(() -> {
            // Polls every 50 ms for up to 1200 rounds, about a minute, then gives up without
            // acting. A condition that is never met therefore shows up as a wrong end state, not
            // as a hang.
            for (int wait = 0; wait < 1200; wait++) {
                JSONObject task = task(id);
                if (task != null && condition.test(task)) {
                    action.run();
                    return;
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        // A daemon thread, so a watcher that is still waiting does not keep the JVM alive.
        watcher.setDaemon(true);
        watcher.start();
    }

    /** Starts the service with the task id in the extra, from the main thread as a page does. */
    private Runnable send(String extra, String id) {
        Intent intent = new Intent(app, DownloadService.class).putExtra(extra, id);
        // The intent is built now but posted only when the returned runnable runs. That lets
        // when() fire it from a watcher thread while the service is working.
        return () -> new Handler(Looper.getMainLooper()).post(() -> app.startService(intent));
    }

    /** The library item's file as a user finds it in the shared storage, checked with ffprobe. */
    private String saved(JSONObject item, String directory, String name) throws Exception {
        Uri uri = Uri.parse(item.getString("uri"));
        // The relative path must be the directory plus YT-Downloader, with any trailing slash
        // ignored. The display name must match, and IS_PENDING must be 0, so the item is
        // published.
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.IS_PENDING}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(directory + "/YT-Downloader", cursor.getString(0).replaceAll("/$", ""));
            assertEquals(name, cursor.getString(1));
            assertEquals(0, cursor.getInt(2));
        }
        // The saved name becomes the temp file's suffix, so the extension survives and ffprobe
        // gets a plain file path.
        File copy = File.createTempFile("saved", name);
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Prints codec, sample rate, container and duration as key=value lines. stderr is merged
        // in, so a failing assert shows ffprobe's error.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,sample_rate:format=format_name,duration", "-of", "default=nw=1",
                copy.getPath()).redirectErrorStream(true).start();
        String text = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(text, 0, probe.waitFor());
        return text;
    }

    private void assertDone(String id) {
        // A task is done when its job folder under no-backup files is gone and running is false.
        // The default of true makes a missing flag fail too.
        assertFalse(new File(app.getNoBackupFilesDir(), "job-" + id).exists());
        assertFalse(DownloadStore.prefs(app).getBoolean("running", true));
    }

    @Test
    public void savesLinkAsMp3InMusicAndLibrary() throws Exception {
        // Quality 192K, with the tone's file name as the title and a duration over 2.5 s of the
        // 3-second source.
        String id = enqueue(base + "/tone.m4a", "mp3", "192K", "", false);
        run();
        JSONObject task = task(id);
        // The task JSON is the failure message, so a wrong state shows its detail.
        assertEquals(task.toString(), "completed", task.getString("state"));
        assertEquals(100, task.getInt("progress"));
        JSONObject item = DownloadStore.history(app).getJSONObject(0);
        assertEquals("tone", item.getString("title"));
        assertEquals("mp3", item.getString("format"));
        assertFalse(item.getBoolean("audioOptimized"));
        assertTrue(item.getJSONObject("fileDetails").getLong("durationMs") > 2500);
        String probe = saved(item, "Music", "tone.mp3");
        assertTrue(probe, probe.contains("codec_name=mp3"));
        assertTrue(probe, probe.contains("format_name=mp3"));
        assertDone(id);
    }

    @Test
    public void savesLinkAsMp4InMoviesAndLibrary() throws Exception {
        String id = enqueue(base + "/clip.mp4", "mp4", "0", "", false);
        run();
        assertEquals("completed", task(id).getString("state"));
        JSONObject item = DownloadStore.history(app).getJSONObject(0);
        assertEquals("mp4", item.getString("format"));
        // 160 matches the width of the generated 160x120 source.
        assertEquals(160, item.getJSONObject("fileDetails").getInt("width"));
        String probe = saved(item, "Movies", "clip.mp4");
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("codec_name=aac"));
        assertTrue(probe, probe.contains("format_name=mov,mp4"));
        // The index comes before the media data, so playback can start before the whole file is read.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(item.getString("uri")))) {
            // ISO-8859-1 maps each byte to one char, so string indexes equal byte offsets.
            String atoms = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
            assertTrue(atoms.indexOf("moov") < atoms.indexOf("mdat"));
        }
        assertDone(id);
    }

    @Test
    public void savesIntoChosenFolderAndSubfolderAtChosenQuality() throws Exception {
        // A document tree under the host's documents root, with the read and write grant a picker
        // result would carry.
        Uri tree = AndroidHost.treeUri(app, "Picked");
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Subfolder Rock/Album inside the tree, so the file ends up under Picked/Rock/Album.
        DownloadStore.enqueue(app, List.of(base + "/tone.m4a"), "192K", tree.toString(), "Rock/Album", "mp3", false);
        app.startForegroundService(new Intent(app, DownloadService.class));
        run();
        JSONObject item = DownloadStore.history(app).getJSONObject(0);
        assertEquals("Rock/Album", item.getString("folder"));
        File file = new File(AndroidHost.documentsRoot(app), "Picked/Rock/Album/tone.mp3");
        // The bit rate is read in bit/s and compared in whole kbps. For example, 197000 gives 197,
        // which is 5 from 192 and passes.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=bit_rate",
                "-of", "default=nw=1", file.getPath()).redirectErrorStream(true).start();
        String text = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        // A short file's tags add a little to its average rate.
        assertTrue(text, Math.abs(Long.parseLong(text.replace("bit_rate=", "")) / 1000 - 192) < 8);
    }

    @Test
    public void optimizesAudioOfMp3AndMp4() throws Exception {
        String audio = enqueue(base + "/tone.m4a", "mp3", "0", "", true);
        String video = enqueue(base + "/clip.mp4", "mp4", "0", "", true);
        run();
        assertEquals("completed", task(audio).getString("state"));
        assertEquals("completed", task(video).getString("state"));
        JSONArray history = DownloadStore.history(app);
        // History is newest first: index 0 is the video, enqueued second, and index 1 is the
        // audio.
        assertTrue(history.getJSONObject(0).getBoolean("audioOptimized"));
        // The optimized encode resamples to 48 kHz; the sources are 44.1 kHz.
        String mp4 = saved(history.getJSONObject(0), "Movies", "clip.mp4");
        assertTrue(mp4, mp4.contains("codec_name=aac\nsample_rate=48000"));
        String mp3 = saved(history.getJSONObject(1), "Music", "tone.mp3");
        assertTrue(mp3, mp3.contains("codec_name=mp3\nsample_rate=48000"));
        assertDone(video);
    }

    @Test
    public void failuresEndFailedWithTextAndDiagnosticAndRetrySavesLater() throws Exception {
        // A task left running by a run that was cut off.
        DownloadStore.enqueue(app, List.of(base + "/tone.m4a"), "0", "", "", "mp3", false);
        // claim takes the task as a run would, and nothing finishes it. The later run finds it
        // still taken and leaves it interrupted, as asserted below.
        String cut = DownloadStore.claim(app).getString("id");
        // later.m4a does not exist yet, so its download gets a 404.
        String missing = enqueue(base + "/later.m4a", "mp3", "0", "", false);
        int closed;
        // The port is closed again before use, so connecting to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = socket.getLocalPort();
        }
        String refused = enqueue("http://127.0.0.1:" + closed + "/tone.m4a", "mp3", "0", "", false);
        run();
        String detail = task(missing).getString("detail");
        assertEquals("failed", task(missing).getString("state"));
        assertTrue(detail, detail.startsWith(Texts.t(app, "sourceNotFound") + "\n"));
        assertTrue(detail, detail.contains("HTTP Error 404"));
        detail = task(refused).getString("detail");
        assertEquals("failed", task(refused).getString("state"));
        assertTrue(detail, detail.startsWith(Texts.t(app, "networkError") + "\n"));
        assertTrue(detail, detail.contains("Connection refused"));
        assertEquals("interrupted", task(cut).getString("state"));
        // The refused task's detail is the message error recovery keeps, and the engine log holds
        // its connection error.
        assertTrue(ErrorRecovery.pending(app));
        assertEquals(detail, DownloadStore.prefs(app).getString("errorRecoveryMessage", ""));
        assertTrue(DownloadStore.prefs(app).getString(DownloadService.ENGINE_LOG, "").contains("Connection refused"));
        assertDone(missing);

        // Once the file exists, the same link succeeds, and retry queues the failed task again
        // under its id.
        Files.copy(new File(media, "tone.m4a").toPath(), new File(media, "later.m4a").toPath());
        DownloadStore.retry(app, missing);
        app.startForegroundService(new Intent(app, DownloadService.class));
        run();
        assertEquals("completed", task(missing).getString("state"));
        saved(DownloadStore.history(app).getJSONObject(0), "Music", "later.mp3");
    }

    @Test
    public void recordsLiveStreamUntilStoppedAndSavesIt() throws Exception {
        String id = enqueue(base + "/live.m3u8", "mp4", "0", "", false);
        // Once three seconds are recorded, a watcher posts STOP_LIVE for this task, and the
        // service then saves what it has recorded.
        when(id, task -> task.optLong("liveSeconds") >= 3, send(DownloadService.STOP_LIVE, id));
        run();
        JSONObject task = task(id);
        assertEquals(task.toString(), "completed", task.getString("state"));
        assertTrue(task.getLong("liveBytes") > 0);
        JSONObject item = DownloadStore.history(app).getJSONObject(0);
        String probe = saved(item, "Movies", task.getString("liveFilename"));
        assertTrue(probe, probe.contains("codec_name=h264") && probe.contains("format_name=mov,mp4"));
        // At least two of the recorded seconds reach the saved file.
        assertTrue(item.getJSONObject("fileDetails").getLong("durationMs") >= 2000);
        assertDone(id);
    }

    @Test
    public void keepsRecordingWhoseSaveFailedAndRetrySavesItWithoutRecordingAgain() throws Exception {
        Uri tree = AndroidHost.treeUri(app, "Live");
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        File folder = new File(AndroidHost.documentsRoot(app), "Live");
        String id = enqueue(base + "/live.m3u8", "mp4", "0", tree.toString(), false);
        Runnable stop = send(DownloadService.STOP_LIVE, id);
        // The destination's reserved file vanishes while recording, so publishing fails.
        when(id, task -> task.optLong("liveSeconds") >= 2, () -> {
            for (File file : folder.listFiles()) file.delete();
            stop.run();
        });
        run();
        JSONObject task = task(id);
        assertEquals("failed", task.getString("state"));
        assertTrue(task.getString("detail"), task.getString("detail").startsWith(Texts.t(app, "liveRetained")));
        // The failed save leaves the recording in the task's job folder.
        assertTrue(LiveRecovery.retained(new File(app.getNoBackupFilesDir(), "job-" + id)));
        // The error guidance leads to the queue, where the kept recording is saved.
        assertEquals(ErrorRecovery.Target.LIVE, ErrorRecovery.target(
                DownloadStore.prefs(app).getString("errorRecoveryMessage", "")));
        // Live-list hits so far. An unchanged count later proves the retries recorded nothing new.
        int served = hits.get("/live.m3u8");

        // A local run keeps the recording whatever ends it, a destination that refuses it too.
        File job = new File(app.getNoBackupFilesDir(), "job-" + id);
        DownloadStore.retryLocal(app, id, "content://com.example.documents/tree/music", "");
        app.startForegroundService(new Intent(app, DownloadService.class));
        run();
        assertEquals("failed", task(id).getString("state"));
        assertTrue(LiveRecovery.retained(job));
        // An empty tree sends the file to shared Movies. This run publishes the kept recording
        // without requesting the live list again.
        DownloadStore.retryLocal(app, id, "", "");
        app.startForegroundService(new Intent(app, DownloadService.class));
        run();
        assertEquals(task(id).optString("detail"), "completed", task(id).getString("state"));
        assertEquals(served, (int) hits.get("/live.m3u8"));
        saved(DownloadStore.history(app).getJSONObject(0), "Movies", task.getString("liveFilename"));
        // The recording is still kept after the successful save. Only removeEvents clears the job
        // folder, which assertDone then confirms.
        assertTrue(LiveRecovery.retained(job));
        DownloadStore.removeEvents(app, Set.of(id));
        assertDone(id);
    }

    @Test
    public void sourceSessionAnswersThePageAndItsMediaRequests() throws Exception {
        String source = "https://www.pornhub.com/view_video.php?viewkey=abc123";
        String media = "https://www.pornhub.com/video/get_media?s=abc";
        DownloadStore.enqueue(app, List.of(source), "0", "", "", "mp4", false);
        String id = DownloadStore.queue(app).getJSONObject(0).getString("id");
        // A captured page whose title comes from a meta tag and whose media list comes from the
        // flashvars script. The responses map answers the media URL with the local clip, so
        // playback resolves to the loopback server.
        JSONObject page = new JSONObject().put("url", source)
                .put("html", "<html><head><meta name=\"twitter:title\" content=\"Session clip\"></head>"
                        + "<script>var flashvars_1 = {\"mediaDefinitions\":[{\"videoUrl\":\"" + media
                        + "\",\"quality\":\"120\"}]};</script></html>")
                .put("responses", new JSONObject().put(media, new JSONArray().put(
                        new JSONObject().put("videoUrl", base + "/clip.mp4").put("quality", "120"))));
        // Stores the page for this task with a cookie and a user agent before the service starts.
        SourceSession.save(app, id, source, page, "session=1", "Mozilla/5.0 (Linux; Android 15)");
        app.startForegroundService(new Intent(app, DownloadService.class));
        run();
        assertEquals(task(id).optString("detail"), "completed", task(id).getString("state"));
        JSONObject item = DownloadStore.history(app).getJSONObject(0);
        assertEquals(source, item.getString("source"));
        saved(item, "Movies", "Session clip.mp4");
        // After the task completes, the stored session file no longer exists.
        assertFalse(SourceSession.file(app, id, source).exists());
    }

    @Test
    public void retriesOnlyAPassingFault() throws Exception {
        String flaky = enqueue(base + "/flaky/tone.m4a", "mp3", "0", "", false);
        String gone = enqueue(base + "/final/tone.m4a", "mp3", "0", "", false);
        // Spins until the task reports the retryingConnection phase, then heals /flaky/ so that
        // the retried 503 succeeds.
        Thread healer = new Thread(() -> {
            while (!"retryingConnection".equals(task(flaky).optString("phase"))) Thread.onSpinWait();
            healed = true;
        });
        healer.setDaemon(true);
        healer.start();
        run();
        assertTrue(healed);
        assertEquals("completed", task(flaky).getString("state"));
        assertEquals("failed", task(gone).getString("state"));
        assertTrue(task(gone).getString("detail").startsWith(Texts.t(app, "sourceNotFound")));
        // One request for the info and one download, which is not tried again.
        assertEquals(2, (int) hits.get("/final/tone.m4a"));
        // A passing fault is retried whatever letters the video id holds.
        assertTrue(DownloadRecovery.retryable(new IOException(
                "ERROR: [youtube] aBdRmXyZ123: Unable to download webpage: HTTP Error 503: Service Unavailable")));
    }

    @Test
    public void storageThatCannotBeReservedFailsTheTask() throws Exception {
        // A tree URI with no permission taken, so reserving the destination fails and nothing
        // reaches history.
        String id = enqueue(base + "/tone.m4a", "mp3", "0", "content://com.example.documents/tree/music", false);
        run();
        assertEquals("failed", task(id).getString("state"));
        assertEquals(Texts.t(app, "storageReservationUnsupported"), task(id).getString("detail"));
        assertEquals(0, DownloadStore.history(app).length());
        assertDone(id);
    }

    @Test
    public void cancelsWaitingAndRunningTasks() throws Exception {
        String running = enqueue(base + "/slow/clip.mp4", "mp4", "0", "", false);
        String waiting = enqueue(base + "/tone.m4a", "mp3", "0", "", false);
        // Posted before the run, so the cancel reaches the task while it is still waiting in the
        // queue.
        send(DownloadService.CANCEL, waiting).run();
        // The running task downloads from /slow/, so progress above 0 arrives long before the end,
        // and the cancel lands mid-download.
        when(running, task -> task.optInt("progress") > 0, send(DownloadService.CANCEL, running));
        run();
        assertEquals("cancelled", task(waiting).getString("state"));
        assertEquals("cancelled", task(running).getString("state"));
        assertEquals(0, DownloadStore.history(app).length());
        // The cancelled video leaves no entry in shared video storage.
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
        assertDone(running);
    }
}
