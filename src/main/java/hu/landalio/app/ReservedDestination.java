/*
 * Reserves space in shared storage for a download's output before the file is written, then fills
 * and publishes it. create makes a hidden placeholder, either a pending MediaStore entry when tree
 * is empty or a document under the given tree. It records the placeholder's URI in a journal kept
 * in preferences, opens it read-write and preallocates the expected size. publish copies the
 * finished local file into it, trims it to the copied length and makes it visible under its final
 * name. close deletes the placeholder unless it was published, and cleanup removes placeholders
 * left in the journal.
 */
package hu.landalio.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ReservedDestination implements AutoCloseable {
    /**
     * uri, fd and out refer to the placeholder. allocated is the byte count already reserved
     * through allocator, and published stops close from deleting the file.
     */
    private final Context context; private final boolean media; private final SpaceAllocator allocator; private Uri uri; private ParcelFileDescriptor fd; private OutputStream out; private boolean published; private long allocated;
    private ReservedDestination(Context context, boolean media, SpaceAllocator allocator) { this.context = context; this.media = media; this.allocator = allocator; }

    static ReservedDestination create(Context context, String taskId, String tree, String folder, MediaKind kind, long size, SpaceAllocator allocator, StorageRepository.Cancellation state) throws Exception {
        // Cancellation is checked before and between the slower steps, so an abort throws from
        // state.check before more storage work is done.
        state.check(); boolean media = tree.isEmpty();
        // Only the external storage and downloads document providers are accepted for reservation.
        // Any other tree fails with storageReservationUnsupported.
        if (!media) { String authority = Uri.parse(tree).getAuthority(); if (!"com.android.externalstorage.documents".equals(authority) && !"com.android.providers.downloads.documents".equals(authority)) throw new AudioResult.Failure("storageReservationUnsupported", ""); }
        // The name starts with a dot and carries the task id, so each task gets its own hidden
        // placeholder.
        StorageRepository.requireDestination(context, tree, folder); state.check(); ReservedDestination result = new ReservedDestination(context, media, allocator); String name = ".YT-Downloader-reserved-" + taskId + "." + kind.extension;
        try {
            ContentValues values = new ContentValues();
            if (media) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name); values.put(MediaStore.MediaColumns.MIME_TYPE, kind.mime); values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind.directory + "/YT-Downloader" + (folder.isEmpty() ? "" : "/" + FolderPath.normalize(folder)));
                result.uri = context.getContentResolver().insert(kind == MediaKind.VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            } else result.uri = DocumentsContract.createDocument(context.getContentResolver(), StorageRepository.folder(context, tree, folder, true), kind.mime, name);
            // The journal entry is written as soon as the placeholder exists, so cleanup can find
            // it later. If the journal write fails, it throws and the catch below deletes the
            // file.
            if (result.uri == null) throw new AudioResult.Failure("storageError", ""); journal(context, result.uri, name, media, true); state.check(); result.fd = context.getContentResolver().openFileDescriptor(result.uri, "rw");
            if (result.fd == null) throw new AudioResult.Failure("storageReservationUnsupported", ""); result.out = new ParcelFileDescriptor.AutoCloseOutputStream(result.fd);
            // Keep 64 MiB free beyond the reservation itself.
            if (allocator.available(result.fd.getFileDescriptor()) < StoragePlan.add(size, StoragePlan.HEADROOM)) throw new AudioResult.Failure("storageFull", "");
            // allocated starts at the requested size, and later growth in ensureCapacity is
            // measured against it. Any failure here or above closes the half-built result, which
            // deletes the unpublished placeholder, and then rethrows.
            allocator.allocate(result.fd.getFileDescriptor(), size, state); result.allocated = size; state.check(); return result;
        } catch (Exception e) { result.close(); throw e; }
    }

    Uri publish(File source, StorageRepository.Cancellation state) throws Exception { return publish(source, source.getName(), state); }

    // Grows the reservation in 64 MiB steps.
    synchronized void ensureCapacity(long needed, StorageRepository.Cancellation state) throws Exception { if (needed <= allocated) return; long target = StoragePlan.add(needed, 67108863L) / 67108864L * 67108864L; if (target < needed) throw new AudioResult.Failure("storageSizeUnknown", ""); if (allocator.available(fd.getFileDescriptor()) < StoragePlan.add(target - allocated, StoragePlan.HEADROOM)) throw new AudioResult.Failure("storageFull", ""); allocator.allocate(fd.getFileDescriptor(), target, state); allocated = target; }

    Uri publish(File source, String name, StorageRepository.Cancellation state) throws Exception {
        // A missing or empty source fails with fileError. ensureCapacity rounds the need up to a
        // multiple of 64 MiB: a 100,000,000-byte file grows a 50,000,000-byte reservation to
        // 134,217,728 bytes. Its free-space check covers only the growth plus headroom.
        state.check(); long size = source.length(); if (size <= 0) throw new AudioResult.Failure("fileError", ""); ensureCapacity(size, state); long copied = 0;
        // copied advances only after each write, so it counts the bytes actually written.
        // Cancellation is checked once per 64 KiB chunk.
        try (InputStream input = new FileInputStream(source)) { byte[] buffer = new byte[65536]; for (int read; (read = input.read(buffer)) != -1; copied += read) { state.check(); out.write(buffer, 0, read); } }
        // A byte count that differs from the length read earlier fails with fileError. The file is
        // trimmed from its reserved size down to the copied length before closing. Closing out
        // also closes fd, so both references are cleared.
        state.check(); if (copied != size) throw new AudioResult.Failure("fileError", ""); out.flush(); allocator.truncate(fd.getFileDescriptor(), copied); out.close(); out = null; fd = null;
        // A MediaStore entry gets its final name and leaves pending state in one update, which
        // must affect exactly one row.
        if (media) {
            ContentValues values = new ContentValues(); values.put(MediaStore.MediaColumns.DISPLAY_NAME, name); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            if (context.getContentResolver().update(uri, values, null, null) != 1) throw new AudioResult.Failure("storageError", "");
        } else { Uri renamed = DocumentsContract.renameDocument(context.getContentResolver(), uri, name); if (renamed == null) throw new AudioResult.Failure("storageError", ""); Uri old = uri; uri = renamed; published = true; try { journal(context, old, "", false, false); } catch (Exception e) { ErrorRecovery.record(context, Texts.t(context, "reservationCleanupError")); } }
        // published is set before the journal is cleared, so a later close keeps the file. A
        // journal failure at this point is only recorded, because the file is already in place.
        published = true; try { journal(context, uri, "", media, false); } catch (Exception e) { ErrorRecovery.record(context, Texts.t(context, "reservationCleanupError")); } return uri;
    }

    /**
     * Closing out also closes the descriptor it wraps; otherwise fd is closed directly. The
     * journal entry is dropped only when removal succeeds, so a placeholder that could not be
     * deleted stays listed for cleanup.
     */
    @Override public void close() { try { if (out != null) out.close(); else if (fd != null) fd.close(); } catch (IOException ignored) {} out = null; fd = null; if (!published && uri != null && StorageRepository.remove(context, uri)) try { journal(context, uri, "", media, false); } catch (Exception ignored) {} }

    /**
     * Rewrites the whole reservedFiles list. Any entry with the same URI string is dropped, and
     * one entry is appended when add is true, so adding twice leaves a single entry. Static
     * synchronization serialises these read-modify-write cycles within the process.
     */
    private static synchronized void journal(Context context, Uri uri, String name, boolean media, boolean add) throws Exception {
        JSONArray old = new JSONArray(DownloadStore.prefs(context).getString("reservedFiles", "[]")), next = new JSONArray();
        for (int i = 0; i < old.length(); i++) { JSONObject item = old.getJSONObject(i); if (!uri.toString().equals(item.optString("uri"))) next.put(item); }
        if (add) next.put(new JSONObject().put("uri", uri.toString()).put("name", name).put("media", media));
        // commit writes synchronously and reports whether it succeeded. A false result becomes
        // saveError, so a lost journal change surfaces as an error.
        if (!DownloadStore.prefs(context).edit().putString("reservedFiles", next.toString()).commit()) throw new AudioResult.Failure("saveError", "");
    }

    /**
     * Iterates a snapshot read at the start, so journal rewrites during the loop do not change the
     * array being walked.
     */
    static void cleanup(Context context) throws Exception {
        JSONArray files = new JSONArray(DownloadStore.prefs(context).getString("reservedFiles", "[]"));
        for (int i = 0; i < files.length(); i++) {
            JSONObject item = files.getJSONObject(i); Uri uri = Uri.parse(item.getString("uri")); boolean media = item.optBoolean("media"); boolean match = true;
            try (Cursor c = context.getContentResolver().query(uri, media ? new String[]{MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.IS_PENDING} : new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                // A null cursor leaves the entry for a later pass. A missing row means the file is
                // gone, so only the entry is dropped. A media entry still counts as the
                // placeholder while it is pending, and a document entry while its name equals the
                // journaled hidden name.
                if (c == null) continue; if (!c.moveToFirst()) { journal(context, uri, "", media, false); continue; } if (media) match = c.getInt(1) == 1; else match = item.getString("name").equals(c.getString(0));
                // An entry that no longer matches, such as one already published, is forgotten but
                // never deleted. A matching entry is deleted and then forgotten, or kept in the
                // journal if deletion fails.
                if (!match || StorageRepository.remove(context, uri)) journal(context, uri, "", media, false);
            }
        }
    }
}
