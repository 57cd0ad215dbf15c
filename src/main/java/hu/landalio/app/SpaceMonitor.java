/*
 * Runs a check every 250 ms on a daemon thread until closed. The first exception thrown by the
 * check goes to the failure callback, and the loop then ends.
 */
package hu.landalio.app;

final class SpaceMonitor implements AutoCloseable {
    private final Thread thread;

    SpaceMonitor(Check check, Failure failure) {
        thread = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    check.run();
                    Thread.sleep(250);
                }
            } catch (InterruptedException ignored) {
            } catch (Exception error) {
                failure.accept(error);
            }
        }, "yt-storage");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() {
        // Interrupts the thread, then waits for it to finish, so a check that is already running
        // is allowed to complete. If the closing thread is interrupted while waiting, it keeps
        // waiting and then restores its own interrupt flag.
        thread.interrupt();
        boolean interrupted = false;
        while (thread.isAlive()) {
            try {
                thread.join();
            } catch (InterruptedException error) {
                interrupted = true;
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    interface Check {
        void run() throws Exception;
    }

    interface Failure {
        void accept(Exception error);
    }
}
