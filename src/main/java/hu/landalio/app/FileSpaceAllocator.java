package hu.landalio.app;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Reserves real disk space through the given system calls.
 */
final class FileSpaceAllocator implements SpaceAllocator {
    interface SystemCalls {
        long available(FileDescriptor descriptor) throws Exception;

        long length(FileDescriptor descriptor) throws Exception;

        boolean regular(FileDescriptor descriptor) throws Exception;

        void fastAllocate(FileDescriptor descriptor, long bytes) throws Exception;

        int write(FileDescriptor descriptor, byte[] values, int length, long offset) throws Exception;

        void resize(FileDescriptor descriptor, long bytes) throws Exception;

        void flush(FileDescriptor descriptor) throws Exception;
    }

    private final SystemCalls calls;

    FileSpaceAllocator(SystemCalls calls) {
        this.calls = calls;
    }

    @Override
    public long available(FileDescriptor descriptor) throws Exception {
        try {
            return calls.available(descriptor);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * Makes room for bytes in all. Where the fast call is unsupported, the space from the current
     * end up to bytes is written out with zeros and flushed, so it is really taken on disk.
     */
    @Override
    public void allocate(FileDescriptor descriptor, long bytes) throws Exception {
        try {
            if (!calls.regular(descriptor)) throw new AudioResult.Failure("storageReservationUnsupported", "");
            try {
                calls.fastAllocate(descriptor, bytes);
                return;
            } catch (ErrnoException e) {
                if (e.errno != OsConstants.EOPNOTSUPP) throw e;
            }
            byte[] zeros = new byte[64 * 1024];
            for (long offset = calls.length(descriptor); offset < bytes; ) {
                int written = calls.write(descriptor, zeros, (int) Math.min(zeros.length, bytes - offset), offset);
                if (written <= 0) throw new IOException("Nothing was written");
                offset += written;
            }
            calls.flush(descriptor);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    @Override
    public void truncate(FileDescriptor descriptor, long bytes) throws Exception {
        try {
            calls.resize(descriptor, bytes);
        } catch (Exception e) {
            throw failure(e);
        }
    }

    /**
     * The exception to throw for a storage fault: a Failure or an interruption unchanged, no space
     * as storageFull, a file too large as storageFileTooLarge, anything else as storageError.
     */
    static Exception failure(Exception error) {
        if (error instanceof AudioResult.Failure || error instanceof InterruptedException) return error;
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (!(cause instanceof ErrnoException)) continue;
            int errno = ((ErrnoException) cause).errno;
            if (errno == OsConstants.ENOSPC) return new AudioResult.Failure("storageFull", error.toString());
            if (errno == OsConstants.EFBIG) return new AudioResult.Failure("storageFileTooLarge", error.toString());
        }
        return new AudioResult.Failure("storageError", String.valueOf(error));
    }
}
