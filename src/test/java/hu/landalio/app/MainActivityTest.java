/*
 * Robolectric tests that drive MainActivity through views found by tag, seeding and reading state
 * through DownloadStore preferences and its stored queue. Each test calls start first, since every
 * view helper reads the controller it sets. Clicks drain the main looper so posted work finishes
 * before assertions, and started services are read back from the shadow application in the order
 * they were started. The tests cover the notice gate, adding links and playlists (with a local
 * HTTP server), queue actions, live tasks, error guidance and recovery of a run the system ended.
 */
package hu.landalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import hu.landalio.host.AndroidHost;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The same application the activity uses, so preferences and queue entries written through it
     * are the ones the activity reads.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    private void start(String page) {
        Intent intent = new Intent(app, MainActivity.class);
        // With a null page no extra is added, so the activity chooses its own starting page.
        if (page != null) intent.putExtra("page", page);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private View view(String tag) {
        // Returns null when no view carries the tag, which the tests use to assert that an action
        // or page is not shown.
        return controller.get().getWindow().getDecorView().findViewWithTag(tag);
    }

    private void click(String tag) {
        view(tag).performClick();
        idle();
    }

    private String text(String tag) {
        return ((TextView) view(tag)).getText().toString();
    }

    /**
     * Looks the key up with the app's current language, so expected strings follow a language
     * change made during a test.
     */
    private String t(String key) {
        return Texts.t(app, key);
    }

    private static void idle() {
        // Runs work queued on the main looper; without it, results the activity posts after a
        // click would not yet be visible.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(String links, String format) throws InterruptedException {
        ((EditText) view("link-input")).setText(links);
        click("link-add-" + format);
        // A playlist is read on a background thread that posts its result to the main looper.
        for (int i = 0; i < 1000 && view("status") != null && text("status").equals(t("readingPlaylist")); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * A minimal stored task; progress -1 stands for no known progress, and the source URL is
     * unique per id.
     */
    private static JSONObject task(String id, String state) throws Exception {
        return new JSONObject().put("id", id).put("state", state).put("source", "https://example.com/" + id)
            .put("format", "mp3").put("progress", -1);
    }

    private void queue(JSONObject... tasks) throws Exception {
        JSONArray queue = new JSONArray();
        for (JSONObject task : tasks) queue.put(task);
        // Written before start so the activity finds these tasks when it is created.
        DownloadStore.save(app, "queue", queue);
    }

    /**
     * Returns null when no stored task has the id, which is how deletions are asserted.
     */
    private JSONObject stored(String id) {
        JSONArray queue = DownloadStore.queue(app);
        for (int i = 0; i < queue.length(); i++)
            if (queue.optJSONObject(i).optString("id").equals(id)) return queue.optJSONObject(i);
        return null;
    }

    private Intent nextService() {
        // Each call takes the next recorded service start and returns null once none remain, so
        // the order of calls must match the order of starts.
        return shadowOf(app).getNextStartedService();
    }

    private AlertDialog confirm() {
        // Confirms the most recently shown dialog and drains the looper so the confirmed action
        // has run before the caller checks it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    @Test
    public void noticeGateShowsOnlyTheWelcomeUntilAccepted() throws Exception {
        // A recorded earlier install makes the welcome page show the previous and new version
        // names side by side.
        DownloadStore.prefs(app).edit().putInt("installedAppVersion", 60)
            .putString("installedAppVersionName", "0.4.50-beta").commit();
        start("queue");
        assertEquals(t("welcome"), text("page-title"));
        assertNull(view("queue-empty"));
        assertEquals(t("previousVersion") + "0.4.50-beta", text("welcome-previous"));
        assertEquals(t("newVersion") + "0.4.51-beta", text("welcome-new"));
        // Choosing English is stored at once, so the privacy summary compared next is the English
        // text.
        click("welcome-language-en");
        assertEquals("en", DownloadStore.prefs(app).getString("language", ""));
        assertEquals(Texts.t(app, "privacySummary"), text("welcome-privacy-summary"));
        for (String base : new String[]{"privacy", "terms"}) {
            click("welcome-" + base);
            String notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            // Each notice must load its real text rather than the fallback shown when it is
            // unavailable.
            assertNotEquals(t("noticeUnavailable"), notice);
        }
        // Continuing without ticking the acceptance box leaves the gate closed and the queue page
        // hidden.
        click("welcome-continue");
        assertFalse(AppContent.welcomed(app));
        assertNull(view("queue-empty"));
        ((CheckBox) view("welcome-accept")).setChecked(true);
        click("welcome-continue");
        assertTrue(AppContent.welcomed(app));
        assertNotNull(view("queue-empty"));
    }

    @Test
    public void addingLinksQueuesThemWithTheSettingsAndStartsTheService() throws Exception {
        AppContent.accept(app);
        DownloadStore.prefs(app).edit().putString("quality", "192K").putString("folder", "Rock/ Live")
            .putBoolean("audioOptimize", false)
            .putString("videoTree", "content://com.android.externalstorage.documents/tree/primary%3AGone").commit();
        start("link");
        click("link-paste");
        assertEquals(t("emptyClipboard"), text("status"));
        app.getSystemService(ClipboardManager.class)
            .setPrimaryClip(ClipData.newPlainText("", "https://example.com/a.mp4"));
        ((EditText) view("link-input")).setText("https://example.com/b.webm");
        click("link-paste");
        // Pasting appends the clipboard text on a new line after what was already typed.
        assertEquals("https://example.com/b.webm\nhttps://example.com/a.mp4", text("link-input"));
        click("link-add-mp4");
        JSONArray queue = DownloadStore.queue(app);
        assertEquals(2, queue.length());
        JSONObject first = queue.getJSONObject(0);
        assertEquals("https://example.com/b.webm", first.getString("source"));
        assertEquals("https://example.com/a.mp4", queue.getJSONObject(1).getString("source"));
        assertEquals("mp4", first.getString("format"));
        assertEquals("192K", first.getString("quality"));
        // The kept tree has no grant, so the default destination is used.
        assertEquals("", first.getString("tree"));
        // The stored folder "Rock/ Live" is normalized to "Rock/Live" when the task is created.
        assertEquals("Rock/Live", first.getString("folder"));
        assertFalse(first.getBoolean("audioOptimize"));
        assertEquals(DownloadService.class.getName(), nextService().getComponent().getClassName());
        assertNotNull(view("task-" + first.getString("id")));
    }

    @Test
    public void badLinksAndABadFolderQueueNothing() throws Exception {
        AppContent.accept(app);
        // A folder with a parent segment fails normalization, so any otherwise valid link must
        // report the folder error.
        DownloadStore.prefs(app).edit().putString("folder", "a/../b").commit();
        start("link");
        add("no link here", "mp3");
        assertEquals(t("invalidLink"), text("status"));
        // 501 lines exceed the limit, so nothing is queued and the limit message is shown.
        add("https://example.com/a.mp3\n".repeat(501), "mp3");
        assertEquals(t("playlistLimit"), text("status"));
        // The link itself is valid here; only the stored folder stops it.
        add("https://example.com/a.mp3", "mp3");
        assertEquals(t("folderError"), text("status"));
        // None of the three attempts queued a task or started the service.
        assertEquals(0, DownloadStore.queue(app).length());
        assertNull(nextService());
    }

    @Test
    public void playlistsAreExpandedOrReportTheirFailure() throws Exception {
        AppContent.accept(app);
        // Port 0 lets the system choose a free port, read back below to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[][] files = {
            {"/list.pls", "[playlist]\nFile2=/two.mp3\nFile1=https://example.com/one.mp3\nNumberOfEntries=2\n"},
            {"/bad.pls", "not a playlist\n"}};
        for (String[] file : files)
            server.createContext(file[0], exchange -> {
                byte[] body = file[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            start("link");
            add(base + "/bad.pls", "mp3");
            assertEquals(t("playlistInvalid"), text("status"));
            // Nothing listens on port 1 of the loopback, so the connection is refused.
            add("http://127.0.0.1:1/list.pls", "mp3");
            assertEquals(t("playlistNetwork"), text("status"));
            assertNull(nextService());
            // A playlist line followed by a plain link: the playlist's two entries come first,
            // then the link.
            add(base + "/list.pls\nhttps://example.com/three.mp3", "mp3");
        } finally {
            // Stopping the server before the queue checks is fine because they read only stored
            // state.
            server.stop(0);
        }
        JSONArray queue = DownloadStore.queue(app);
        // Three tasks: one.mp3, two.mp3 resolved to the local server, and three.mp3.
        assertEquals(3, queue.length());
        assertEquals("https://example.com/one.mp3", queue.getJSONObject(0).getString("source"));
        assertEquals(base + "/two.mp3", queue.getJSONObject(1).getString("source"));
        assertEquals("https://example.com/three.mp3", queue.getJSONObject(2).getString("source"));
        assertNotNull(nextService());
        assertEquals(t("queue"), text("page-title"));
    }

    @Test
    public void queueShowsTasksStartsWaitingOnesAndDeletesFinishedHistory() throws Exception {
        AppContent.accept(app);
        // Five tasks, one in each state, so every state label and action can be checked on the
        // same page.
        queue(task("r", "running").put("phase", "downloading").put("progress", 42),
            task("q", "queued"), task("f", "failed").put("detail", "HTTP Error 404: Not Found"),
            task("c", "completed"), task("x", "cancelled"));
        start("queue");
        // The running label joins state, phase and percent with " · ", so progress 42 shows as
        // 42%.
        assertEquals(t("running") + " · " + t("downloading") + " · 42%", text("task-state-r"));
        assertEquals(t("failed"), text("task-state-f"));
        assertEquals("HTTP Error 404: Not Found", text("task-detail-f"));
        // A waiting task has no selection box; only finished history can be selected.
        assertNull(view("task-select-q"));
        click("queue-resume");
        Intent resume = nextService();
        assertEquals(DownloadService.class.getName(), resume.getComponent().getClassName());
        // Resuming starts the service with no extras, which asks it to take waiting tasks.
        assertNull(resume.getExtras());
        ((CheckBox) view("task-select-c")).setChecked(true);
        // Deleting the selected task asks for confirmation, then removes only that task from the
        // store and the page.
        click("queue-delete-selected");
        assertEquals(t("historyDeleteConfirm"), shadowOf(confirm()).getMessage().toString());
        assertNull(stored("c"));
        assertNull(view("task-c"));
        assertNotNull(stored("x"));
        // Deleting all history removes the failed and cancelled tasks but keeps running and
        // waiting ones, so 5 - 3 leaves 2.
        click("queue-delete-all");
        confirm();
        assertEquals(2, DownloadStore.queue(app).length());
        assertNotNull(stored("r"));
        assertNotNull(stored("q"));
    }

    @Test
    public void cancelAndRetryWaitingAndFailedTasks() throws Exception {
        AppContent.accept(app);
        // Marks a run as active so the page behaves as if the service is already working.
        DownloadStore.prefs(app).edit().putBoolean("running", true).commit();
        queue(task("q", "queued"), task("f", "failed"), task("n", "queued"));
        start("queue");
        // Waiting tasks start the service once the notice is accepted.
        assertNull(nextService().getExtras());
        // A run is active, so it takes waiting tasks without being asked.
        assertNull(view("queue-resume"));
        // A waiting task offers cancel but not retry, and a failed task offers retry but not
        // cancel.
        assertNull(view("task-retry-q"));
        assertNull(view("task-cancel-f"));
        click("task-cancel-q");
        // Cancelling asks the service to stop the task by sending its id as the cancel extra.
        assertEquals("q", nextService().getStringExtra("cancel"));
        click("task-retry-f");
        JSONArray queue = DownloadStore.queue(app);
        // The retried task moves to the end as queued: the order q, f, n becomes q, n, f.
        assertEquals("f", queue.getJSONObject(2).getString("id"));
        assertEquals("queued", queue.getJSONObject(2).getString("state"));
        assertNull(nextService().getExtras());
        // Once waiting again, the retried task swaps its retry action for cancel.
        assertNull(view("task-retry-f"));
        click("task-cancel-f");
        assertEquals("f", nextService().getStringExtra("cancel"));
    }

    @Test
    public void liveAndSourceTasksOfferTheirOwnActions() throws Exception {
        AppContent.accept(app);
        DownloadStore.prefs(app).edit().putString("folder", "New").commit();
        // A job directory named after the "kept" task, holding a non-empty recording, makes that
        // task recoverable; "lost" has none.
        File job = new File(app.getNoBackupFilesDir(), "job-kept");
        job.mkdirs();
        Files.write(new File(job, LiveRecovery.RECORDING).toPath(), new byte[]{1});
        // liveSeconds 65 shows as 1:05, and liveBytes 1536 is 1536 / 1024 = 1.5 KiB, shown with a
        // decimal comma.
        queue(task("rec", "running").put("live", true).put("liveBytes", 1536).put("liveSeconds", 65),
            task("kept", "failed").put("live", true).put("format", "mp4").put("tree", "old").put("folder", "Old"),
            task("lost", "failed").put("live", true),
            task("page", "failed").put("source", "https://www.pornhub.com/view_video.php?viewkey=ab12")
                .put("detail", "HTTP Error 403: Forbidden"));
        start("queue");
        assertNull(nextService().getExtras());
        assertEquals(t("detailDuration") + ": 1:05\n" + t("notificationFileSize") + ": 1,5 KiB", text("task-live-rec"));
        click("task-stop-rec");
        // Stopping a live recording sends the task id as the stopLive extra rather than cancelling
        // it.
        assertEquals("rec", nextService().getStringExtra("stopLive"));
        // Without a kept recording a failed live task offers no recovery, and live tasks offer no
        // source page.
        assertNull(view("task-recover-lost"));
        assertNull(view("task-source-lost"));
        click("task-source-page");
        // The source action opens SourceBrowserActivity with the task id rather than starting the
        // service.
        Intent source = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(SourceBrowserActivity.class.getName(), source.getComponent().getClassName());
        assertEquals("page", source.getStringExtra("id"));
        // Recovery requeues the task with the current settings, so the old tree and folder are
        // replaced by "" and "New".
        click("task-recover-kept");
        JSONObject kept = stored("kept");
        assertEquals("queued", kept.getString("state"));
        assertEquals("", kept.getString("tree"));
        assertEquals("New", kept.getString("folder"));
        assertNotNull(nextService());
    }

    @Test
    public void errorGuidanceLeadsToThePlaceItNames() throws Exception {
        // The error is recorded before the notice is accepted.
        ErrorRecovery.record(app, t("storageFull"));
        start(null);
        // Before acceptance only the recovery welcome is shown and the error stays pending.
        assertEquals(t("recoveryWelcome"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(ErrorRecovery.pending(app));
        AppContent.accept(app);
        // Each error pairs with the page its guidance names: storage full goes to settings, an
        // engine error to info, a forbidden source to the queue.
        String[][] cases = {{t("storageFull"), "settings"}, {"ERROR: engine crashed", "info"},
            {t("sourceForbidden"), "queue"}};
        for (String[] error : cases) {
            ErrorRecovery.record(app, error[0]);
            // Pausing and resuming makes the activity check for a pending error again.
            controller.pause().resume();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The message is the error, a blank line, then its guidance, and showing it clears the
            // pending flag.
            assertEquals(error[0] + "\n\n" + ErrorRecovery.guide(app, error[0]), shadowOf(dialog).getMessage().toString());
            assertFalse(ErrorRecovery.pending(app));
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            idle();
            assertEquals(t(error[1]), text("page-title"));
        }
        // Only a live failure that kept a recording advises saving it.
        assertEquals("", ErrorRecovery.guide(app, t("liveUpcoming")));
        assertEquals(t("liveRetained"), ErrorRecovery.guide(app, t("liveCaptureFailed")));
        // The top-right menu that the guidance names opens the settings and the engine group.
        RoboMenu menu = new RoboMenu(app);
        controller.get().onCreateOptionsMenu(menu);
        // The first menu item is settings, and the second opens the info page.
        assertEquals(t("settings"), menu.getItem(0).getTitle().toString());
        controller.get().onOptionsItemSelected(menu.getItem(1));
        assertEquals(t("info"), text("page-title"));
    }

    @Test
    public void runThatTheSystemCutOffIsRecoveredOnceTheNoticeIsAccepted() throws Exception {
        // What a process ended while a task ran leaves behind.
        DownloadStore.prefs(app).edit().putBoolean("running", true).commit();
        // A stored running task plus the running flag is the state a process ended mid-task leaves
        // behind.
        queue(task("r", "running").put("phase", "downloading"));
        start("queue");
        // No service starts while the notice is still unaccepted.
        assertNull(nextService());
        ((CheckBox) view("welcome-accept")).setChecked(true);
        click("welcome-continue");
        // Accepting the notice starts the service; runServices drives it here, with 30_000 as its
        // argument, so the stale run is resolved.
        AndroidHost.runServices(app, 30_000);
        idle();
        // The stale task becomes interrupted, the running flag is cleared, the interrupted message
        // is stored for guidance, and a retry is offered.
        assertEquals("interrupted", stored("r").getString("state"));
        assertFalse(DownloadStore.prefs(app).getBoolean("running", true));
        assertEquals(t("interrupted"), DownloadStore.prefs(app).getString("errorRecoveryMessage", ""));
        assertNotNull(view("task-retry-r"));
    }
}
