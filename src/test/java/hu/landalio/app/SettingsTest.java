/*
 * Robolectric tests for the settings and info pages of MainActivity. Each test opens the activity
 * on a page, taps tagged views, and then checks the SharedPreferences values, texts, started
 * intents or files that result. Storage tests pick document trees through a simulated result,
 * create subfolders and reset to the defaults. Theme and language changes are followed to the
 * newly resumed activity. The info page tests cover the contact link, the engine log and a failing
 * engine update recorded by ErrorRecovery. The static helpers are package-visible.
 */
package hu.landalio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import hu.landalio.host.AndroidHost;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read directly so tests can check what the UI stored.
     */
    private final SharedPreferences prefs = DownloadStore.prefs(app);

    @Before
    public void accept() throws Exception {
        // Runs before each test: AppUpdateTest.offline is applied first, then AppContent.accept.
        AppUpdateTest.offline();
        AppContent.accept(app);
    }

    static Activity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static Activity open(String page) {
        return open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("page", page));
    }

    static View view(Activity activity, String tag) {
        // findViewWithTag returns the first match or null; revokedTreeFallsBackToTheDefault relies
        // on null for a view that is not shown.
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    static String text(Activity activity, String tag) {
        return ((TextView) view(activity, tag)).getText().toString();
    }

    static void tap(Activity activity, String tag) {
        view(activity, tag).performClick();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Checks before sleeping, so a condition that is already true returns at once. After at
        // most 500 rounds of 20 ms, the final assertTrue fails if the condition still does not
        // hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private String t(String key) {
        return Texts.t(app, key);
    }

    @Test
    public void pickedFolderBecomesDestinationUntilReset() throws Exception {
        AndroidHost.prepare(app);
        String tree = AndroidHost.treeUri(app, "Picked").toString();
        Activity settings = open("settings");
        // Each row holds the tag prefix, the preference key and the text key of the default label,
        // so both the audio and the video destination go through the same pick-and-reset steps.
        for (String[] kind : new String[][]{{"storage", "tree", "defaultStorage"},
                {"video-storage", "videoTree", "defaultVideoStorage"}}) {
            tap(settings, kind[0] + "-choose");
            // The choose button starts ACTION_OPEN_DOCUMENT_TREE for a result; receiveResult then
            // returns the picked tree as if a user had chosen it.
            Intent picker = shadowOf(settings).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
            shadowOf(settings).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse(tree)));
            assertEquals(tree, prefs.getString(kind[1], ""));
            assertTrue(StorageRepository.treeAccess(app, tree));
            assertEquals(t("customStorage") + ": Picked", text(settings, kind[0] + "-label"));
            tap(settings, kind[0] + "-reset");
            // A null default would come back if the key were removed. Getting "" instead shows
            // that reset stores an empty string.
            assertEquals("", prefs.getString(kind[1], null));
            assertEquals(t(kind[2]), text(settings, kind[0] + "-label"));
        }
    }

    @Test
    public void revokedTreeFallsBackToTheDefault() {
        // No permission was taken for this tree uri, so the label falls back to the default and
        // the recover hint appears. No recover view is shown for the video destination.
        prefs.edit().putString("tree", "content://com.android.externalstorage.documents/tree/primary%3AGone").apply();
        Activity settings = open("settings");
        assertEquals(t("defaultStorage"), text(settings, "storage-label"));
        assertEquals(t("recoverFolderHint"), text(settings, "storage-recover"));
        assertNull(view(settings, "video-storage-recover"));
        ((EditText) view(settings, "folder-name")).setText("Live");
        tap(settings, "folder-new");
        // The subfolder name is still saved while the default destination is in use.
        assertEquals("Live", prefs.getString("folder", ""));
    }

    @Test
    public void subfolderForNewDownloads() throws Exception {
        AndroidHost.prepare(app);
        Uri tree = AndroidHost.treeUri(app, "Picked");
        app.getContentResolver().takePersistableUriPermission(tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        prefs.edit().putString("tree", tree.toString()).apply();
        Activity settings = open("settings");
        ((EditText) view(settings, "folder-name")).setText(" Rock / Album ");
        tap(settings, "folder-new");
        assertEquals("Rock/Album", prefs.getString("folder", ""));
        assertTrue(new File(AndroidHost.documentsRoot(app), "Picked/Rock/Album").isDirectory());
        assertTrue(DownloadStore.folders(app).contains("Rock/Album"));
        assertTrue(((Checkable) view(settings, "folder:Rock/Album")).isChecked());
        // Tapping the parent's entry selects Rock as the destination.
        tap(settings, "folder:Rock");
        assertEquals("Rock", prefs.getString("folder", ""));
        ((EditText) view(settings, "folder-name")).setText("a:b");
        tap(settings, "folder-new");
        assertEquals(t("folderError"), text(settings, "status"));
        assertEquals("Rock", prefs.getString("folder", ""));
        ((EditText) view(settings, "folder-name")).setText(" / ");
        tap(settings, "folder-new");
        assertEquals("Rock", prefs.getString("folder", ""));
        tap(settings, "folder-root");
        // The null default again shows that going back to the root stores an empty string.
        assertEquals("", prefs.getString("folder", null));
    }

    @Test
    public void qualityAndOptimize() {
        Activity settings = open("settings");
        // By default the 320K quality is checked and audio optimizing is on. Tapping quality:0
        // stores "0", and tapping optimize stores false.
        assertTrue(((Checkable) view(settings, "quality:320K")).isChecked());
        tap(settings, "quality:0");
        assertEquals("0", prefs.getString("quality", ""));
        assertTrue(((Checkable) view(settings, "quality:0")).isChecked());
        assertTrue(((Checkable) view(settings, "audio-optimize")).isChecked());
        tap(settings, "audio-optimize");
        assertFalse(prefs.getBoolean("audioOptimize", true));
        assertEquals(t("maxResolution"), text(settings, "video-quality"));
    }

    private static Activity resumed() {
        shadowOf(Looper.getMainLooper()).idle();
        // Theme and language changes recreate the activity, so the new instance is taken from the
        // lifecycle registry after idling. next() throws if no activity is resumed.
        return ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
            .iterator().next();
    }

    @Test
    public void themeAndLanguageApplyAtOnce() {
        tap(open("settings"), "theme:light");
        Activity light = resumed();
        ViewGroup root = light.findViewById(android.R.id.content);
        // The light theme shows as a white background on the first child of the content root.
        assertEquals(Color.WHITE, ((ColorDrawable) root.getChildAt(0).getBackground()).getColor());
        assertTrue(((Checkable) view(light, "theme:light")).isChecked());
        tap(light, "language:en");
        // After English is chosen, the recreated page shows its title in English.
        assertEquals("Quality and storage", text(resumed(), "page-title"));
    }

    @Test
    public void informationItems() {
        Activity info = open("info");
        assertEquals(t("infoIntro"), text(info, "info-intro"));
        assertEquals(t("componentsText"), text(info, "info-components"));
        tap(info, "info-terms");
        assertEquals(View.VISIBLE, view(info, "info-terms-text").getVisibility());
        // Expanding the terms shows the text that AppContent.load returns for "terms".
        assertEquals(AppContent.load(app, "terms"), text(info, "info-terms-text"));
        tap(info, "info-contact");
        assertEquals(ContactLinks.facebook().getData(), shadowOf(info).getNextStartedActivity().getData());
        // From now on Robolectric refuses intents that no activity resolves. The second contact
        // tap then finds no handler, and the page shows externalUnavailable.
        shadowOf(app).checkActivities(true);
        tap(info, "info-contact");
        assertEquals(t("externalUnavailable"), text(info, "status"));
    }

    @Test
    public void engineGroup() throws Exception {
        // A stored engine log is shown as it is. Clearing it shows logCleared, and opening it
        // again shows the noEngineLog text.
        prefs.edit().putString("engineLog", "ERROR: boom").apply();
        Activity info = open("info");
        tap(info, "engine-log");
        assertEquals("ERROR: boom", text(info, "engine-log-text"));
        tap(info, "engine-clear-log");
        assertEquals(t("logCleared"), text(info, "status"));
        tap(info, "engine-log");
        assertEquals(t("noEngineLog"), text(info, "engine-log-text"));
        tap(info, "engine-update");
        assertEquals(t("updating"), text(info, "status"));
        // No engine host is laid out and no network is reached, so the update fails and is recorded.
        await(() -> !t("updating").equals(text(info, "status")));
        // The failed update is recorded as pending, and its stored message, which starts with the
        // networkError text and a newline, becomes the status.
        assertTrue(ErrorRecovery.pending(app));
        assertEquals(prefs.getString("errorRecoveryMessage", ""), text(info, "status"));
        assertTrue(text(info, "status").startsWith(t("networkError") + "\n"));
    }
}
