/*
 * Reserves disk space for a job by keeping a hidden reservation file in the job directory, sized
 * to the part of the budget the job's own files have not yet used. sync re-measures the job
 * directory, grows the budget when usage passes it, shrinks the reservation as real files fill it,
 * and throws storageFull when free space falls below the 64 MiB headroom. sync and close are
 * synchronized because both use the same open file.
 */
package hu.landalio.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Holds a disk-space reservation file for a job's working directory, growing the budget when the
 * job outgrows it and shrinking the reservation as the job's files take up space.
 */
final class WorkingSpace implements AutoCloseable {
    private static final long GROWTH_FLOOR = 64L * StoragePlan.MIB;
    private static final long HEADROOM = 64L * StoragePlan.MIB;
    private final File job;
    private final File reservation;
    private final RandomAccessFile hold;
    private final SpaceAllocator allocator;
    private long budget;
    private long remaining;

    /**
     * Requires free space of at least the initial budget plus the 64 MiB headroom before
     * allocating. On any failure the file is closed and deleted, so no reservation is left behind.
     */
    WorkingSpace(File job, long initialBudget, SpaceAllocator allocator) throws Exception {
        this.job = job;
        this.budget = initialBudget;
        this.allocator = allocator;
        reservation = new File(job, ".space-reservation");
        hold = new RandomAccessFile(reservation, "rw");
        try {
            if (allocator.available(hold.getFD())
                    < StoragePlan.add(initialBudget, HEADROOM)) {
                throw new AudioResult.Failure("storageFull", "");
            }
            allocator.allocate(hold.getFD(), initialBudget);
            hold.setLength(initialBudget);
            remaining = initialBudget;
        } catch (Exception e) {
            hold.close();
            reservation.delete();
            throw e;
        }
    }

    /**
     * Growth example: with a 400 MiB budget, 450 MiB used and nothing reserved, the grant is
     * max(64, 100) = 100 MiB. That needs 164 MiB free, and the budget becomes 550 MiB. Shrink
     * example: with a 400 MiB budget, 300 MiB used and 150 MiB reserved, the reservation drops to
     * 100 MiB.
     */
    synchronized void sync() throws Exception {
        long used = used(job);
        if (used > budget) {
            long grant = Math.max(GROWTH_FLOOR, budget / 4);
            long required = StoragePlan.add(used, grant);
            // Only the part of the grant not already reserved needs new space.
            long expectedHole = Math.max(0, grant - remaining);
            if (allocator.available(hold.getFD())
                    < StoragePlan.add(expectedHole, HEADROOM)) {
                throw new AudioResult.Failure("storageFull", "");
            }
            allocator.allocate(hold.getFD(), grant);
            hold.setLength(grant);
            budget = required;
            remaining = grant;
        }
        long desired = budget - used;
        if (desired < remaining) {
            hold.setLength(desired);
            remaining = desired;
        }
        if (allocator.available(hold.getFD()) < HEADROOM)
            throw new AudioResult.Failure("storageFull", "");
    }

    /**
     * Sums file sizes under the job directory, skipping the reservation file; a directory that
     * cannot be listed counts as 0.
     */
    private long used(File item) throws Exception {
        if (item.equals(reservation)) return 0;
        if (item.isFile()) return item.length();
        long total = 0;
        File[] children = item.listFiles();
        if (children != null) for (File child : children) total = StoragePlan.add(total, used(child));
        return total;
    }

    long remaining() {
        return remaining;
    }

    @Override
    public synchronized void close() throws IOException {
        try {
            hold.close();
        } finally {
            reservation.delete();
        }
    }
}
