/*
 * Installs the bundled download engine archive at a destination file only when the existing copy
 * is missing, fails inspection or is older than VERSION. ensureFile streams the Source into a
 * temporary file in the same directory, checks it with inspect, and then atomically moves it over
 * the destination. inspect first has validateDirectory walk the ZIP central directory with random
 * access. It then re-reads the entries as a stream, requiring the same count, the key files and a
 * parsable version. The Check is called between steps so it can abort the work by throwing.
 */
package hu.landalio.app;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class BundledEngine {
    /**
     * Versions are compared as strings, and the zero-padded date form makes that order match date
     * order. "2026.08.19" sorts after "2026.08.02", and a suffix such as ".1" sorts after the bare
     * date.
     */
    static final String VERSION = "2026.08.19";
    /**
     * Group 1 captures the quoted date-form value, with any suffix that follows the date.
     */
    private static final Pattern VERSION_LINE = Pattern.compile(
            "__version__\\s*=\\s*['\"](\\d{4}\\.\\d{2}\\.\\d{2}[^'\"]*)['\"]");

    interface Source {
        InputStream open() throws IOException;
    }

    /**
     * Returns false when the current file was kept. Returns true after a new copy replaced it.
     */
    static boolean ensureFile(File destination, Source source,
            DownloadRecovery.Check cancelled) throws Exception {
        cancelled.run();
        try {
            // A version equal to or newer than VERSION is kept. An existing file that fails
            // inspection is overwritten, not reported.
            if (destination.isFile()
                    && inspect(destination, cancelled).compareTo(VERSION) >= 0) {
                return false;
            }
        } catch (IOException ignored) { }

        File parent = destination.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create engine directory");
        }
        // Creating the temporary file beside the destination keeps both on one file system, which
        // ATOMIC_MOVE needs.
        File temporary = File.createTempFile("yt-dlp-", ".tmp", parent);
        try {
            try (InputStream input = source.open();
                    FileOutputStream output = new FileOutputStream(temporary)) {
                byte[] buffer = new byte[128 * 1024];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checking before each write lets a cancel stop a large copy between 128 KiB
                    // chunks.
                    cancelled.run();
                    output.write(buffer, 0, read);
                }
                // Syncing makes the data durable before it becomes visible under the final name.
                output.getFD().sync();
            }
            // The fresh copy must match VERSION exactly. Being merely newer is not enough here.
            if (!VERSION.equals(inspect(temporary, cancelled))) {
                throw new IOException("Unexpected bundled engine version");
            }
            cancelled.run();
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temporary path no longer exists, so this only removes a
            // failed or cancelled copy.
            temporary.delete();
        }
        return true;
    }

    private static String inspect(File file, DownloadRecovery.Check cancelled)
            throws IOException, InterruptedException {
        try (BufferedInputStream source =
                new BufferedInputStream(new FileInputStream(file))) {
            // The mark lets reset rewind to byte 0 when the file does not start with "#!".
            source.mark(4096);
            int zipOffset = 0;
            // Skip an optional "#!" interpreter line in front of the ZIP data.
            if (source.read() == '#' && source.read() == '!') {
                int next;
                int lineLength = 2;
                do {
                    cancelled.run();
                    next = source.read();
                    lineLength++;
                    if (next < 0 || lineLength > 4096) {
                        throw new IOException("Invalid engine interpreter line");
                    }
                } while (next != '\n');
                // zipOffset counts the prefix including its newline: "#!/x\n" gives 5.
                zipOffset = lineLength;
            } else {
                source.reset();
            }
            // The stream reader never sees the central directory, so the random-access pass
            // supplies the entry count the stream must reproduce.
            int expectedEntries = validateDirectory(file, zipOffset, cancelled);
            boolean main = false;
            boolean runtime = false;
            boolean solverCore = false;
            boolean solverLibrary = false;
            ByteArrayOutputStream versionBytes = new ByteArrayOutputStream();
            int entries = 0;
            long totalBytes = 0L;
            try (ZipInputStream archive = new ZipInputStream(source)) {
                byte[] buffer = new byte[16384];
                while (true) {
                    ZipEntry entry = archive.getNextEntry();
                    if (entry == null) {
                        break;
                    }
                    cancelled.run();
                    entries++;
                    // Counting inside the loop stops an archive with extra local entries early,
                    // not after reading them all.
                    if (entries > expectedEntries) {
                        throw new IOException("Invalid engine entry count");
                    }
                    String name = entry.getName();
                    if (!entry.isDirectory()) {
                        main |= name.equals("__main__.py");
                        runtime |= name.equals("yt_dlp/__init__.py");
                        solverCore |= name.equals(
                                "yt_dlp_ejs/yt/solver/core.min.js");
                        solverLibrary |= name.equals(
                                "yt_dlp_ejs/yt/solver/lib.min.js");
                    }
                    boolean version = "yt_dlp/version.py".equals(name);
                    int read;
                    while ((read = archive.read(buffer)) != -1) {
                        cancelled.run();
                        totalBytes += read;
                        // Caps uncompressed data across all entries at 256 MiB. The version file
                        // is separately capped at 64 KiB.
                        if (totalBytes > 256L * 1024 * 1024) {
                            throw new IOException("Download engine is too large");
                        }
                        if (version) {
                            if (versionBytes.size() + read > 64 * 1024) {
                                throw new IOException("Invalid engine version data");
                            }
                            versionBytes.write(buffer, 0, read);
                        }
                    }
                    archive.closeEntry();
                }
            }
            if (entries != expectedEntries || !main || !runtime) {
                throw new IOException("Incomplete download engine");
            }
            Matcher matcher = VERSION_LINE.matcher(
                    new String(versionBytes.toByteArray(),
                            StandardCharsets.UTF_8));
            if (!matcher.find()) {
                throw new IOException("Invalid download engine version");
            }
            String version = matcher.group(1);
            // The solver files are demanded only for the exact bundled version. Other versions are
            // still returned so the caller can compare them.
            if (VERSION.equals(version)
                    && (!solverCore || !solverLibrary)) {
                throw new IOException("Missing JavaScript solver");
            }
            return version;
        }
    }

    /**
     * Reads little-endian: bytes 0x50, 0x4b give 0x4b50.
     */
    private static int u16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long u32(byte[] data, int offset) {
        // The cast to long keeps a high bit in the upper half from turning the result negative.
        return u16(data, offset) | ((long) u16(data, offset + 2) << 16);
    }

    private static int validateDirectory(File file, int zipOffset,
            DownloadRecovery.Check cancelled)
            throws IOException, InterruptedException {
        try (RandomAccessFile archive = new RandomAccessFile(file, "r")) {
            long size = archive.length();
            // The end record is 22 bytes plus a comment of at most 65535 bytes, so only that tail
            // can hold it.
            int tail = (int) Math.min(size, 22L + 65535L);
            byte[] data = new byte[tail];
            long tailOffset = size - tail;
            archive.seek(tailOffset);
            archive.readFully(data);
            // Find the end-of-central-directory record whose comment reaches the file end.
            int eocd = -1;
            // Scans backward from the last place a 22-byte record fits. The record's comment
            // length must reach exactly to the file end, so signature bytes inside a comment are
            // rejected.
            for (int i = data.length - 22; i >= 0; i--) {
                if (u32(data, i) == 0x06054b50L
                        && i + 22 + u16(data, i + 20) == data.length) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("Missing engine ZIP directory");
            }
            int entries = u16(data, eocd + 10);
            // Requires a single-disk archive: both disk numbers zero and this disk's count equal
            // to the total. The count must lie between 3 and 20000.
            if (u16(data, eocd + 4) != 0 || u16(data, eocd + 6) != 0
                    || u16(data, eocd + 8) != entries
                    || entries < 3 || entries > 20000) {
                throw new IOException("Invalid engine ZIP directory");
            }
            long centralEnd = tailOffset + eocd;
            long central = centralEnd - u32(data, eocd + 12);
            // base is where stored offsets are counted from. With a 5-byte prefix, offsets
            // relative to the ZIP start give base 5, and offsets relative to the whole file give
            // 0.
            long base = central - u32(data, eocd + 16);
            if (central < zipOffset || (base != 0 && base != zipOffset)) {
                throw new IOException("Invalid engine ZIP offsets");
            }
            byte[] header = new byte[46];
            byte[] localHeader = new byte[4];
            long position = central;
            for (int i = 0; i < entries; i++) {
                cancelled.run();
                if (position + 46 > centralEnd) {
                    throw new IOException("Incomplete engine ZIP directory");
                }
                archive.seek(position);
                archive.readFully(header);
                // Each central header needs its signature and a start disk of zero.
                if (u32(header, 0) != 0x02014b50L
                        || u16(header, 34) != 0) {
                    throw new IOException("Invalid engine ZIP entry");
                }
                // The local header offset sits at byte 42 of the central header. Only the local
                // signature is checked there.
                long localOffset = base + u32(header, 42);
                if (localOffset < zipOffset
                        || localOffset + 30 > centralEnd) {
                    throw new IOException("Invalid engine ZIP entry offset");
                }
                archive.seek(localOffset);
                archive.readFully(localHeader);
                if (u32(localHeader, 0) != 0x04034b50L) {
                    throw new IOException("Invalid engine ZIP header");
                }
                // Steps past the fixed 46 bytes plus the name, extra and comment lengths stored at
                // 28, 30 and 32.
                position += 46 + u16(header, 28) + u16(header, 30)
                        + u16(header, 32);
            }
            // The headers must fill the declared directory size exactly.
            if (position != centralEnd) {
                throw new IOException("Invalid engine ZIP directory size");
            }
            return entries;
        }
    }
}
