/*
 * Reads and writes the notice-acceptance state in the shared preferences from DownloadStore, and
 * loads localized notice text from the app's assets. The state is current only while both the
 * stored notice version and the build code saved at acceptance still match.
 */
package hu.landalio.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

final class AppContent {
    static final int NOTICE_VERSION = 6;
    /**
     * Both keys must match: a stored notice version of at least 6 is not enough if the terms were
     * accepted under a different build code than BuildConfig.VERSION_CODE.
     */
    static boolean welcomed(Context c){return DownloadStore.prefs(c).getInt("noticeVersion",0)>=NOTICE_VERSION
            && DownloadStore.prefs(c).getInt("noticeAppVersion",0)==BuildConfig.VERSION_CODE;}
    /**
     * Writes both keys checked by welcomed, plus the version name and the acceptance time, with a
     * synchronous commit, and returns whether the write succeeded.
     */
    static boolean accept(Context c){return DownloadStore.prefs(c).edit()
            .putInt("noticeVersion",NOTICE_VERSION)
            .putInt("noticeAppVersion",BuildConfig.VERSION_CODE)
            .putString("noticeAppVersionName",BuildConfig.VERSION_NAME)
            .putLong("termsAcceptedAt",System.currentTimeMillis())
            .commit();}
    /**
     * Picks the asset named base plus "-en.txt" or "-hu.txt", so load(c,"terms") opens
     * "terms-hu.txt" for a non-English locale. The file is decoded as UTF-8. On any read failure,
     * the fallback text is recorded and also returned, so callers never get null.
     */
    static String load(Context c,String base){try(InputStream in=c.getAssets().open(base+"-"+(Texts.english(c)?"en":"hu")+".txt")){
        ByteArrayOutputStream out=new ByteArrayOutputStream();byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1)out.write(b,0,n);
        return new String(out.toByteArray(),StandardCharsets.UTF_8);}catch(IOException e){
            ErrorRecovery.record(c, Texts.t(c,"noticeUnavailable"));return Texts.t(c,"noticeUnavailable");}}
}
