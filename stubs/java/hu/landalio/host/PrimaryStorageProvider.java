/*
 * Stands in for the device's documents provider of the primary storage
 * (com.android.externalstorage.documents), which a folder picked in the system picker belongs to.
 * It serves the folder AndroidHost.documentsRoot on disk; document ids are "primary:" followed by
 * the path below that folder, as on a device.
 */
package hu.landalio.host;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.FileUtils;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.webkit.MimeTypeMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Serves the folder from AndroidHost.documentsRoot through the documents-provider calls: file()
 * maps a document id to a file and id() maps a file back, so "primary:" is the root itself and
 * "primary:a/b" is a/b beneath it. The query methods fill MatrixCursors with one row per file
 * through include(). Create, rename and delete act on the disk directly and throw
 * IllegalStateException when the file system refuses. RoutedQuery, a Robolectric shadow, passes
 * the old-style query on to the bundle-based query of DocumentsProvider.
 */
public final class PrimaryStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        File root = AndroidHost.documentsRoot(getContext());
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {
                Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_FLAGS, Root.COLUMN_TITLE,
                Root.COLUMN_AVAILABLE_BYTES});
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT + ":")
                .add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD)
                .add(Root.COLUMN_TITLE, root.getName())
                .add(Root.COLUMN_AVAILABLE_BYTES, root.getUsableSpace());
        return cursor;
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        include(cursor, file(documentId));
        return cursor;
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children != null) {
            for (File child : children) include(cursor, child);
        }
        return cursor;
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        String parent = parentDocumentId.endsWith(":") ? parentDocumentId : parentDocumentId + "/";
        return documentId.startsWith(parent);
    }

    /** Names are made valid and unique the way the device's provider makes them. */
    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName)
            throws FileNotFoundException {
        File file = FileUtils.buildUniqueFile(file(parentDocumentId), mimeType,
                FileUtils.buildValidFatFilename(displayName));
        try {
            if (Document.MIME_TYPE_DIR.equals(mimeType) ? !file.mkdir() : !file.createNewFile()) {
                throw new IllegalStateException("Failed to create " + file);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Failed to create " + file, e);
        }
        return id(file);
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File before = file(documentId);
        File after = FileUtils.buildUniqueFile(before.getParentFile(),
                FileUtils.buildValidFatFilename(displayName));
        if (!before.renameTo(after)) throw new IllegalStateException("Failed to rename to " + after);
        return id(after);
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        File file = file(documentId);
        if (file.isDirectory()) FileUtils.deleteContents(file);
        if (!file.delete()) throw new IllegalStateException("Failed to delete " + file);
    }

    /**
     * Robolectric's descriptors ignore MODE_TRUNCATE ("wt", "rwt"), so it is done here; "w" does not
     * truncate on the device either.
     */
    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal)
            throws FileNotFoundException {
        File file = file(documentId);
        int flags = ParcelFileDescriptor.parseMode(mode);
        try {
            if ((flags & ParcelFileDescriptor.MODE_TRUNCATE) != 0) Files.write(file.toPath(), new byte[0]);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to truncate " + file, e);
        }
        return ParcelFileDescriptor.open(file, flags);
    }

    private File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT + ":")) throw new FileNotFoundException("No root for " + documentId);
        File file = new File(AndroidHost.documentsRoot(getContext()), documentId.substring(ROOT.length() + 1));
        if (!file.exists()) throw new FileNotFoundException("Missing file for " + documentId);
        return file;
    }

    private String id(File file) {
        String root = AndroidHost.documentsRoot(getContext()).getPath();
        String path = file.getPath();
        return ROOT + ":" + (path.equals(root) ? "" : path.substring(root.length() + 1));
    }

    private void include(MatrixCursor cursor, File file) {
        boolean folder = file.isDirectory();
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
        if (file.canWrite()) flags |= folder ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE;
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file))
                .add(Document.COLUMN_MIME_TYPE, folder ? Document.MIME_TYPE_DIR
                        : mime != null ? mime : "application/octet-stream")
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, flags)
                .add(Document.COLUMN_SIZE, folder ? null : file.length());
    }

    /**
     * Robolectric's resolver hands the old-style query to the provider, which a DocumentsProvider
     * refuses; it is routed to the query that dispatches to queryDocument and the others.
     */
    @Implements(DocumentsProvider.class)
    public static final class RoutedQuery {
        @RealObject private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            return provider.query(uri, projection,
                    ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }
}
