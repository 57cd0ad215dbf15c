package hu.landalio.app;

import org.json.JSONObject;

final class LivePolicy {
    /**
     * True for yt-dlp's info of a stream that is live now. An upcoming or finished stream is not.
     */
    static boolean isLive(JSONObject info) {
        return info.optBoolean("is_live") || "is_live".equals(info.optString("live_status"));
    }
}
