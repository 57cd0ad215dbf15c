/*
 * Copies finished files into either MediaStore, when the tree string is empty, or a persisted
 * document tree, where nested folders are found or created one name at a time. Every copy goes
 * through copy, which checks the byte count against the expected size and deletes the partial
 * destination on any failure. In MediaStore, copy only makes the row visible once the bytes are
 * complete. move chains copy, DownloadStore.relocate and deletion of the old item in that order,
 * so the record only ever points at a complete file. label and requireDestination use the same
 * empty-tree convention to describe or validate the chosen place.
 */
package hu.landalio.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONObject;

/**
 * Copies finished files into the storage chosen by the user: MediaStore by default, or a
 * persisted SAF document tree.
 */
final class StorageRepository {
    /**
     * Called before a destination is created, before each buffer is written, after the output
     * stream closes, and in move before the record is relocated; any exception it throws aborts
     * the work and the new destination is deleted.
     */
    interface Cancellation {
        void check() throws Exception;
    }

    /**
     * Compares the tree string exactly against each persisted grant's URI string; a grant with
     * only read or only write access does not count.
     */
    static boolean treeAccess(Context c, String tree) {
        for (UriPermission permission : c.getContentResolver().getPersistedUriPermissions()) {
            if (tree.equals(permission.getUri().toString())
                    && permission.isReadPermission()
                    && permission.isWritePermission()) return true;
        }
        return false;
    }

    /**
     * An empty tree means MediaStore, which needs no check; otherwise the grant must still exist,
     * the folder chain is created if needed, and every error, including the SecurityException, is
     * converted by FileSpaceAllocator.failure before being thrown.
     */
    static void requireDestination(Context c, String tree, String folder) throws Exception {
        if (tree.isEmpty()) return;
        try {
            if (!treeAccess(c, tree)) throw new SecurityException("Folder access has been revoked");
            Uri destination = folder(c, tree, folder, true);
            try (Cursor cursor = c.getContentResolver().query(
                    destination,
                    new String[]{
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_FLAGS
                    },
                    null, null, null)) {
                // A missing or empty cursor counts as unusable, just like a non-directory or a
                // directory whose provider does not allow creating children.
                if (cursor == null || !cursor.moveToFirst()
                        || !DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(0))
                        || (cursor.getInt(1) & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0) {
                    throw new IOException("Folder does not support creating files");
                }
            }
        } catch (Exception e) {
            throw FileSpaceAllocator.failure(e);
        }
    }

    /**
     * Walks from the tree's root document one segment at a time, so for "a/b" it looks up "a"
     * among the root's children and then "b" inside it; it returns the root itself when the
     * normalized path has no segments.
     */
    static Uri folder(Context c, String tree, String folder, boolean create) throws Exception {
        Uri root = Uri.parse(tree);
        Uri current = DocumentsContract.buildDocumentUriUsingTree(
                root, DocumentsContract.getTreeDocumentId(root));
        String relative = FolderPath.normalize(folder);
        for (String part : relative.split("/")) {
            // Empty segments from leading, trailing or doubled slashes are skipped rather than
            // matched or created.
            if (part.isEmpty()) continue;
            Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(
                    root, DocumentsContract.getDocumentId(current));
            Uri match = null;
            try (Cursor cursor = c.getContentResolver().query(
                    children,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_MIME_TYPE
                    },
                    null, null, null)) {
                if (cursor == null) throw new IOException(Texts.t(c, "storageError"));
                while (cursor.moveToNext()) {
                    // A child matches only by exact display name and directory MIME type, so a
                    // file with the same name is ignored; the first matching directory wins.
                    if (part.equals(cursor.getString(1)) && DocumentsContract.Document.MIME_TYPE_DIR
                            .equals(cursor.getString(2))) {
                        match = DocumentsContract.buildDocumentUriUsingTree(root, cursor.getString(0));
                        break;
                    }
                }
            }
            // Without create, a missing segment falls through to the IOException below;
            // createDocument returning null ends the same way.
            if (match == null && create) {
                match = DocumentsContract.createDocument(
                        c.getContentResolver(),
                        current,
                        DocumentsContract.Document.MIME_TYPE_DIR,
                        part);
            }
            if (match == null) throw new IOException(Texts.t(c, "storageError"));
            current = match;
        }
        return current;
    }

    /**
     * MediaStore folders exist only as a RELATIVE_PATH, so there is nothing to create when the
     * tree is empty.
     */
    static void ensureFolder(Context c, String tree, String folder) throws Exception {
        if (!tree.isEmpty()) folder(c, tree, folder, true);
    }

    /**
     * The file's length becomes the expected byte count, and the input stream is closed whether
     * copy succeeds or throws.
     */
    static Uri save(Context c, File source, String tree, String folder, MediaKind kind,
                    Cancellation cancellation) throws Exception {
        try (InputStream in = new FileInputStream(source)) {
            return copy(c, in, source.getName(), source.length(), tree, folder, kind, cancellation);
        }
    }

    /**
     * An expected value below zero means the size is unknown; the only check then is that at least
     * one byte was copied.
     */
    private static Uri copy(Context c, InputStream source, String name, long expected, String tree,
                            String folder, MediaKind kind, Cancellation cancellation) throws Exception {
        String subfolder = FolderPath.normalize(folder);
        cancellation.check();
        boolean media = tree.isEmpty();
        ContentValues values = new ContentValues();
        Uri destination;
        if (media) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, kind.mime);
            // For example, subfolder "x" gives kind.directory + "/YT-Downloader/x"; an empty
            // subfolder drops the trailing part.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    kind.directory + "/YT-Downloader" + (subfolder.isEmpty() ? "" : "/" + subfolder));
            // The row stays pending, hidden from other apps, until the update near the end clears
            // the flag.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            // Only VIDEO goes to the video collection; every other kind is inserted into the audio
            // collection.
            destination = c.getContentResolver().insert(
                    kind == MediaKind.VIDEO
                            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    values);
        } else {
            // The folder chain is created on demand before the new document is added to it.
            Uri parent = folder(c, tree, subfolder, true);
            destination = DocumentsContract.createDocument(
                    c.getContentResolver(), parent, kind.mime, name);
        }
        if (destination == null) throw new IOException(Texts.t(c, "storageError"));
        try {
            long total = 0;
            try (OutputStream out = c.getContentResolver().openOutputStream(destination, "w")) {
                if (out == null) throw new IOException(Texts.t(c, "storageError"));
                // Copies in 64 KiB chunks, checking for cancellation before each write so a
                // cancelled job stops within one chunk.
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = source.read(buffer)) != -1) {
                    cancellation.check();
                    out.write(buffer, 0, read);
                    total += read;
                }
                out.flush();
            }
            // Checked again after the stream is closed, so a cancellation during the final flush
            // still discards the result. For example, with expected 1000 and total 900 the copy is
            // rejected, while expected -1 accepts any non-zero total.
            cancellation.check();
            // Reject an empty or truncated provider stream.
            if (total == 0 || (expected >= 0 && total != expected)) {
                throw new IOException(Texts.t(c, "fileError"));
            }
            // Clearing IS_PENDING publishes the row; anything other than exactly one updated row
            // is treated as a failure.
            if (media) {
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                if (c.getContentResolver().update(destination, values, null, null) != 1)
                    throw new IOException(Texts.t(c, "storageError"));
            }
            return destination;
        } catch (Exception failure) {
            // The destination is deleted, and the original exception is rethrown because remove
            // swallows its own errors.
            remove(c, destination);
            throw failure;
        }
    }

    /**
     * Returns true at once when the item's stored tree and folder already equal the target.
     * Otherwise it returns whether the old item could be deleted, and a false result comes only
     * after the copy and relocation have both succeeded.
     */
    static boolean move(Context c, JSONObject item, String tree, String folder, Cancellation cancellation)
            throws Exception {
        String subfolder = FolderPath.normalize(folder);
        if (tree.equals(item.optString("tree"))
                && subfolder.equals(item.optString("folder"))) return true;
        Uri source = Uri.parse(item.getString("uri"));
        long expected;
        try (AssetFileDescriptor descriptor =
                     c.getContentResolver().openAssetFileDescriptor(source, "r")) {
            // A null descriptor leaves the size unknown (-1), so copy then only rejects an empty
            // result.
            expected = descriptor == null ? -1 : descriptor.getLength();
        }
        MediaKind kind = MediaKind.of(item);
        String name = kind.filename(item.optString("title", "YT-Downloader"));
        Uri destination;
        try (InputStream input = c.getContentResolver().openInputStream(source)) {
            if (input == null) throw new IOException(Texts.t(c, "fileError"));
            destination = copy(c, input, name, expected, tree, subfolder, kind, cancellation);
        }
        // If cancellation or relocation fails, the new copy is removed so the record keeps
        // pointing at the intact source.
        try {
            cancellation.check();
            DownloadStore.relocate(c, source.toString(), destination.toString(), tree, subfolder);
        } catch (Exception failure) {
            remove(c, destination);
            throw failure;
        }
        return remove(c, source);
    }

    /**
     * Document URIs are deleted through DocumentsContract and other URIs through the resolver,
     * counting deleted rows; any exception yields false.
     */
    static boolean remove(Context c, Uri uri) {
        try {
            return DocumentsContract.isDocumentUri(c, uri)
                    ? DocumentsContract.deleteDocument(c.getContentResolver(), uri)
                    : c.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Uses the audio wording for the default storage.
     */
    static String label(Context c, String tree) {
        return label(c, tree, MediaKind.AUDIO);
    }

    /**
     * For a tree, it appends the root document's display name; any query failure or empty result
     * falls back to the bare custom-storage text.
     */
    static String label(Context c, String tree, MediaKind kind) {
        if (tree.isEmpty()) {
            return Texts.t(c, kind == MediaKind.VIDEO ? "defaultVideoStorage" : "defaultStorage");
        }
        try {
            Uri root = Uri.parse(tree);
            Uri document = DocumentsContract.buildDocumentUriUsingTree(
                    root, DocumentsContract.getTreeDocumentId(root));
            try (Cursor cursor = c.getContentResolver().query(
                    document, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME},
                    null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) return Texts.t(c, "customStorage")
                        + ": " + cursor.getString(0);
            }
        } catch (Exception ignored) {}
        return Texts.t(c, "customStorage");
    }
}
