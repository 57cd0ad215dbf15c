/*
 * Decodes preview bitmaps one at a time on a single background thread and delivers them on the
 * main thread. Results are cached by key, and keys that failed are remembered so they answer null
 * at once. Requests for a key already in flight join that job's callbacks. The jobs map, the
 * unavailable set and closed are changed by main-thread posts without locks, so calls are meant
 * for the main thread.
 */
package hu.landalio.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PreviewLoader implements AutoCloseable {
    interface Result { void accept(Bitmap bitmap); }
    interface Decoder { Bitmap read(Uri uri); }
    interface FrameDecoder { Bitmap read(Uri uri, int slot); }
    private static final class Job {
        Runnable work;
        final List<Result> callbacks = new ArrayList<>();
    }

    private final FrameDecoder decoder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ThreadPoolExecutor worker = new ThreadPoolExecutor(
            1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    private final Map<String, Job> jobs = new HashMap<>();
    private final Set<String> unavailable = new HashSet<>();
    // Cache size is counted in kilobytes.
    private final LruCache<String, Bitmap> cache =
            new LruCache<String, Bitmap>(8 * 1024) {
                @Override protected int sizeOf(String key, Bitmap value) {
                    // Units are kilobytes plus one, so even a tiny bitmap counts. A 1280×720
                    // ARGB_8888 frame (3,686,400 bytes) costs 3601 of the 8192 units, so a third
                    // such frame evicts the oldest.
                    return value.getAllocationByteCount() / 1024 + 1;
                }
            };
    private boolean closed;

    /**
     * The application context is captured so the loader does not hold an Activity.
     */
    PreviewLoader(Context context) {
        this((uri, slot) -> VideoPreview.read(
                context.getApplicationContext(), uri, slot));
    }

    /**
     * Single-image decoders ignore the slot.
     */
    PreviewLoader(Decoder oneSample) {
        this((uri, slot) -> oneSample.read(uri));
    }

    PreviewLoader(FrameDecoder contactSheet) {
        decoder = contactSheet;
    }

    void load(String key, Uri source, Result callback) {
        load(key, source, -1, callback);
    }

    void load(String key, Uri source, int slot, Result callback) {
        if (closed) return;
        Bitmap cached = cache.get(key);
        // Cache hits and known failures call back synchronously, before load returns.
        if (cached != null) { callback.accept(cached); return; }
        if (unavailable.contains(key)) { callback.accept(null); return; }
        Job active = jobs.get(key);
        if (active != null) {
            active.callbacks.add(callback);
            return;
        }
        Job job = new Job();
        job.callbacks.add(callback);
        jobs.put(key, job);
        job.work = () -> {
            Bitmap bitmap = null;
            try {
                // A worker interrupted by shutdownNow skips decoding and posts null, which the
                // closed check then drops.
                if (!Thread.currentThread().isInterrupted()) {
                    bitmap = decoder.read(source, slot);
                }
            } catch (Exception ignored) {}
            Bitmap result = bitmap;
            main.post(() -> {
                // A cancelled or replaced job delivers nothing.
                if (closed || jobs.get(key) != job) return;
                jobs.remove(key);
                if (result != null) cache.put(key, result);
                else unavailable.add(key);
                for (Result listener : job.callbacks) listener.accept(result);
            });
        };
        worker.execute(job.work);
    }

    void cancel(String key) {
        Job job = jobs.remove(key);
        // A job already running cannot be removed from the queue; it finishes, but its post finds
        // the key gone and delivers nothing.
        if (job != null) worker.getQueue().remove(job.work);
    }

    void cancelRequests() {
        jobs.clear();
        worker.getQueue().clear();
    }

    void clear() {
        cancelRequests();
        cache.evictAll();
        unavailable.clear();
    }

    @Override public void close() {
        // Closed is set first so results already posted are dropped, and shutdownNow interrupts a
        // running decode.
        closed = true;
        clear();
        worker.shutdownNow();
    }
}
