/*
 * Robolectric tests for the library ("bank") page of MainActivity, run against real media files.
 * The ffmpeg command-line tool makes a one-second MP3 and a one-second 64×48 MP4 once per class.
 * Each test saves them through StorageRepository and DownloadStore the way a finished download
 * would, then opens the activity on the bank page. It drives the page by finding views by tag,
 * clicking them and answering dialogs. Background work is awaited by idling the main looper in a
 * polling loop until the screen or the stored history shows the expected result.
 */
package hu.landalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import hu.landalio.host.AndroidHost;
import hu.landalio.host.PrimaryStorageProvider;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /**
     * Shared by every test in the class; the generated media lives here and is removed after the
     * class finishes.
     */
    @ClassRule public static final TemporaryFolder temp = new TemporaryFolder();
    private static File mp3, mp4;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @BeforeClass
    public static void media() throws Exception {
        // The lavfi sine source with d=1 gives one second of audio, which the page later shows as
        // "Duration: 0:01".
        mp3 = ffmpeg("a.mp3", "sine=d=1");
        // A 64×48 test pattern lasting one second, so the details line can show both "64 × 48 px"
        // and the duration.
        mp4 = ffmpeg("v.mp4", "testsrc=d=1:s=64x48", "-pix_fmt", "yuv420p");
    }

    /**
     * Runs ffmpeg with a lavfi filter as input, puts any extra options after the input, and writes
     * the output file last. inheritIO sends ffmpeg's messages to the test console. Any non-zero
     * exit code fails the assertion, so ffmpeg must be on the PATH.
     */
    private static File ffmpeg(String name, String source, String... options) throws Exception {
        File file = new File(temp.getRoot(), name);
        // List.of is immutable, so it is copied into an ArrayList before the options and output
        // path are appended.
        List<String> command = new ArrayList<>(List.of("ffmpeg", "-v", "error", "-f", "lavfi", "-i", source));
        command.addAll(List.of(options));
        command.add(file.getPath());
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
        return file;
    }

    @Before
    public void welcome() {
        // Runs before each test. commit() writes synchronously, so the English language setting is
        // already stored when the activity is built and status texts can be compared with literal
        // English strings.
        AppContent.accept(app);
        DownloadStore.prefs(app).edit().putString("language", "en").commit();
    }

    /** Saves the file where a finished download goes and records it in the library. */
    private String download(File file, String title, String folder, MediaKind kind) throws Exception {
        // The empty strings and the no-op callback are passed as they stand; the returned Uri's
        // string form becomes the library entry's uri.
        String uri = StorageRepository.save(app, file, "", folder, kind, () -> {}).toString();
        // The kind's extension is stored as the entry's format, such as mp4 for VIDEO.
        DownloadStore.add(app, title, uri, "", "0", "", folder, kind.extension);
        return uri;
    }

    private void open() {
        // setup() takes the activity through create, start and resume. The "page" extra opens it
        // on the bank page, and the field is what every view lookup below searches.
        activity = Robolectric.buildActivity(MainActivity.class,
            new Intent(app, MainActivity.class).putExtra("page", "bank")).setup().get();
    }

    /**
     * This is a pre-order depth-first walk, so found views keep layout order, which list
     * comparisons and get(0) depend on. equals on the tag skips untagged views, whose tag is null.
     */
    private static void collect(View view, String tag, List<View> found) {
        if (tag.equals(view.getTag())) found.add(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), tag, found);
    }

    private List<View> views(String tag) {
        List<View> found = new ArrayList<>();
        // Only the activity's own window is searched, so dialog contents are reached through
        // dialog() instead.
        collect(activity.getWindow().getDecorView(), tag, found);
        return found;
    }

    private List<String> texts(String tag) {
        List<String> texts = new ArrayList<>();
        // A tagged view that is not a TextView throws ClassCastException here.
        for (View view : views(tag)) texts.add(((TextView) view).getText().toString());
        return texts;
    }

    private String text(String tag) {
        // This is the first match in layout order; it throws IndexOutOfBoundsException if no view
        // carries the tag.
        return texts(tag).get(0);
    }

    private void click(String tag) {
        views(tag).get(0).performClick();
        // Idling runs whatever the click posted to the main thread before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the page's background work has made the condition true. */
    private static void until(BooleanSupplier done) throws Exception {
        // This allows at most 500 rounds with a 20 ms sleep each, about ten seconds in total. The
        // looper is idled before each check so that results posted by background threads reach the
        // UI. The sleep gives those threads time to make progress.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private boolean exists(String uri) {
        // A cursor with exactly one row means the item exists; a null cursor or zero rows means it
        // does not. try-with-resources also accepts a null cursor.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            return cursor != null && cursor.getCount() == 1;
        }
    }

    private JSONObject item(int index) throws Exception {
        // Later-added entries get lower indexes. In the recovery test, item(2) is the download
        // made before the scan.
        return DownloadStore.history(app).getJSONObject(index);
    }

    @Test
    public void libraryShowsItemsInFoldersAndPlaysSharesMovesAndDeletesThem() throws Exception {
        // The song is saved in the Rock folder and the clip at the root, so the root view lists
        // the Rock folder and only the clip as a title.
        String song = download(mp3, "Song", "Rock", MediaKind.AUDIO);
        String clip = download(mp4, "Clip", "", MediaKind.VIDEO);
        open();
        assertEquals(List.of("Rock"), texts("bank-folder"));
        assertEquals(List.of("Clip"), texts("bank-title"));
        assertEquals("MP4", text("bank-kind"));
        until(() -> text("bank-details").contains("64 × 48 px"));
        assertTrue(text("bank-details").contains("Duration: 0:01"));
        // With no activity that can handle the intent, play only sets the noVideoPlayer status
        // text.
        click("bank-play");
        assertEquals(Texts.t(app, "noVideoPlayer"), text("status"));
        // The filter matches both VIEW and SEND for any MIME type, so this one fake activity lets
        // both play and share resolve.
        IntentFilter player = new IntentFilter(Intent.ACTION_VIEW);
        player.addAction(Intent.ACTION_SEND);
        player.addCategory(Intent.CATEGORY_DEFAULT);
        player.addDataType("*/*");
        ComponentName component = new ComponentName("org.example.player", "org.example.player.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, player);
        click("bank-play");
        // Play now starts a chooser that wraps a VIEW intent whose data is the clip's stored uri.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse(clip), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        click("bank-share");
        // Share also goes through a chooser; the wrapped intent carries the clip as EXTRA_STREAM.
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(clip), shared.getParcelableExtra(Intent.EXTRA_STREAM));

        click("bank-move");
        // Item 1 of the move dialog is the destination that empties the root and puts Clip beside
        // Song in Rock, as the assertions below check.
        shadowOf(dialog()).clickOnItem(1);
        until(() -> text("status").equals("File moved."));
        // After the move, the old uri no longer resolves, and the history entry holds the new uri.
        assertFalse(exists(clip));
        assertEquals(List.of(Texts.t(app, "noFiles")), texts("bank-empty"));
        click("bank-folder");
        assertEquals(List.of("Clip", "Song"), texts("bank-title"));
        String moved = item(0).getString("uri");
        assertTrue(exists(moved));

        // Inside Rock, deleting all covers both files, so the confirmation text counts 2.
        click("bank-delete-all");
        assertEquals("Permanently delete the 2 selected files?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An empty history only shows that the entries are gone; the two exists checks confirm the
        // files are gone too.
        until(() -> DownloadStore.history(app).length() == 0);
        assertFalse(exists(song));
        assertFalse(exists(moved));
    }

    @Test
    public void checkExistingFilesAddsAnMp3PutIntoTheMusicFolderByHand() throws Exception {
        String known = download(mp3, "Known", "", MediaKind.AUDIO);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Found.mp3");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/YT-Downloader/Old/Set");
        // Found.mp3 is placed under Music/YT-Downloader/Old/Set and receives real MP3 bytes.
        // Elsewhere.mp3 sits under Music/Other, is never written, and must not be picked up.
        Uri found = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(found, "w")) {
            out.write(Files.readAllBytes(mp3.toPath()));
        }
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Elsewhere.mp3");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Music/Other");
        app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        // The chosen MP4 destination holds a file in a subfolder, an empty folder and a folder
        // whose name is too long to keep, which is skipped.
        AndroidHost.prepare(app);
        // This builds the picked video destination under the host's documents root. The
        // 61-character folder name is the one expected to be skipped.
        File picked = new File(AndroidHost.documentsRoot(app), "Picked");
        assertTrue(new File(picked, "Empty").mkdirs() && new File(picked, "Live").mkdirs()
            && new File(picked, "L".repeat(61)).mkdirs());
        Files.copy(mp4.toPath(), new File(picked, "Live/Clip.mp4").toPath());
        // Found.mp3's relative path is Music/YT-Downloader/Old/Set.
        Uri tree = DocumentsContract.buildTreeDocumentUri(PrimaryStorageProvider.AUTHORITY, "primary:Picked");
        app.getContentResolver().takePersistableUriPermission(tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // The tree uri is a primary-storage tree for Picked. Taking persistable read/write
        // permission and storing it as videoTree makes it the video destination the scan reads.
        DownloadStore.prefs(app).edit().putString("videoTree", tree.toString()).commit();
        // With audio allowed and videos not, the check asks for both again.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        open();
        // No looper idle follows this click, so the permission request can be inspected directly.
        views("bank-recover").get(0).performClick();
        assertEquals(List.of(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO),
            List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        // A second tap while the check runs adds nothing twice.
        views("bank-recover").get(0).performClick();
        // These are two quick taps after video access is granted; the counts below show the scan's
        // results were added once.
        views("bank-recover").get(0).performClick();
        assertEquals(Texts.t(app, "recoverScanning"), text("status"));
        until(() -> text("status").equals("Existing file: 2"));
        // The count of 3 is the earlier download, Found.mp3 and Live/Clip.mp4; Elsewhere.mp3 and
        // the long-named folder add nothing.
        assertEquals(3, DownloadStore.history(app).length());
        JSONObject byHand = item(1), inTree = item(0);
        assertEquals(found.toString(), byHand.getString("uri"));
        assertEquals("Found", byHand.getString("title"));
        assertEquals("Existing file", byHand.getString("quality"));
        // The folder is the part of the relative path below Music/YT-Downloader, so
        // Music/YT-Downloader/Old/Set becomes Old/Set.
        assertEquals("Old/Set", byHand.getString("folder"));
        assertEquals(List.of(tree.toString(), "Live", "mp4"),
            List.of(inTree.getString("tree"), inTree.getString("folder"), inTree.getString("format")));
        assertEquals(known, item(2).getString("uri"));
        // Empty appears even with no files in it, Old comes from Found.mp3's path, and the
        // 61-character folder is absent.
        assertEquals(List.of("Empty", "Live", "Old"), texts("bank-folder"));
    }

    @Test
    public void aMoveThatFailsKeepsTheItemAndSaysSo() throws Exception {
        // No media row with this id was ever inserted, so moving it fails.
        String gone = "content://media/external/audio/media/999";
        DownloadStore.add(app, "Gone", gone, "", "0", "", "", "mp3");
        // Adding the Rock folder gives the move dialog a destination at index 1.
        DownloadStore.addFolder(app, "Rock");
        open();
        click("bank-move");
        shadowOf(dialog()).clickOnItem(1);
        // The moving status appears synchronously on the click; the failure text arrives later
        // from background work.
        assertEquals(Texts.t(app, "moving"), text("status"));
        until(() -> text("status").equals(Texts.t(app, "fileError")));
        // After the failed move, the entry keeps its original uri and root folder.
        assertEquals(gone, item(0).getString("uri"));
        assertEquals("", item(0).getString("folder"));
    }

    @Test
    public void aDeleteThatFailsForSomeKeepsTheirEntries() throws Exception {
        String gone = "content://media/external/audio/media/999";
        DownloadStore.add(app, "Gone", gone, "", "0", "", "", "mp3");
        String song = download(mp3, "Song", "", MediaKind.AUDIO);
        download(mp3, "Kept", "", MediaKind.AUDIO);
        open();
        // Newest entries are listed first: Kept, Song, Gone. Selecting indexes 1 and 2 therefore
        // marks Song and Gone.
        views("bank-select").get(1).performClick();
        views("bank-select").get(2).performClick();
        click("bank-delete-selected");
        assertEquals("Permanently delete the 2 selected files?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Song's file is deleted, but Gone's uri resolves to nothing. The page reports a failure,
        // removes only Song's entry, and keeps Gone's.
        until(() -> text("status").equals(Texts.t(app, "bankDeleteFailed")));
        assertFalse(exists(song));
        assertEquals(List.of("Kept", "Gone"), texts("bank-title"));
    }

    @Test
    public void foldersOpenGoUpAndGainNewSubfolders() throws Exception {
        // Adding the nested path makes Rock appear at the root with Album inside it. The root has
        // no files, so it shows the noFiles note and no up button.
        DownloadStore.addFolder(app, "Rock/Album");
        open();
        assertEquals(List.of(Texts.t(app, "noFiles")), texts("bank-empty"));
        assertTrue(views("bank-up").isEmpty());
        click("bank-folder");
        assertEquals("Rock", text("bank-path"));
        assertEquals(List.of("Album"), texts("bank-folder"));
        ((TextView) views("bank-folder-name").get(0)).setText("Live:1");
        click("bank-new-folder");
        assertEquals(Texts.t(app, "folderError"), text("status"));
        ((TextView) views("bank-folder-name").get(0)).setText(" Live ");
        click("bank-new-folder");
        assertEquals(List.of("Album", "Live"), texts("bank-folder"));
        assertTrue(DownloadStore.bankFolders(app).contains("Rock/Live"));
        click("bank-up");
        assertEquals(List.of("Rock"), texts("bank-folder"));
    }

    @Test
    public void incompleteDetailsAreReadAndStored() throws Exception {
        String song = download(mp3, "Song", "", MediaKind.AUDIO);
        // A size alone is not complete for audio, which also needs its duration.
        DownloadStore.details(app, Map.of(song, new JSONObject().put("version", MediaDetails.VERSION).put("bytes", 1)));
        open();
        until(() -> text("bank-details").contains("Duration: 0:01"));
        JSONObject details = item(0).getJSONObject("fileDetails");
        // The reread replaces the placeholder size of 1 with the real file length.
        assertEquals(mp3.length(), details.getLong("bytes"));
        assertTrue(MediaDetails.complete(details, MediaKind.AUDIO));
    }

    @Test
    public void gridPreviewsMoveWhileOnAndOnScreenAndStopWithThePage() throws Exception {
        download(mp4, "Clip", "", MediaKind.VIDEO);
        open();
        // The details read rebuilds the page; the preview held below must be the one that stays.
        until(() -> text("bank-details").contains("Duration: 0:01"));
        click("bank-grid");
        // The preview is reached after switching to the grid layout; its first frame loads in the
        // background.
        ImageView preview = (ImageView) views("bank-preview").get(0);
        TextView note = (TextView) views("bank-preview-note").get(0);
        until(() -> preview.getDrawable() != null);
        Drawable first = preview.getDrawable();
        assertEquals("", note.getText().toString());
        // Off screen, a tick starts no new frame.
        tick();
        // The sleep lets any background frame work finish, so the assertSame below is meaningful
        // and not just early.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(first, preview.getDrawable());
        // Only after the preview is brought on screen may the next tick change its frame.
        preview.requestRectangleOnScreen(new Rect(0, 0, preview.getWidth(), preview.getHeight()), true);
        tick();
        until(() -> preview.getDrawable() != first);
        ((CheckBox) views("bank-previews").get(0)).setChecked(false);
        tick();
        assertEquals("", note.getText().toString());
        click("home");
        // A second lets the button's own press feedback end; no preview tick may stay queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric reports Duration.ZERO when nothing is scheduled, so this proves that leaving
        // the page left no preview tick queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    private static void tick() {
        // This advances the main looper's clock by one preview interval and runs every task that
        // falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PreviewSequence.INTERVAL_MS));
    }
}
