/*
 * Reserves disk space for an open file descriptor: it reports free bytes, allocates a size and
 * truncates. The android factory supplies FileSpaceAllocator with a SystemCalls implementation
 * built on fstatvfs, fstat, StorageManager allocation, pwrite, ftruncate and fsync.
 */
package hu.landalio.app;

import android.content.Context;
import android.os.storage.StorageManager;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStatVfs;

import java.io.FileDescriptor;

interface SpaceAllocator {
    long available(FileDescriptor descriptor) throws Exception;

    void allocate(FileDescriptor descriptor, long bytes) throws Exception;

    void truncate(FileDescriptor descriptor, long bytes) throws Exception;

    default void allocate(FileDescriptor descriptor, long bytes, StorageRepository.Cancellation cancellation)
            throws Exception {
        // Cancellation is checked before and after the allocation, not during it. A cancel
        // requested mid-allocation is therefore noticed only once allocate returns.
        cancellation.check();
        allocate(descriptor, bytes);
        cancellation.check();
    }

    static SpaceAllocator android(Context context) {
        return new FileSpaceAllocator(new FileSpaceAllocator.SystemCalls() {
            final StorageManager manager = context.getSystemService(StorageManager.class);

            public long available(FileDescriptor descriptor) throws Exception {
                StructStatVfs statistics = Os.fstatvfs(descriptor);
                // Free space is available blocks times fragment size. multiplyExact throws
                // ArithmeticException instead of wrapping on overflow.
                return Math.multiplyExact(statistics.f_bavail, statistics.f_frsize);
            }

            public long length(FileDescriptor descriptor) throws Exception {
                return Os.fstat(descriptor).st_size;
            }

            public boolean regular(FileDescriptor descriptor) throws Exception {
                return OsConstants.S_ISREG(Os.fstat(descriptor).st_mode);
            }

            public void fastAllocate(FileDescriptor descriptor, long bytes) throws Exception {
                // When StorageManager is missing or cannot allocate on this descriptor, this
                // throws an ErrnoException with EOPNOTSUPP instead of allocating.
                if (manager == null || !manager.isAllocationSupported(descriptor))
                    throw new ErrnoException("allocateBytes", OsConstants.EOPNOTSUPP);
                manager.allocateBytes(descriptor, bytes);
            }

            public int write(FileDescriptor descriptor, byte[] values, int length, long offset) throws Exception {
                // pwrite writes at an absolute offset without moving the file position, and it may
                // write fewer than length bytes; the count is returned.
                return Os.pwrite(descriptor, values, 0, length, offset);
            }

            public void resize(FileDescriptor descriptor, long bytes) throws Exception {
                Os.ftruncate(descriptor, bytes);
            }

            public void flush(FileDescriptor descriptor) throws Exception {
                Os.fsync(descriptor);
            }
        });
    }
}
