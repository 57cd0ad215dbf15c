/*
 * Tests the app's self-update path under Robolectric. It covers reading the mirror listing's HTML
 * into APK names, ordering them newest first, building the escaped download URI, posting one
 * notice for a newer build and opening the update page from it, and scheduling the periodic check
 * once the welcome is accepted. Before each test, offline() points the JVM's default proxy
 * selector at a closed loopback port. The update page and the job can then reach no real host and
 * end in their offline outcomes, such as the apkTestUnavailable status awaited below.
 */
package hu.landalio.app;

import static hu.landalio.app.SettingsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * The one application context that every test hands to AppUpdate and AppContent, and whose
     * system services it queries.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sends every connection to a host other than loopback to a closed loopback port, so the
     * listing's host and the engine's update host are never reached.
     */
    static void offline() throws IOException {
        int port;
        // Port 0 lets the system pick a free loopback port. Closing the socket straight away
        // leaves a port that refuses connections, so proxied requests fail at once instead of
        // hanging.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        Proxy refused = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        // Replaces the JVM-wide default selector, which URL connections consult for each
        // connection. Nothing here restores it, so it stays in force for every later test in the
        // same JVM.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // The loopback address and localhost go direct, so local test servers still
                // answer. Every other URI, HTTP or HTTPS, goes through the refused proxy and
                // fails.
                return List.of(InetAddress.getLoopbackAddress().getHostAddress().equals(uri.getHost())
                    || "localhost".equals(uri.getHost()) ? Proxy.NO_PROXY : refused);
            }
            // Nothing is recorded here; the refused connection reaches the caller as its own
            // exception.
            @Override public void connectFailed(URI uri, SocketAddress address, IOException e) { }
        });
    }

    @Before
    public void offlineHost() throws IOException {
        // Runs before each test, so any update check a test starts is already cut off from the
        // network.
        offline();
    }

    @Test
    public void listingRules() {
        // Only anchors whose class list holds file-link count, with single or double quotes. The
        // class 'other' entry and the ../evil.apk name are dropped, &amp; is decoded to &, and the
        // repeated first name is kept once, in its first place.
        List<String> files = AppUpdate.parseListing(
            "<a class='file-link'><span class='filename'>YT-Downloader-v0.4.50-beta.apk</span></a>"
            + "<a class=\"row file-link\"><span class='size'>1 MB</span><span class=\"filename\">YT_Downloader 0.4.52.apk</span></a>"
            + "<a class='other'><span class='filename'>YT-Downloader-v9.0.apk</span></a>"
            + "<a class='file-link'><span class='filename'>../evil.apk</span></a>"
            + "<a class='file-link'><span class='filename'>Notes &amp; more.apk</span></a>"
            + "<a class='file-link'><span class='filename'>YT-Downloader-v0.4.50-beta.apk</span></a>");
        assertEquals(List.of("YT-Downloader-v0.4.50-beta.apk", "YT_Downloader 0.4.52.apk", "Notes & more.apk"), files);
        // Sorts the list in place by version. 0.4.52 comes before 0.4.50-beta even though the two
        // names use different separators, and the name without a version goes last.
        AppUpdate.newestFirst(files);
        assertEquals(List.of("YT_Downloader 0.4.52.apk", "YT-Downloader-v0.4.50-beta.apk", "Notes & more.apk"), files);
        // The space becomes %20 and the & becomes %26, under the fixed mirror folder.
        assertEquals("https://apk-mirror.example/YT-Downloader/Notes%20%26%20more.apk",
            AppUpdate.apkUri("Notes & more.apk").toString());
    }

    @Test
    public void newerListingNotifiesOnceAndOpensThePage() throws Exception {
        // Sets up the state of a user who has accepted the welcome and allowed notifications.
        AppContent.accept(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The installed build is 61, 0.4.51-beta. The listing's newest is 0.4.50-beta, which is
        // older, so ensureNotification posts nothing.
        AppUpdate.acceptListing(app, List.of("YT-Downloader-v0.4.50-beta.apk", "Notes.apk"), 61, "0.4.51-beta");
        AppUpdate.ensureNotification(app);
        assertEquals(0, shadowOf(manager).size());
        // 0.4.52-beta is newer than 0.4.51-beta, so the next call posts a notice under
        // NOTIFICATION_ID.
        AppUpdate.acceptListing(app, List.of("YT-Downloader-v0.4.52-beta.apk", "Notes.apk"), 61, "0.4.51-beta");
        AppUpdate.ensureNotification(app);
        Notification notice = shadowOf(manager).getNotification(AppUpdate.NOTIFICATION_ID);
        // After the user dismisses the notice, a further call for the same listing does not post
        // it again.
        manager.cancelAll();
        AppUpdate.ensureNotification(app);
        assertEquals(0, shadowOf(manager).size());
        // The notice's content intent carries page=appUpdate, and the page it opens names the
        // newest listed APK.
        Intent intent = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals("appUpdate", intent.getStringExtra("page"));
        Activity page = open(intent);
        assertEquals(Texts.t(app, "installVersion") + "YT-Downloader-v0.4.52-beta.apk", text(page, "apk-install-version"));
        // The page checks in the background, so the test polls until the offline status appears.
        await(() -> Texts.t(app, "apkTestUnavailable").equals(text(page, "status")));
    }

    @Test
    public void startSchedulesTheCheckOnceWelcomed() throws Exception {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Opening home before the welcome is accepted must leave no job scheduled.
        open("home");
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
        AppContent.accept(app);
        Activity home = open("home");
        // Once the welcome is accepted, opening home schedules a periodic, persisted job for
        // AppUpdateJob and asks for the notification permission.
        JobInfo job = scheduler.getPendingJob(AppUpdate.JOB_ID);
        assertEquals(new ComponentName(app, AppUpdateJob.class), job.getService());
        assertTrue(job.isPeriodic() && job.isPersisted());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        AppUpdateJob service = Robolectric.buildService(AppUpdateJob.class).create().get();
        // true means the job goes on after onStartJob returns, so the test waits until the service
        // itself reports that it has finished.
        assertTrue(service.onStartJob(null));
        await(() -> shadowOf(service).getIsJobFinished());
    }
}
