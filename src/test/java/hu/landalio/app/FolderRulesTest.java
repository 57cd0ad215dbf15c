/*
 * Unit tests for four helpers: subfolder normalization and parent lookup, deletion of a job
 * directory that must not reach through symbolic links, the live-stream check on JSON metadata,
 * and whether a job directory still holds a usable recording.
 */
package hu.landalio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

public class FolderRulesTest {
    @Test
    public void subfoldersAreTrimmedJoinedAndRefusedWhenUnsafe() {
        // Segments are trimmed and empty ones dropped, so " Rock / /Album/ " yields "Rock" and
        // "Album", joined as "Rock/Album".
        assertEquals("Rock/Album", FolderPath.normalize(" Rock / /Album/ "));
        assertEquals("", FolderPath.normalize(""));
        // Sixty characters is the longest accepted name; the same name with 61 characters is
        // refused below.
        assertEquals("a".repeat(60), FolderPath.normalize("a".repeat(60)));
        // Dot and parent segments, a colon, a question mark, a control character and an overlong
        // name must each throw IllegalArgumentException; reaching fail means one was accepted.
        for (String bad : new String[]{".", "Rock/..", "a:b", "a?b", "tab\tname", "a".repeat(61)}) {
            try {
                FolderPath.normalize(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // Each of these names is refused.
            }
        }
        assertEquals("Rock", FolderPath.parent("Rock/Album"));
        // A single segment has no parent, so the result is the empty string.
        assertEquals("", FolderPath.parent("Rock"));
    }

    @Test
    public void ownedTreeIsDeletedWithoutFollowingLinks() throws Exception {
        File base = Files.createTempDirectory("owned").toFile();
        File job = new File(base, "job-1"), outside = new File(base, "outside");
        assertTrue(new File(job, "nested").mkdirs() && outside.mkdirs());
        Files.write(new File(job, "nested/part.ts").toPath(), new byte[]{1});
        Files.write(new File(outside, "keep.mp3").toPath(), new byte[]{1});
        // The link inside the job points at a sibling directory, so deletion must remove the link
        // itself and leave the sibling's file in place.
        Files.createSymbolicLink(new File(job, "link").toPath(), outside.toPath());
        FileRecovery.deleteOwnedTree(job);
        assertFalse(job.exists());
        assertTrue(new File(outside, "keep.mp3").isFile());
        // A second call on a directory that no longer exists must not throw.
        FileRecovery.deleteOwnedTree(job);
    }

    @Test
    public void onlyStreamsLiveNowAreLive() throws Exception {
        assertTrue(LivePolicy.isLive(new JSONObject().put("is_live", true)));
        assertTrue(LivePolicy.isLive(new JSONObject().put("live_status", "is_live")));
        // Only an explicit live state counts, so upcoming and finished streams are both refused.
        assertFalse(LivePolicy.isLive(new JSONObject().put("live_status", "is_upcoming")));
        assertFalse(LivePolicy.isLive(new JSONObject().put("live_status", "was_live").put("is_live", false)));
    }

    @Test
    public void onlyANonEmptyRecordingIsRetained() throws Exception {
        File job = Files.createTempDirectory("job").toFile();
        assertFalse(LiveRecovery.retained(job));
        File recording = new File(job, LiveRecovery.RECORDING);
        assertTrue(recording.createNewFile());
        // A zero-byte recording is treated like no recording; one byte is enough to keep it.
        assertFalse(LiveRecovery.retained(job));
        Files.write(recording.toPath(), new byte[]{71});
        assertTrue(LiveRecovery.retained(job));
    }
}
