/*
 * Records once per build code whether this run follows an update of the app, and from which
 * version name, for isUpdate and previous to report later.
 */
package hu.landalio.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

final class AppVersion {
    private static final int LAST_NOTICE_ONLY_VERSION = 40;
    static void track(Context c){
        SharedPreferences prefs = DownloadStore.prefs(c);
        int installed = prefs.getInt("installedAppVersion", 0);
        // Runs once per build code; later calls on the same build return immediately.
        if (installed == BuildConfig.VERSION_CODE) return;
        int noticeApp = prefs.getInt("noticeAppVersion", 0);
        // Installs that have no tracking key yet fall back on the build code saved when the notice
        // was accepted.
        int detectedPrevious = installed > 0 ? installed : noticeApp;
        String previousName = prefs.getString(installed > 0 ? "installedAppVersionName" : "noticeAppVersionName", "");
        // A previous build code of 40 with no stored name gets a fixed name instead of the
        // unknown-version text.
        if (previousName.isEmpty() && detectedPrevious == LAST_NOTICE_ONLY_VERSION) previousName = "0.4.30-alpha";
        // Any earlier tracked install counts as an update. Failing that, it is an update only if
        // the notice was not accepted under this build and some earlier trace exists: a notice
        // build code, a notice version, or a package update time later than its first install
        // time. A fresh install, where all of these are zero, is not an update.
        boolean update = installed > 0
                || noticeApp != BuildConfig.VERSION_CODE
                && (noticeApp > 0 || prefs.getInt("noticeVersion", 0) > 0 || packageWasUpdated(c));
        prefs.edit()
                .putInt("installedAppVersion", BuildConfig.VERSION_CODE)
                .putString("installedAppVersionName", BuildConfig.VERSION_NAME)
                .putBoolean("appVersionIsUpdate", update)
                .putString("previousAppVersionName", update ? previousName : "")
                .apply();
    }
    static boolean isUpdate(Context c) {
        return DownloadStore.prefs(c).getBoolean("appVersionIsUpdate", false);
    }

    /**
     * Shows the localized unknown text when no previous name was stored, including for fresh
     * installs.
     */
    static String previous(Context c) {
        String value = DownloadStore.prefs(c).getString("previousAppVersionName", "");
        return value.isEmpty() ? Texts.t(c, "previousVersionUnknown") : value;
    }
    private static boolean packageWasUpdated(Context c) {
        try {
            PackageInfo info = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            return info.firstInstallTime > 0 && info.lastUpdateTime > info.firstInstallTime;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }
}
