/*
 * Tests FileUploader's pending-upload directory. start() trims the directory to the 20 files with
 * the newest modification times, whatever their names. The private resolveUrl, reached by
 * reflection, maps a file-name prefix to one of four configured URLs, or to null.
 */
package io.repro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which pending files the uploader keeps, and where it sends each. */
@RunWith(RobolectricTestRunner.class)
public class FileUploaderTest {
    @Rule
    public final SdkState sdk = new SdkState();

    @Test
    public void onlyTheTwentyNewestPendingFilesAreKept() throws Exception {
        File dir = ReproUtils.getPendingUploadDir();
        long now = System.currentTimeMillis();
        // names run against age, so that name order is not the order kept
        for (int i = 0; i < 22; i++) {
            // i = 0 gives log_100, the oldest file; i = 21 gives log_79, the newest.
            File file = new File(dir, "log_" + (100 - i) + ".json");
            ReproUtils.writeJsonFile(new JSONObject(), file, false);
            file.setLastModified(now - 100_000L + i * 1000L);
        }

        // The trim runs in the background, so the loop polls every 20 ms for up to 5 s until 20 or
        // fewer files remain.
        FileUploader.start();
        for (int waited = 0; dir.list().length > 20 && waited < 5000; waited += 20) {
            Thread.sleep(20);
        }

        Set<String> kept = new HashSet<>(Arrays.asList(dir.list()));
        assertEquals(20, kept.size());
        // Removing the 20 expected names, log_98 to log_79, has to leave nothing, so only the two
        // oldest went.
        for (int i = 2; i < 22; i++) {
            kept.remove("log_" + (100 - i) + ".json");
        }
        assertEquals(new HashSet<String>(), kept);
    }

    @Test
    public void theFileNameChoosesTheEndpoint() throws Exception {
        // Under root every file is writable and start() uploads none, so the choice is read directly.
        Method resolveUrl = FileUploader.class.getDeclaredMethod("resolveUrl", File.class);
        // resolveUrl is private.
        resolveUrl.setAccessible(true);
        ConfigManager.UrlConfig urls = ConfigManager.urls;
        // Saved and restored in finally, so later tests see the original URLs.
        String[] saved = {urls.getLegacyClipUrl(), urls.getCrashReportUrl(), urls.getEventChunkUrl(), urls.getLogUrl()};
        try {
            urls.setLegacyClipUrl("http://127.0.0.1:1/clips");
            urls.setCrashReportUrl("http://127.0.0.1:1/crash-logs");
            urls.setEventChunkUrl("http://127.0.0.1:1/event-chunks");
            urls.setLogUrl("http://127.0.0.1:1/logs");

            // Only the prefix counts: both .json and .deflate names resolve, while context.json
            // matches no prefix and gives null.
            assertEquals("http://127.0.0.1:1/clips", resolveUrl.invoke(null, new File("legacy_clip_20240101.json")));
            assertEquals("http://127.0.0.1:1/crash-logs", resolveUrl.invoke(null, new File("crash_1.deflate")));
            assertEquals("http://127.0.0.1:1/event-chunks", resolveUrl.invoke(null, new File("event_chunk_2.json")));
            assertEquals("http://127.0.0.1:1/logs", resolveUrl.invoke(null, new File("log_3.deflate")));
            assertNull(resolveUrl.invoke(null, new File("context.json")));
        } finally {
            urls.setLegacyClipUrl(saved[0]);
            urls.setCrashReportUrl(saved[1]);
            urls.setEventChunkUrl(saved[2]);
            urls.setLogUrl(saved[3]);
        }
    }
}
