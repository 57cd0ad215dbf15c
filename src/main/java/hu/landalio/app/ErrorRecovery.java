/*
 * Records a failure as a recovery event in the downloads preferences and turns error text into
 * advice. record gives each failure a fresh random id, and pending compares that id with the one
 * last passed to shown. target sorts error text into storage, live, source or engine cases, and
 * guide turns each case into an advice string.
 */
package hu.landalio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** Small helpers for the user-facing engine-repair workflow. */
final class ErrorRecovery {
    static final String EVENT = "errorRecoveryEvent";

    static void record(Context context, String error) {
        record(context, error, "");
    }

    /**
     * A null or blank error is replaced by the fileError text. A message longer than 4096
     * characters keeps its first 4096, and apply writes asynchronously.
     */
    static void record(Context context, String error, String task) {
        if (error == null || error.trim().isEmpty()) error = Texts.t(context, "fileError");
        DownloadStore.prefs(context).edit()
                .putString(EVENT, UUID.randomUUID().toString())
                .putString("errorRecoveryTask", task == null ? "" : task)
                .putString("errorRecoveryMessage",
                        error.length() > 4096 ? error.substring(0, 4096) : error)
                .apply();
    }

    /**
     * Each record makes a new event pending until shown copies its id into errorRecoveryShown;
     * when no event was ever recorded, nothing is pending.
     */
    static boolean pending(Context context) {
        SharedPreferences prefs = DownloadStore.prefs(context);
        String event = prefs.getString(EVENT, "");
        return !event.isEmpty() && !event.equals(prefs.getString("errorRecoveryShown", ""));
    }

    static void shown(Context context) {
        SharedPreferences prefs = DownloadStore.prefs(context);
        prefs.edit().putString("errorRecoveryShown", prefs.getString(EVENT, "")).apply();
    }

    /**
     * Joins the recovery advice with the menu path to the engine update, with arrows between the
     * steps.
     */
    static String guide(Context context) {
        return Texts.t(context, "recoveryAdvice") + "\n\n" +
                Texts.t(context, "recoveryLocation") + "\n" +
                Texts.t(context, "engineMenuLocation") + " → " + Texts.t(context, "engineGroup") +
                " → " + Texts.t(context, "update");
    }

    enum Target { ENGINE, STORAGE, SOURCE, LIVE }

    /**
     * Checks run in order: storage codes, then live codes, then any 4xx or 5xx status in the
     * error's failure line, then source codes, and ENGINE otherwise; "HTTP Error 404" gives
     * SOURCE.
     */
    static Target target(String error) {
        for (String code : new String[]{"storageError", "storageFull", "storageFileTooLarge",
                "storageReservationUnsupported", "reservationCleanupError",
                "storageEstimateExceeded"}) {
            if (Texts.begins(error, code)) return Target.STORAGE;
        }
        for (String code : new String[]{"liveUpcoming", "liveSourceUnavailable",
                "liveCaptureFailed", "liveTooShort", "liveUnsupported", "liveRetained"}) {
            if (Texts.begins(error, code)) return Target.LIVE;
        }
        int status = DownloadRecovery.status(error == null ? "" : error);
        // Every failed source response belongs to source/network diagnosis.
        if (status >= 400 && status < 600) return Target.SOURCE;
        for (String code : new String[]{"sourceServerError", "sourceForbidden",
                "sourceNotFound", "sourceBusy"}) {
            if (Texts.begins(error, code)) return Target.SOURCE;
        }
        return Target.ENGINE;
    }

    static String guide(Context context, String error) {
        Target target = target(error);
        if (target == Target.STORAGE) return Texts.t(context, "storageRecoveryAdvice") + "\n\n" +
                Texts.t(context, "engineMenuLocation") + " → " + Texts.t(context, "settings") +
                " → " + Texts.t(context, "storage") + " → " + Texts.t(context, "chooseStorage");
        // Only a failure that kept a playable recording gets the advice to save it with Retry.
        if (target == Target.LIVE) return Texts.begins(error, "liveCaptureFailed")
                || Texts.begins(error, "liveRetained") ? Texts.t(context, "liveRetained") : "";
        if (target == Target.SOURCE) {
            int status = DownloadRecovery.status(error == null ? "" : error);
            // Rate limits and server statuses get the server advice; for example a 503 counts as
            // server and a 403 as access.
            boolean server = status == 429 || status >= 500 ||
                    Texts.begins(error, "sourceServerError") ||
                    Texts.begins(error, "sourceBusy");
            return Texts.t(context, server ? "sourceServerAdvice" : "sourceAccessAdvice");
        }
        // Engine failures get the general repair guide.
        return guide(context);
    }
}
