/*
 * Classifies task status strings: completed plus the retryable failed, cancelled and interrupted
 * are finished, queued and running are pending, and recover turns running into interrupted.
 */
package hu.landalio.app;

final class TaskState {
    static boolean finished(String status) {
        return status.equals("completed") || retryable(status);
    }

    static boolean retryable(String status) {
        return status.equals("failed") || status.equals("cancelled")
                || status.equals("interrupted");
    }

    static boolean pending(String status) {
        return status.equals("queued") || status.equals("running");
    }

    static String recover(String status) {
        return status.equals("running") ? "interrupted" : status;
    }
}
