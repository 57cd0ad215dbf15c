/*
 * Stands in for the device's media metadata retriever, which answers null under Robolectric: it
 * reads duration, video size, rotation and frames with Debian's ffprobe and ffmpeg.
 */
package hu.landalio.host;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@Implements(MediaMetadataRetriever.class)
public final class ShadowFfmpegMetadataRetriever {
    private String input;
    private JSONObject format;
    private JSONObject video;

    @Implementation
    protected void setDataSource(String path) {
        if (!new File(path).isFile()) throw new IllegalArgumentException("No such file: " + path);
        probe(path);
    }

    /** A slice of the descriptor's file is read through ffmpeg's subfile protocol. */
    @Implementation
    protected void setDataSource(FileDescriptor descriptor, long offset, long length) {
        String path;
        try {
            path = Files.readSymbolicLink(ShadowSystemOs.path(descriptor)).toString();
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable descriptor", e);
        }
        long size = new File(path).length();
        probe(offset == 0 && length >= size ? path
                : "subfile,,start," + offset + ",end," + Math.min(size, offset + length) + ",,:" + path);
    }

    @Implementation
    protected String extractMetadata(int key) {
        try {
            switch (key) {
                case MediaMetadataRetriever.METADATA_KEY_DURATION:
                    return format.has("duration")
                            ? String.valueOf(Math.round(format.getDouble("duration") * 1000)) : null;
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH:
                    return video == null ? null : String.valueOf(video.getInt("width"));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT:
                    return video == null ? null : String.valueOf(video.getInt("height"));
                case MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION:
                    return video == null ? null : String.valueOf(rotation());
                default:
                    return null;
            }
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The frame is scaled to fit the given box with its aspect kept, turned upright as the device
     * does; a negative time asks for the first frame. Only the sync frame at or before the time is
     * taken, as the app asks for the closest sync frame; null when there is no frame there.
     */
    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int dstWidth, int dstHeight) {
        if (video == null) return null;
        try {
            boolean turned = rotation() % 180 != 0;
            int width = turned ? video.getInt("height") : video.getInt("width");
            int height = turned ? video.getInt("width") : video.getInt("height");
            double scale = Math.min((double) dstWidth / width, (double) dstHeight / height);
            int outWidth = Math.max(1, (int) Math.round(width * scale));
            int outHeight = Math.max(1, (int) Math.round(height * scale));
            byte[] rgba = run("/usr/bin/ffmpeg", "-v", "error", "-noaccurate_seek",
                    "-ss", String.valueOf(Math.max(0, timeUs) / 1e6), "-i", input,
                    "-frames:v", "1", "-vf", "scale=" + outWidth + ":" + outHeight,
                    "-f", "rawvideo", "-pix_fmt", "argb", "pipe:1");
            if (rgba.length != outWidth * outHeight * 4) return null;
            int[] colors = new int[outWidth * outHeight];
            ByteBuffer.wrap(rgba).asIntBuffer().get(colors);
            return Bitmap.createBitmap(colors, outWidth, outHeight, Bitmap.Config.ARGB_8888);
        } catch (JSONException | IOException e) {
            return null;
        }
    }

    /** The device reports clockwise degrees; ffprobe reports the display matrix counterclockwise. */
    private int rotation() throws JSONException {
        JSONArray sides = video.optJSONArray("side_data_list");
        int degrees = 0;
        for (int i = 0; sides != null && i < sides.length(); i++) {
            degrees = sides.getJSONObject(i).optInt("rotation", degrees);
        }
        return Math.floorMod(-degrees, 360);
    }

    /** The device refuses a source it cannot parse when it is set, so the probe runs here. */
    private void probe(String source) {
        try {
            JSONObject result = new JSONObject(new String(run("/usr/bin/ffprobe", "-v", "error",
                    "-show_entries", "format=duration:stream=codec_type,width,height"
                            + ":stream_disposition=attached_pic:stream_side_data=rotation",
                    "-of", "json", source), StandardCharsets.UTF_8));
            input = source;
            format = result.getJSONObject("format");
            JSONArray streams = result.optJSONArray("streams");
            video = null;
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                // A cover picture is a video stream to ffprobe but not to the device.
                if (video == null && "video".equals(stream.optString("codec_type"))
                        && stream.getJSONObject("disposition").optInt("attached_pic") == 0) {
                    video = stream;
                }
            }
        } catch (IOException | JSONException e) {
            throw new RuntimeException("setDataSource failed", e);
        }
    }

    private static byte[] run(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream stream = process.getInputStream()) {
            stream.transferTo(output);
            if (process.waitFor() != 0) throw new IOException(command[0] + " failed on the source");
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        return output.toByteArray();
    }
}
