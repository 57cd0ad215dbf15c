/*
 * Persists the download queue, the download history and the folder indexes as JSON array strings
 * in the private "downloads" SharedPreferences. Every mutating method is synchronized on the
 * class: it reads an array, changes it in memory and writes it back, mostly through save, which
 * commits synchronously and stamps stateVersion with System.nanoTime(). Queue edits hand the list
 * logic to QueueData, while history edits prepend, merge, move or drop items keyed by uri. Folder
 * sets are rebuilt from saved lists, from history items and from each folder's ancestors, and they
 * are kept under the folders, manualFolders and bankObservedFolders keys.
 */
package hu.landalio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DownloadStore {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("downloads", Context.MODE_PRIVATE);
    }

    /**
     * A missing key reads as "[]"; text that is not a JSON array, or a value under the key that is
     * not a string, yields an empty array instead of an exception.
     */
    static JSONArray read(Context context, String key) {
        try { return new JSONArray(prefs(context).getString(key, "[]")); }
        catch (JSONException | ClassCastException ignored) { return new JSONArray(); }
    }

    static JSONArray history(Context context) { return read(context, "history"); }

    static JSONArray queue(Context context) { return read(context, "queue"); }

    /**
     * commit writes synchronously and reports failure, which becomes an IOException; every
     * successful save also changes stateVersion.
     */
    static void save(Context context, String key, JSONArray value) throws IOException {
        boolean written = prefs(context).edit()
                .putString(key, value.toString())
                .putLong("stateVersion", System.nanoTime())
                .commit();
        if (!written) throw new IOException(Texts.t(context, "saveError"));
    }

    /**
     * audioOptimize comes from the stored preference, and is true when none is stored.
     */
    static synchronized void enqueue(Context context, List<String> urls, String quality,
                                     String tree, String folder, String format) throws Exception {
        enqueue(context, urls, quality, tree, folder, format,
                prefs(context).getBoolean("audioOptimize", true));
    }

    static synchronized void enqueue(Context context, List<String> urls, String quality,
                                     String tree, String folder, String format,
                                     boolean audioOptimize) throws Exception {
        JSONArray queue = queue(context);
        QueueData.enqueue(queue, urls, quality, tree, folder, format, audioOptimize);
        save(context, "queue", queue);
    }

    /**
     * A null requested selects every finished live event. The ids are collected before
     * QueueData.removeEvents changes the array, so that their job directories under the no-backup
     * files dir can still be found afterwards; each directory is deleted only when
     * LiveRecovery.retained accepts it.
     */
    static synchronized int removeEvents(Context context, Set<String> requested) throws IOException {
        JSONArray queue = queue(context);
        List<String> finishedLive = new ArrayList<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject event = queue.optJSONObject(i);
            if (event != null && event.optBoolean("live")
                    && TaskState.finished(event.optString("state"))
                    && (requested == null || requested.contains(event.optString("id"))))
                finishedLive.add(event.optString("id"));
        }
        int removed = QueueData.removeEvents(queue, requested);
        // Nothing is written when no event was removed.
        if (removed > 0) save(context, "queue", queue);
        for (String id : finishedLive) {
            File root = new File(context.getNoBackupFilesDir(), "job-" + id);
            if (LiveRecovery.retained(root)) FileRecovery.deleteOwnedTree(root);
        }
        // With the queue empty and no run flagged, the phase, detail and progress keys are cleared
        // asynchronously through apply.
        if (queue.length() == 0 && !prefs(context).getBoolean("running", false)) {
            prefs(context).edit()
                    .remove("phase").remove("detail").remove("progress")
                    .apply();
        }
        return removed;
    }

    static synchronized JSONObject claim(Context context) throws Exception {
        JSONArray queue = queue(context);
        JSONObject next = QueueData.claim(queue);
        // The queue is saved only when an item was claimed.
        if (next != null) save(context, "queue", queue);
        return next;
    }

    /**
     * Unlike the mutators, this read is not synchronized; it answers from a single snapshot of the
     * queue.
     */
    static boolean hasQueued(Context context) {
        JSONArray queue = queue(context);
        for (int i = 0; i < queue.length(); i++)
            if (queue.optJSONObject(i).optString("state").equals("queued")) return true;
        return false;
    }

    /**
     * Only the first task whose id matches is updated; the queue is saved even when none matches,
     * which still changes stateVersion.
     */
    static synchronized void task(Context context, String id, String state, String phase,
                                  int progress, String detail) throws Exception {
        JSONArray queue = queue(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject task = queue.getJSONObject(i);
            if (!task.optString("id").equals(id)) continue;
            task.put("state", state);
            task.put("phase", phase);
            task.put("progress", progress);
            task.put("detail", detail);
            break;
        }
        save(context, "queue", queue);
    }

    static synchronized void live(Context context, String id, String filename, long bytes,
                                  long seconds) throws Exception {
        JSONArray queue = queue(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject task = queue.getJSONObject(i);
            if (!id.equals(task.optString("id"))) continue;
            task.put("live", true);
            task.put("liveFilename", filename);
            // A negative byte or second count is stored as 0.
            task.put("liveBytes", Math.max(0L, bytes));
            task.put("liveSeconds", Math.max(0L, seconds));
            break;
        }
        save(context, "queue", queue);
    }

    static synchronized void cancelWaiting(Context context, String id) throws Exception {
        JSONArray queue = queue(context);
        QueueData.cancelWaiting(queue, id);
        save(context, "queue", queue);
    }

    static synchronized void retry(Context context, String id) throws Exception {
        JSONArray queue = queue(context);
        QueueData.retry(queue, id);
        save(context, "queue", queue);
    }

    static synchronized void retryLocal(Context context, String id, String tree,
                                        String folder) throws Exception {
        JSONArray queue = queue(context);
        QueueData.retry(queue, id);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject task = queue.getJSONObject(i);
            // The new location is set only if QueueData.retry left the task queued; otherwise the
            // queue is saved with the old tree and folder.
            if (!id.equals(task.optString("id")) || !"queued".equals(task.optString("state"))) continue;
            task.put("tree", tree);
            task.put("folder", FolderPath.normalize(folder));
            break;
        }
        save(context, "queue", queue);
    }

    static synchronized void recover(Context context) throws Exception {
        JSONArray queue = queue(context);
        // An interruption event is recorded only when QueueData.recover reports a change, but
        // running is reset to false on every call.
        if (QueueData.recover(queue)) {
            save(context, "queue", queue);
            ErrorRecovery.record(context, Texts.t(context, "interrupted"));
        }
        prefs(context).edit().putBoolean("running", false).apply();
    }

    static synchronized void add(Context context, String title, String uri, String source,
                                 String quality, String tree, String relativePath,
                                 String format) throws Exception {
        add(context, title, uri, source, quality, tree, relativePath, format, false);
    }

    static synchronized void add(Context context, String title, String uri, String source,
                                 String quality, String tree, String relativePath,
                                 String format, boolean optimized) throws Exception {
        add(context, title, uri, source, quality, tree, relativePath, format, optimized, null);
    }

    /**
     * Builds a new array with the new item first and the old items after it, so history stays
     * newest first. The stored format is the extension of MediaKind.from(format). History is saved
     * before indexFolder adds relativePath and its ancestors to folders.
     */
    static synchronized void add(Context context, String title, String uri, String source,
                                 String quality, String tree, String relativePath,
                                 String format, boolean optimized,
                                 JSONObject metadata) throws Exception {
        JSONArray old = history(context), history = new JSONArray();
        JSONObject item = new JSONObject();
        item.put("title", title);
        item.put("uri", uri);
        item.put("source", source);
        item.put("quality", quality);
        item.put("format", MediaKind.from(format).extension);
        item.put("tree", tree);
        item.put("folder", relativePath);
        item.put("audioOptimized", optimized);
        item.put("time", System.currentTimeMillis());
        if (metadata != null) item.put("fileDetails", metadata);
        history.put(item);
        for (int i = 0; i < old.length(); i++) history.put(old.get(i));
        save(context, "history", history);
        indexFolder(context, relativePath);
    }

    static synchronized void details(Context context, Map<String, JSONObject> updates) throws Exception {
        JSONArray history = history(context);
        boolean changed = false;
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.getJSONObject(i);
            JSONObject update = updates.get(item.optString("uri"));
            if (update == null) continue;
            JSONObject old = item.optJSONObject("fileDetails");
            // The old details are copied through their JSON text, so the stored object stays
            // unchanged for the comparison below.
            JSONObject merged = old == null ? new JSONObject() : new JSONObject(old.toString());
            Iterator<String> keys = update.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, update.get(key));
            }
            // Items whose merged details serialize to the same text are skipped; with no old
            // details, old compares as "null", so even an empty update stores an empty object.
            if (merged.toString().equals(String.valueOf(old))) continue;
            item.put("fileDetails", merged);
            changed = true;
        }
        if (changed) save(context, "history", history);
    }

    /**
     * Only the first item with oldUri is moved and its new folder indexed; when no item matches,
     * an IOException is thrown.
     */
    static synchronized void relocate(Context context, String oldUri, String newUri,
                                      String tree, String folder) throws Exception {
        JSONArray history = history(context);
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.getJSONObject(i);
            if (!item.optString("uri").equals(oldUri)) continue;
            item.put("uri", newUri);
            item.put("tree", tree);
            item.put("folder", folder);
            indexFolder(context, folder);
            save(context, "history", history);
            return;
        }
        throw new IOException(Texts.t(context, "fileError"));
    }

    /**
     * Entries that are not JSON objects are left out of kept, but kept is written only when at
     * least one uri matched.
     */
    static synchronized int removeHistory(Context context, Set<String> uris) throws IOException {
        if (uris == null || uris.isEmpty()) return 0;
        JSONArray old = history(context), kept = new JSONArray();
        int removed = 0;
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && uris.contains(item.optString("uri"))) {
                removed++;
            } else if (item != null) {
                kept.put(item);
            }
        }
        if (removed > 0) save(context, "history", kept);
        return removed;
    }

    /**
     * Adds folder, then FolderPath.parent of it, and so on until the value is null or empty; a
     * null or empty folder adds nothing.
     */
    private static void addParents(Set<String> target, String folder) {
        String current = folder;
        while (current != null && !current.isEmpty()) {
            target.add(current);
            current = FolderPath.parent(current);
        }
    }

    /**
     * Returns a sorted set that holds each stored folder together with its ancestors.
     */
    private static Set<String> savedFolders(Context context, String key) {
        Set<String> folders = new TreeSet<>();
        JSONArray stored = read(context, key);
        for (int i = 0; i < stored.length(); i++) addParents(folders, stored.optString(i));
        return folders;
    }

    /**
     * Once manualFolders is stored it is used as is. Until then, the manual set is old minus every
     * folder, and every ancestor, named by a history item.
     */
    private static Set<String> manualFolders(Context context, Set<String> old, JSONArray history) {
        if (prefs(context).contains("manualFolders")) return savedFolders(context, "manualFolders");
        Set<String> historyFolders = new TreeSet<>(), manual = new TreeSet<>(old);
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item != null) addParents(historyFolders, item.optString("folder"));
        }
        manual.removeAll(historyFolders);
        return manual;
    }

    /**
     * folders already merges the folders of history items into the saved list, so this write
     * persists those as well.
     */
    private static synchronized void indexFolder(Context context, String folder) throws Exception {
        Set<String> folders = folders(context);
        addParents(folders, FolderPath.normalize(folder));
        save(context, "folders", new JSONArray(folders));
    }

    /**
     * The three folder keys and stateVersion go into one commit, so a successful write updates all
     * of them together.
     */
    static synchronized void addFolder(Context context, String folder) throws Exception {
        folder = FolderPath.normalize(folder);
        JSONArray history = history(context);
        Set<String> manual = manualFolders(context, savedFolders(context, "folders"), history);
        Set<String> compatibility = folders(context);
        Set<String> bank = savedFolders(context, "bankObservedFolders");
        addParents(manual, folder);
        addParents(compatibility, folder);
        addParents(bank, folder);
        boolean written = prefs(context).edit()
                .putString("manualFolders", new JSONArray(manual).toString())
                .putString("folders", new JSONArray(compatibility).toString())
                .putString("bankObservedFolders", new JSONArray(bank).toString())
                .putLong("stateVersion", System.nanoTime())
                .commit();
        if (!written) throw new IOException(Texts.t(context, "saveError"));
    }

    static synchronized void reconcileFolders(Context context, Set<String> present) throws IOException {
        JSONArray history = history(context);
        Set<String> compatibility = savedFolders(context, "folders");
        Set<String> manual = manualFolders(context, compatibility, history);
        Set<String> observed = new TreeSet<>();
        // present holds the folders passed in; observed adds their ancestors.
        for (String folder : present) addParents(observed, folder);
        // Manual folders are kept only if they are present or hold a history item that is not missing.
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item != null && !"missing".equals(item.optString("fileAccess", "available")))
                addParents(observed, item.optString("folder"));
        }
        manual.retainAll(observed);
        // Because retainAll leaves manual inside observed, merged equals observed, and a folder
        // that is no longer observed drops out of both keys.
        Set<String> merged = new TreeSet<>(manual);
        merged.addAll(observed);
        // The write is skipped when folders already equals the result and manualFolders exists, so
        // the first call always stores manualFolders.
        if (compatibility.equals(merged) && prefs(context).contains("manualFolders")) return;
        boolean written = prefs(context).edit()
                .putString("manualFolders", new JSONArray(manual).toString())
                .putString("folders", new JSONArray(merged).toString())
                .putLong("stateVersion", System.nanoTime())
                .commit();
        if (!written) throw new IOException(Texts.t(context, "saveError"));
    }

    /**
     * An item without fileAccess counts as available; only items marked missing contribute no
     * folder.
     */
    static Set<String> folders(Context context) {
        Set<String> folders = savedFolders(context, "folders");
        JSONArray history = history(context);
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            if (item != null && !"missing".equals(item.optString("fileAccess", "available")))
                addParents(folders, item.optString("folder"));
        }
        return folders;
    }

    /**
     * Replaces bankObservedFolders with the given folders and their ancestors, stamping
     * fileWorkVersion rather than stateVersion; once the key exists, an unchanged set causes no
     * write.
     */
    static synchronized void observedFolders(Context context, Set<String> physical) throws IOException {
        Set<String> observed = new TreeSet<>();
        for (String folder : physical) addParents(observed, folder);
        if (prefs(context).contains("bankObservedFolders") &&
                savedFolders(context, "bankObservedFolders").equals(observed)) return;
        boolean written = prefs(context).edit()
                .putString("bankObservedFolders", new JSONArray(observed).toString())
                .putLong("fileWorkVersion", System.nanoTime())
                .commit();
        if (!written) throw new IOException(Texts.t(context, "saveError"));
    }

    /**
     * Starts from folders when bankObservedFolders has never been stored; unlike folders, items
     * with any fileAccess value other than "available" add nothing.
     */
    static Set<String> bankFolders(Context context) {
        Set<String> folders = prefs(context).contains("bankObservedFolders")
                ? savedFolders(context, "bankObservedFolders")
                : folders(context);
        JSONArray history = history(context);
        for (int i = 0; i < history.length(); i++) {
            JSONObject item = history.optJSONObject(i);
            // Only folders of items whose file is known to be available are added.
            if (item != null && "available".equals(item.optString("fileAccess", "available")))
                addParents(folders, item.optString("folder"));
        }
        return folders;
    }
}
