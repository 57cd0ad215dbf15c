/*
 * Finds newer APK builds in a remote HTML directory listing, keeps the best one as a pending
 * update in shared preferences, and posts one notification for each new candidate. A periodic
 * JobScheduler job or checkSoon leads to check, which calls fetchListing, then parseListing, then
 * acceptListing, then ensureNotification. The CHECKING flag lets only one check run at a time. The
 * synchronized static methods share the preference keys below, and reconcileInstalled clears them
 * whenever the installed build code changes.
 */
package hu.landalio.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AppUpdate{
private static final String INITIALIZED="appUpdateInitialized",INSTALLED="appUpdateInstalledCode",PENDING="appUpdatePendingApk";
private static final String NOTIFIED="appUpdateNotifiedApk",SEEN="appUpdateSeenApks",CHANGED="appUpdateStateVersion";
/**
 * NOTIFICATION_ID is used both as the notification id and as the request code of its
 * PendingIntent.
 */
private static final String LAST_ATTEMPT="appUpdateLastAttempt";static final String CHANNEL="application-update";static final int NOTIFICATION_ID=45,JOB_ID=1045;
/**
 * CHECK_INTERVAL equals the 15-minute job period, so checks started through checkSoon are
 * throttled at the same rate. The job may run within a 5-minute flex window.
 */
static final String LIST_URL="https://apk-mirror.example/?dir=YT-Downloader";private static final long PERIOD=15*60_000L,FLEX=5*60_000L;static final long CHECK_INTERVAL=PERIOD;
/**
 * Checks run on one daemon thread, so queued checks run one after another and do not keep the
 * process alive.
 */
private static final AtomicBoolean CHECKING=new AtomicBoolean();private static final ExecutorService EXECUTOR=Executors.newSingleThreadExecutor(r->{
Thread t=new Thread(r,"app-update-check");t.setDaemon(true);return t;});
/**
 * Limits the downloaded listing to 1 MiB; a larger body aborts the check.
 */
private static final int MAX_HTML=1_048_576;
/**
 * APK_VERSION maps "YT-Downloader-v1.2.3-beta.apk" to group 1 "1.2.3" and group 2 "beta".
 * INSTALLED_VERSION maps a version name such as "0.4.30-alpha" to "0.4.30" and "alpha". Each
 * allows two to four numeric parts.
 */
private static final Pattern ANCHOR=Pattern.compile("(?is)<a\\b([^>]*)>(.*?)</a>"),ATTRIBUTE_CLASS=Pattern.compile("(?is)\\bclass\\s*=\\s*(['\"])(.*?)\\1"),
SPAN=Pattern.compile("(?is)<span\\b([^>]*)>(.*?)</span>"),
APK_VERSION=Pattern.compile("(?i)^YT[-_ ]?Downloader[-_ ]+v?(\\d+\\.\\d+(?:\\.\\d+){0,2})(?:[-_.](alpha|beta|rc))?.*\\.apk$"),
INSTALLED_VERSION=Pattern.compile("(?i)^v?(\\d+\\.\\d+(?:\\.\\d+){0,2})(?:[-_.](alpha|beta|rc))?");
private AppUpdate(){}
/**
 * Does nothing while the stored build code matches. After an install of another build, it clears
 * the seen set, the pending and notified names and the throttle time, and marks the state
 * uninitialized, so the next listing is read fresh. It also cancels any shown notification.
 */
static synchronized void reconcileInstalled(Context c,int installed){SharedPreferences p=DownloadStore.prefs(c);
if(p.getInt(INSTALLED,-1)==installed)return;p.edit().putInt(INSTALLED,installed).putBoolean(INITIALIZED,false)
.remove(SEEN).remove(PENDING).remove(NOTIFIED).remove(LAST_ATTEMPT).putLong(CHANGED,System.nanoTime()).apply();
c.getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);}
/**
 * Returns "" until the state has been reconciled to the running build, so a candidate stored by an
 * earlier install is never reported.
 */
static String pending(Context c){SharedPreferences p=DownloadStore.prefs(c);
return p.getInt(INSTALLED,-1)==BuildConfig.VERSION_CODE?p.getString(PENDING,""):"";}
/**
 * Keeps an existing persisted job that has the same period rather than rescheduling it, which
 * would restart its timing.
 */
static void schedule(Context c){JobScheduler s=c.getSystemService(JobScheduler.class);
if(s==null)return;JobInfo existing=s.getPendingJob(JOB_ID);
if(existing!=null&&existing.getIntervalMillis()==PERIOD&&existing.isPersisted())return;
s.schedule(new JobInfo.Builder(JOB_ID,new ComponentName(c,AppUpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
.setPersisted(true).setPeriodic(PERIOD,FLEX).build());}
/**
 * The attempt time is saved before the check runs, so a failed check is still throttled. With a
 * last attempt at 10:00, a call at 10:10 returns early and one at 10:16 runs. If the clock has
 * gone back (now earlier than last), the check runs.
 */
static void checkSoon(Context c){
Context app=c.getApplicationContext();
SharedPreferences p=DownloadStore.prefs(app);long now=System.currentTimeMillis(),last=p.getLong(LAST_ATTEMPT,0);
if(last>0&&now>=last&&now-last<CHECK_INTERVAL)return;
p.edit().putLong(LAST_ATTEMPT,now).apply();
EXECUTOR.execute(()->check(app));}
/**
 * Returns early if another check holds the flag or the notice has not been accepted. Network and
 * runtime failures are dropped, and the finally block always releases the flag.
 */
static void check(Context c){if(!CHECKING.compareAndSet(false,true))return;try{
if(!AppContent.welcomed(c))return;
reconcileInstalled(c,BuildConfig.VERSION_CODE);acceptListing(c,fetchListing(),BuildConfig.VERSION_CODE,BuildConfig.VERSION_NAME);
ensureNotification(c);}catch(IOException|RuntimeException ignored){}finally{CHECKING.set(false);}}
/**
 * Redirects are not followed, so a 3xx response fails the non-200 check. An empty parse result is
 * accepted only when the page contains "0 APK"; any other empty page is treated as an unrecognized
 * format.
 */
static List<String> fetchListing()throws IOException{HttpURLConnection con=(HttpURLConnection)new URL(LIST_URL).openConnection();
con.setConnectTimeout(10000);con.setReadTimeout(10000);con.setUseCaches(false);
con.setRequestProperty("Cache-Control","no-cache");con.setInstanceFollowRedirects(false);con.setRequestProperty("Accept","text/html");try{
if(con.getResponseCode()!=HttpURLConnection.HTTP_OK)throw new IOException("APK listing unavailable");
String type=con.getContentType();if(type==null||!type.toLowerCase(Locale.ROOT).startsWith("text/html"))
throw new IOException("Unexpected listing type");ByteArrayOutputStream out=new ByteArrayOutputStream();
try(InputStream in=con.getInputStream()){byte[]buf=new byte[8192];int n;while((n=in.read(buf))!=-1){
if(out.size()+n>MAX_HTML)throw new IOException("APK listing too large");out.write(buf,0,n);}}
// The body is always decoded as UTF-8, whatever charset the Content-Type header names.
String html=out.toString(StandardCharsets.UTF_8.name());List<String> files=parseListing(html);
if(files.isEmpty()&&!html.contains("0 APK"))throw new IOException("Unrecognized APK listing");return files;
}finally{con.disconnect();}}
/**
 * For each anchor with class "file-link", only the first span with class "filename" is read, even
 * when its name is rejected. Its text is unescaped and trimmed, then kept in page order if apkUri
 * accepts it and it is not already listed.
 */
static List<String> parseListing(String html){List<String> files=new ArrayList<>();Matcher rows=ANCHOR.matcher(html);
while(rows.find())if(hasClass(rows.group(1),"file-link")){Matcher name=SPAN.matcher(rows.group(2));while(name.find())
if(hasClass(name.group(1),"filename")){String file=Html.fromHtml(name.group(2),Html.FROM_HTML_MODE_LEGACY).toString().trim();
if(apkUri(file)!=null&&!files.contains(file))files.add(file);break;}}return files;}
/**
 * Returns null for a null name, a name over 200 characters, a name containing "..", or one that
 * does not start with a letter or digit, use only the listed characters and end in ".apk".
 * Otherwise the name is percent-encoded into the download path.
 */
static Uri apkUri(String file){if(file==null||file.length()>200||!file.matches("(?iu)^[\\p{L}\\p{N}][\\p{L}\\p{N} ._()&+-]*\\.apk$")||file.contains(".."))return null;
return Uri.parse("https://apk-mirror.example/YT-Downloader/"+Uri.encode(file));}
/**
 * Sorts by prefer in descending order: versioned names come first, highest version first, and
 * unversioned names follow in reverse case-insensitive order.
 */
static void newestFirst(List<String> files){files.sort((left,right)->prefer(right,left));}
/**
 * Reads only the first class attribute and requires an exact token match, so "file-links" does not
 * count as "file-link".
 */
private static boolean hasClass(String attrs,String expected){Matcher m=ATTRIBUTE_CLASS.matcher(attrs);if(!m.find())return false;
for(String name:m.group(2).split("\\s+"))if(name.equals(expected))return true;return false;}
/**
 * numbers always has four entries, with missing parts set to zero, which the compareTo loop relies
 * on when it reads the other array at the same index. stage runs from 0 for alpha to 3 for
 * release.
 */
private static final class Version implements Comparable<Version>{final int[]numbers;final int stage;
Version(int[]numbers,int stage){this.numbers=numbers;this.stage=stage;}
@Override public int compareTo(Version other){for(int i=0;i<numbers.length;i++)
if(numbers[i]!=other.numbers[i])return Integer.compare(numbers[i],other.numbers[i]);
return Integer.compare(stage,other.stage);}}
/**
 * A file counts as newer when its version is above the installed name. A file with no parsable
 * version counts as newer only if it is first seen after initialization, so the first listing just
 * records the existing files. The preferred newer file replaces the pending one only if it ranks
 * higher, and then NOTIFIED is cleared so a fresh notification goes out. With installed "1.2.0",
 * "YT-Downloader-1.3.0-beta.apk" becomes pending.
 */
static synchronized void acceptListing(Context c,List<String> files,int installedCode,String installedName){
reconcileInstalled(c,installedCode);SharedPreferences p=DownloadStore.prefs(c);String pending=p.getString(PENDING,"");
String candidate="";boolean initialized=p.getBoolean(INITIALIZED,false);
Set<String>previous=new HashSet<>(p.getStringSet(SEEN,Collections.emptySet()));
for(String file:files){Integer comparison=compareVersion(file,installedName);
boolean newer=(comparison!=null&&comparison>0)||(comparison==null&&initialized&&!previous.contains(file));
if(newer&&(candidate.isEmpty()||prefer(file,candidate)>0))candidate=file;
previous.add(file);}
SharedPreferences.Editor editor=p.edit().putBoolean(INITIALIZED,true).putStringSet(SEEN,previous);
if(!candidate.isEmpty()&&!candidate.equals(pending)&&(pending.isEmpty()||prefer(candidate,pending)>0))
editor.putString(PENDING,candidate).remove(NOTIFIED).putLong(CHANGED,System.nanoTime());editor.apply();}
/**
 * Versioned names beat unversioned ones. Two equal versions return 0 even when their names differ,
 * so neither replaces the other.
 */
private static int prefer(String left,String right){Version a=version(left,APK_VERSION),b=version(right,APK_VERSION);
if(a!=null&&b!=null)return a.compareTo(b);if(a!=null)return 1;if(b!=null)return -1;return left.compareToIgnoreCase(right);}
/**
 * Returns null when either side has no parsable version; acceptListing then falls back on the seen
 * set.
 */
static Integer compareVersion(String file,String installedName){Version apk=version(file,APK_VERSION),installed=version(installedName,INSTALLED_VERSION);
return apk==null||installed==null?null:apk.compareTo(installed);}
/**
 * "1.2.3" becomes [1,2,3,0] with stage 3. A numeric part too large for an int gives null instead
 * of an exception.
 */
private static Version version(String text,Pattern pattern){Matcher m=pattern.matcher(text);if(!m.find())return null;
try{String[]raw=m.group(1).split("\\.");int[]numbers=new int[4];
for(int i=0;i<raw.length;i++)numbers[i]=Integer.parseInt(raw[i]);
// Stage order: alpha < beta < rc < release.
String label=m.group(2);int stage=label==null?3:label.equalsIgnoreCase("alpha")?0:label.equalsIgnoreCase("beta")?1:2;
return new Version(numbers,stage);}catch(NumberFormatException ignored){return null;}}
/**
 * Skips when nothing is pending, when this name was already notified, when the notification
 * permission is missing on Android 13 or later, or when notifications are disabled. The name is
 * recorded as notified only after notify succeeds, so a SecurityException leaves it to be retried
 * on a later check.
 */
static synchronized void ensureNotification(Context c){String name=pending(c);if(name.isEmpty())return;
SharedPreferences p=DownloadStore.prefs(c);if(name.equals(p.getString(NOTIFIED,"")))return;
if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU
&&c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return;
NotificationManager manager=c.getSystemService(NotificationManager.class);
if(manager==null||!manager.areNotificationsEnabled())return;
manager.createNotificationChannel(new NotificationChannel(CHANNEL,Texts.t(c,"apkUpdateChannel"),NotificationManager.IMPORTANCE_DEFAULT));
// FLAG_UPDATE_CURRENT refreshes the extras of any existing PendingIntent with this request code;
// the tap opens MainActivity on its update page.
PendingIntent content=PendingIntent.getActivity(c,NOTIFICATION_ID,new Intent(c,MainActivity.class).putExtra("page","appUpdate")
.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP),
PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_UPDATE_CURRENT);
Notification notification=new Notification.Builder(c,CHANNEL).setSmallIcon(R.drawable.ic_download)
.setContentTitle(Texts.t(c,"apkUpdateAvailable")).setContentText(name).setStyle(new Notification.BigTextStyle().bigText(name))
.setContentIntent(content).setAutoCancel(true).setOnlyAlertOnce(true).build();try{
manager.notify(NOTIFICATION_ID,notification);p.edit().putString(NOTIFIED,name).apply();}catch(SecurityException ignored){}}}
