/*
 * Stands in for the system calls of android.system.Os that the app makes on a descriptor, which do
 * nothing under Robolectric: they are done for real on the host's descriptor.
 */
package hu.landalio.host;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructStatVfs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;

@Implements(Os.class)
public final class ShadowSystemOs {
    /** Free space of the file system that holds the app's files. */
    @Implementation
    protected static StructStatVfs fstatvfs(FileDescriptor descriptor) {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        long block = 4096;
        return new StructStatVfs(block, block, files.getTotalSpace() / block,
                files.getFreeSpace() / block, files.getUsableSpace() / block,
                0, 0, 0, 0, 0, 255);
    }

    @Implementation
    protected static StructStat fstat(FileDescriptor descriptor) throws ErrnoException {
        try {
            Map<String, Object> values = Files.readAttributes(path(descriptor), "unix:mode,size");
            return new StructStat(0, 0, (Integer) values.get("mode"), 0, 0, 0, 0,
                    (Long) values.get("size"), 0, 0, 0, 0, 0);
        } catch (IOException e) {
            throw failure("fstat", e);
        }
    }

    /**
     * The descriptor's file is opened again for these two: a host stream made on the descriptor
     * would stay attached to it, and the host's channels only ever shrink a file.
     */
    @Implementation
    protected static int pwrite(FileDescriptor descriptor, byte[] bytes, int byteOffset,
            int byteCount, long offset) throws ErrnoException {
        try (FileChannel file = FileChannel.open(path(descriptor), StandardOpenOption.WRITE)) {
            return file.write(ByteBuffer.wrap(bytes, byteOffset, byteCount), offset);
        } catch (IOException e) {
            throw failure("pwrite", e);
        }
    }

    @Implementation
    protected static void ftruncate(FileDescriptor descriptor, long length) throws ErrnoException {
        try (RandomAccessFile file = new RandomAccessFile(path(descriptor).toFile(), "rw")) {
            file.setLength(length);
        } catch (IOException e) {
            throw failure("ftruncate", e);
        }
    }

    @Implementation
    protected static void fsync(FileDescriptor descriptor) throws ErrnoException {
        try {
            descriptor.sync();
        } catch (SyncFailedException e) {
            throw failure("fsync", e);
        }
    }

    /** The host path that reaches the descriptor's open file. */
    static Path path(FileDescriptor descriptor) throws ErrnoException {
        try {
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return Path.of("/proc/self/fd/" + fd.getInt(descriptor));
        } catch (ReflectiveOperationException e) {
            throw new ErrnoException("fd", OsConstants.EBADF, e);
        }
    }

    /** The host reports a failed call by its message, which names the errno. */
    private static ErrnoException failure(String call, IOException e) {
        String message = String.valueOf(e.getMessage());
        int errno = message.contains("No space left") ? OsConstants.ENOSPC
                : message.contains("File too large") ? OsConstants.EFBIG : OsConstants.EIO;
        return new ErrnoException(call, errno, e);
    }
}
