/*
 * Pulls a small preview frame from a content or file video URI, choosing the time from the
 * duration that MediaMetadataRetriever reports. frameTime maps a duration and optional slot index
 * to a timestamp in microseconds, and read passes it to getScaledFrameAtTime. When a frame is
 * missing it retries with the retriever's default frame, and any failure yields null instead of
 * throwing.
 */
package hu.landalio.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

final class VideoPreview {
    static final int WIDTH = 480;
    static final int HEIGHT = 270;

    static long frameTime(long durationMs) {
        // An unknown or zero duration gives -1, which lets the retriever pick its own
        // representative frame.
        if (durationMs <= 0) return -1;
        // A tenth of the duration, at most 30 seconds in, in microseconds.
        return Math.min(30_000, durationMs / 10) * 1000;
    }

    /**
     * A non-negative slot picks the middle of one of PreviewSequence.SLOTS equal segments, and
     * larger slots wrap around through floorMod. For example, with a 1000 ms duration and a ratio
     * of 0.125 the request is 125 ms, which becomes 125000 µs.
     */
    static long frameTime(long durationMs, int slot) {
        if (slot < 0) return frameTime(durationMs);
        if (durationMs <= 1) return -1;
        // Capping the duration at Long.MAX_VALUE / 1000 keeps the final conversion to microseconds
        // from overflowing.
        long bounded = Math.min(durationMs, Long.MAX_VALUE / 1000);
        double ratio = (Math.floorMod(slot, PreviewSequence.SLOTS) + 0.5) / PreviewSequence.SLOTS;
        // Clamped to the range 0 to duration minus 1 ms, so the requested time always falls inside
        // the clip.
        long requested = Math.min(bounded - 1, Math.max(0, (long) (bounded * ratio)));
        return requested * 1000;
    }

    static Bitmap read(Context context, Uri source) {
        return read(context, source, -1);
    }

    static Bitmap read(Context context, Uri source, int slot) {
        String scheme = source.getScheme();
        // Other schemes, such as http, are rejected before any descriptor is opened.
        if (!"content".equals(scheme) && !"file".equals(scheme)) return null;
        try (AssetFileDescriptor descriptor = context.getContentResolver()
                .openAssetFileDescriptor(source, "r")) {
            if (descriptor == null) return null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // A negative declared length means the length is unknown, so the whole file
                // descriptor is handed over instead of an offset and length range.
                long length = descriptor.getDeclaredLength();
                if (length >= 0) {
                    retriever.setDataSource(descriptor.getFileDescriptor(),
                            descriptor.getStartOffset(), length);
                } else {
                    retriever.setDataSource(descriptor.getFileDescriptor());
                }
                long duration;
                try {
                    duration = Long.parseLong(retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (Exception ignored) {
                    // Missing or non-numeric duration metadata becomes -1, and frameTime then
                    // returns -1.
                    duration = -1;
                }
                // A scaled frame avoids decoding a full-resolution bitmap.
                Bitmap frame = retriever.getScaledFrameAtTime(
                        frameTime(duration, slot),
                        MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        WIDTH, HEIGHT);
                // Fall back to the retriever's default frame.
                if (frame == null) frame = retriever.getScaledFrameAtTime(
                        -1, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, WIDTH, HEIGHT);
                return frame;
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
            // Unreadable or unsupported media yields no preview.
            return null;
        }
    }
}
