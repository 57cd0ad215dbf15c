/*
 * Keeps a download queue as a JSON array of task objects, each holding an id, source, quality,
 * output format, storage tree and folder, a state and a progress value. Tasks enter as queued.
 * claim moves the first queued task to running, cancelWaiting and retry move tasks between states,
 * removeEvents drops finished tasks, and recover rewrites states through TaskState. Every method
 * edits the passed array and its task objects in place, and nothing here saves them.
 */
package hu.landalio.app;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class QueueData {
    /**
     * Defaults the format to mp3.
     */
    static void enqueue(JSONArray queue, List<String> sources, String quality, String tree, String folder) throws JSONException {
        enqueue(queue, sources, quality, tree, folder, "mp3");
    }
    /**
     * Defaults audio optimisation to off.
     */
    static void enqueue(JSONArray queue, List<String> sources, String quality, String tree, String folder, String format) throws JSONException {
        enqueue(queue, sources, quality, tree, folder, format, false);
    }
    /**
     * Adds one task per source, in list order. An empty list adds nothing, and a duplicate source
     * becomes a separate task with its own random id.
     */
    static void enqueue(JSONArray queue, List<String> sources, String quality, String tree, String folder, String format, boolean optimize) throws JSONException {
        // The folder is normalized once, so every task from this call shares the same folder
        // string.
        String normalized = FolderPath.normalize(folder);
        for (String source : sources) {
            JSONObject task = new JSONObject();
            task.put("id", UUID.randomUUID().toString());
            task.put("source", source); task.put("quality", quality);
            // Stores the extension of the resolved media kind rather than the raw format argument.
            task.put("format", MediaKind.from(format).extension); task.put("audioOptimize", optimize); task.put("tree", tree);
            task.put("folder", normalized); task.put("state", "queued");
            // A progress of -1 means progress is not yet known; claim and retry reset it to this
            // same value.
            task.put("progress", -1); task.put("time", System.currentTimeMillis());
            queue.put(task);
        }
    }

    // Clears the given, or all, finished tasks from the queue and returns how many were removed.
    static int removeEvents(JSONArray tasks, Set<String> ids) {
        // Walks from the end, so removing index i does not shift the tasks still to be visited.
        // Null entries and unfinished tasks are kept. When ids is null every finished task is
        // removed; otherwise only finished tasks whose id is in the set are removed.
        int removed = 0; for (int i = tasks.length() - 1; i >= 0; i--) { JSONObject task = tasks.optJSONObject(i); if (task == null || !TaskState.finished(task.optString("state")) || ids != null && !ids.contains(task.optString("id"))) continue; tasks.remove(i); removed++; } return removed; }

    static JSONObject claim(JSONArray tasks) throws JSONException {
        // Takes the first queued task in array order, so the earliest enqueued task runs first. It
        // marks that task running in place and returns the same object. A null result means
        // nothing is waiting.
        for (int i = 0; i < tasks.length(); i++) { JSONObject task = tasks.getJSONObject(i); if (!task.optString("state").equals("queued")) continue; task.put("state", "running"); task.put("phase", "preparing"); task.put("progress", -1); return task; }
        return null;
    }
    static void cancelWaiting(JSONArray tasks, String id) throws JSONException {
        // Only queued tasks are touched, and running tasks are left as they are. A null id cancels
        // every queued task.
        for (int i = 0; i < tasks.length(); i++) { JSONObject task = tasks.getJSONObject(i); if (task.optString("state").equals("queued") && (id == null || id.equals(task.optString("id")))) task.put("state", "cancelled"); }
    }
    static void retry(JSONArray tasks, String id) throws JSONException {
        // A matching retryable task is removed and appended, so it moves to the back of the queue
        // behind tasks already waiting. Only the first match is handled. An unknown id or a
        // non-retryable state changes nothing, and id must not be null.
        for (int i = 0; i < tasks.length(); i++) { JSONObject task = tasks.getJSONObject(i); if (id.equals(task.optString("id")) && TaskState.retryable(task.optString("state"))) { tasks.remove(i); task.put("state", "queued"); task.put("progress", -1); task.put("detail", ""); tasks.put(task); return; } }
    }

    static boolean recover(JSONArray tasks) throws JSONException {
        boolean changed = false;
        // Tasks whose state maps to itself under TaskState.recover are left alone. The return
        // value tells whether any task was rewritten.
        for (int i = 0; i < tasks.length(); i++) { JSONObject task = tasks.getJSONObject(i); String state = task.optString("state"); if (state.equals(TaskState.recover(state))) continue; task.put("state", TaskState.recover(state)); changed = true; }
        return changed;
    }
}
