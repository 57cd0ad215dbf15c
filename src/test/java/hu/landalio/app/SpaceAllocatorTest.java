/*
 * Tests FileSpaceAllocator against a fake SystemCalls that records what it is asked to do, so no
 * real file is touched. The tests cover the fast allocation path, the fallback of writing bytes
 * out, and how bad descriptors, a full disk, stalled writes and a failed resize become
 * AudioResult.Failure keys. The static failure() helper must return existing failures and
 * interruptions as they are and translate I/O errors.
 */
package hu.landalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpaceAllocatorTest {
    /**
     * A file of the given length whose fast allocation fails with the given errno (0: succeeds).
     */
    static final class Calls implements FileSpaceAllocator.SystemCalls {
        /**
         * length is the fake file's current size. fast holds the byte count passed to
         * fastAllocate, and stays -1 if that call never succeeded.
         */
        long length, fast = -1;
        int fastErrno, writes, flushes;
        boolean regular = true;
        /**
         * This caps the bytes accepted per write. A chunk of 0 makes every write accept nothing,
         * which simulates a stalled write.
         */
        int chunk = Integer.MAX_VALUE;

        Calls(long length, int fastErrno) {
            this.length = length;
            this.fastErrno = fastErrno;
        }

        /**
         * Reports 1 << 30, which is 1 GiB, so no case here runs short through this check.
         */
        public long available(FileDescriptor descriptor) { return 1 << 30; }
        public long length(FileDescriptor descriptor) { return length; }
        public boolean regular(FileDescriptor descriptor) { return regular; }
        public void fastAllocate(FileDescriptor descriptor, long bytes) throws ErrnoException {
            if (fastErrno != 0) throw new ErrnoException("fallocate", fastErrno);
            fast = bytes;
        }
        /**
         * Counts each call and accepts at most chunk bytes. The size grows only when the write
         * starts at the current end, like appending; for example, with length 100 and chunk 1000,
         * a write at offset 100 makes the length 1100.
         */
        public int write(FileDescriptor descriptor, byte[] values, int count, long offset) {
            writes++;
            int written = Math.min(count, chunk);
            if (offset == length) length += written;
            return written;
        }
        public void resize(FileDescriptor descriptor, long bytes) throws ErrnoException {
            // Always fails with EFBIG, so the truncate case can only fail.
            throw new ErrnoException("ftruncate", OsConstants.EFBIG);
        }
        public void flush(FileDescriptor descriptor) { flushes++; }
    }

    private static String key(Exception error) {
        // Throws ClassCastException if the error is not an AudioResult.Failure.
        return ((AudioResult.Failure) error).key;
    }

    @Test
    public void allocationIsFastOrWrittenOut() throws Exception {
        // With fallocate succeeding, all 500,000 bytes go through fastAllocate and nothing is
        // written.
        Calls fast = new Calls(0, 0);
        new FileSpaceAllocator(fast).allocate(new FileDescriptor(), 500_000);
        assertEquals(500_000, fast.fast);
        assertEquals(0, fast.writes);

        // EOPNOTSUPP forces the write-out path. Starting from 100 bytes, writes of at most 1000
        // bytes must bring the length to exactly 200,000, followed by one flush.
        Calls written = new Calls(100, OsConstants.EOPNOTSUPP);
        written.chunk = 1000;
        new FileSpaceAllocator(written).allocate(new FileDescriptor(), 200_000);
        assertEquals(200_000, written.length);
        assertEquals(1, written.flushes);
    }

    @Test
    public void allocationFaultsBecomeStorageFailures() throws Exception {
        Calls pipe = new Calls(0, 0);
        pipe.regular = false;
        Calls full = new Calls(0, OsConstants.ENOSPC);
        Calls stuck = new Calls(0, OsConstants.EOPNOTSUPP);
        stuck.chunk = 0;
        // Keys line up with calls by index: a non-regular descriptor gives
        // storageReservationUnsupported, ENOSPC gives storageFull, and zero-byte writes give
        // storageError.
        String[] keys = {"storageReservationUnsupported", "storageFull", "storageError"};
        Calls[] calls = {pipe, full, stuck};
        for (int i = 0; i < calls.length; i++) {
            try {
                new FileSpaceAllocator(calls[i]).allocate(new FileDescriptor(), 10);
                fail(keys[i]);
            } catch (AudioResult.Failure failure) {
                assertEquals(keys[i], failure.key);
            }
        }
        try {
            // The fake resize's EFBIG must surface as storageFileTooLarge.
            new FileSpaceAllocator(new Calls(0, 0)).truncate(new FileDescriptor(), 10);
            fail();
        } catch (AudioResult.Failure failure) {
            assertEquals("storageFileTooLarge", failure.key);
        }
    }

    @Test
    public void failuresAndInterruptionsPassUnchanged() {
        AudioResult.Failure failure = new AudioResult.Failure("liveTooShort", "");
        InterruptedException interrupted = new InterruptedException();
        // An existing Failure and an InterruptedException come back as the same objects, not
        // wrapped.
        assertSame(failure, FileSpaceAllocator.failure(failure));
        assertSame(interrupted, FileSpaceAllocator.failure(interrupted));
        assertEquals("storageError", key(FileSpaceAllocator.failure(new IOException("EIO"))));
        // The errno is found in the IOException's cause, so ENOSPC there maps to storageFull,
        // while a plain IOException maps to storageError.
        assertEquals("storageFull", key(FileSpaceAllocator.failure(
                new IOException(new ErrnoException("write", OsConstants.ENOSPC)))));
    }
}
