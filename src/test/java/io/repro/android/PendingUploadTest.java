/*
 * Tests how files the SDK finds on disk at setup are handled: finished (read-only) files in
 * pending_upload go to the endpoint for their name prefix, crash reports come from an uncaught
 * exception on an SDK thread, session directories under pending_recovery become event chunks, and
 * the old sessions and crash_reports directories are migrated or removed. Each test resets the
 * SDK, starts a Backend through SdkTestSupport and creates pending_upload, lays out its files,
 * then calls setup with the token and polls the Backend and the file system with timeouts.
 * relaunch() models a new process start by resetting and setting up again.
 */
package io.repro.android;

import static org.junit.Assert.*;

import backend.Backend;
import backend.Backend.Endpoint;
import compression.Compressor;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Files the SDK leaves for upload: the uploader, crash reports, left-over sessions, legacy files. */
@RunWith(RobolectricTestRunner.class)
public class PendingUploadTest {
    private Backend backend;
    /**
     * The SDK's directory under the app's files dir and its pending_upload child, which the tests
     * fill and inspect.
     */
    private final File base = new File(RuntimeEnvironment.getApplication().getFilesDir(), "io.repro.android");
    private final File pending = new File(base, "pending_upload");

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.resetSdk();
        backend = SdkTestSupport.startBackend();
        // mkdirs returns false when the directory already exists, so this also checks that
        // resetSdk left no pending directory behind.
        assertTrue(pending.mkdirs());
    }

    @After
    public void tearDown() {
        backend.close();
    }

    @Test
    public void finishedFilesGoToTheirUrlsAndAreRemoved() throws Exception {
        // The name prefix picks the endpoint: crash_ to crash logs, log_ to logs, event_chunk_ to
        // event chunks, legacy_clip_ to legacy clips.
        write(new File(pending, "crash_1.json"), "{\"kind\":\"crash\"}", true);
        // A .deflate file is sent as stored, with a deflate Content-Encoding header.
        Compressor.deflateToFile("{\"kind\":\"log\"}", new File(pending, "log_1.json.deflate"));
        write(new File(pending, "event_chunk_1.json"), "{\"kind\":\"chunk\"}", true);
        write(new File(pending, "legacy_clip_1.json"), "{\"kind\":\"clip\"}", true);
        // Left writable, so it counts as still being written and is not sent.
        write(new File(pending, "log_2.json"), "{\"kind\":\"unfinished\"}", false);
        // The clip upload gets 400; the file is still removed, as the final check shows.
        backend.answerNext(Endpoint.LEGACY_CLIPS, 400, null);
        SdkTestSupport.setup(SdkTestSupport.TOKEN);

        assertEquals("crash", received(Endpoint.CRASH_LOGS, r -> true).body.getString("kind"));
        Backend.Received log = received(Endpoint.LOGS, r -> true);
        assertEquals("log", log.body.getString("kind"));
        assertEquals("deflate", log.header("Content-Encoding"));
        assertEquals(SdkTestSupport.TOKEN, log.header("X-Repro-SDK-Token"));
        // Matched by kind because the session started by setup may send chunks of its own to the
        // same endpoint.
        received(Endpoint.EVENT_CHUNKS, r -> "chunk".equals(r.body.optString("kind")));
        assertEquals(400, received(Endpoint.LEGACY_CLIPS, r -> true).status);
        // Uploaded and rejected files leave; the one still being written (writable) stays.
        assertTrue(SdkTestSupport.await(() -> Arrays.asList(pending.list()).equals(List.of("log_2.json")), 8000));
    }

    @Test
    public void aRetryableStatusKeepsTheFile() throws Exception {
        File crash = new File(pending, "crash_2.json");
        write(crash, "{\"kind\":\"crash\"}", true);
        // A single 503 for the crash upload, after which the file must remain.
        backend.answerNext(Endpoint.CRASH_LOGS, 503, null);
        SdkTestSupport.setup(SdkTestSupport.TOKEN);

        assertEquals(503, received(Endpoint.CRASH_LOGS, r -> true).status);
        // The uploader waits 10 s before its retry; the interrupt ends that wait and the loop.
        Thread[] uploader = new Thread[1];
        // Finds the uploader thread by its name prefix once it is sleeping before the retry; the
        // one-element array lets the lambda hand the thread out.
        assertTrue(SdkTestSupport.await(() -> (uploader[0] = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("io.repro.android.FileUploader")
                        && t.getState() == Thread.State.TIMED_WAITING).findFirst().orElse(null)) != null, 5000));
        assertTrue(crash.exists());
        uploader[0].interrupt();
    }

    @Test
    public void aCrashOnAnSdkThreadIsReportedAndUploadedAtTheNextStart() throws Exception {
        // setup starts a session so that, below, one of the crashes happens while it is active.
        SdkTestSupport.setup(SdkTestSupport.TOKEN);
        // The session registers its chunk uploader just after the crash reporter marks it tracked.
        assertTrue(SdkTestSupport.await(() -> Session.getSessionDir() != null
                && ChunkUploaderRegistry.get(Session.getSessionDir().getName()) != null, 8000));
        // Only the crash on the io.repro.android.Worker thread is reported; the one on the thread
        // named game leaves no report.
        crash("game");
        crash("io.repro.android.Worker");
        // The report is written deflated under pending_upload, to be sent at the next start.
        String[] reports = pending.list((dir, name) -> name.startsWith("crash_"));
        assertEquals(1, reports.length);
        assertTrue(reports[0].endsWith(".json.deflate"));

        relaunch();
        JSONObject report = received(Endpoint.CRASH_LOGS, r -> true).body;
        assertEquals("java.lang.IllegalStateException: boom", report.getString("reason"));
        // The report names the crashing thread and the exception text, and records that the
        // session was active.
        assertEquals("io.repro.android.Worker", report.getString("thread_name"));
        assertTrue(report.getBoolean("is_session_active"));
        assertEquals(1, report.getInt("insight_id"));
        // Waits for the new session to become active before the test ends.
        SdkTestSupport.awaitState(Session.SessionState.ACTIVE);
    }

    @Test
    public void aLeftOverSessionBecomesAnUploadedChunk() throws Exception {
        // Two recovery directories: one complete with context, response data and an event; the
        // other holds only context.json.
        File left = new File(base, "pending_recovery/20240101000000000");
        File broken = new File(base, "pending_recovery/20240101000000001");
        assertTrue(left.mkdirs() && broken.mkdirs());
        write(new File(left, "context.json"), "{\"session_id\":\"left-over\"}", false);
        write(new File(left, "responded_at.json"), "{\"responded_at\":1000,\"allow_data_compression\":true}", false);
        // tracked_at is epoch milliseconds; the chunk must carry it as ISO-8601 UTC text.
        write(new File(left, "event_1700000000000_000000.json"),
                "{\"name\":\"cleared\",\"type\":\"custom\",\"tracked_at\":1700000000000}", false);
        write(new File(broken, "context.json"), "{\"session_id\":\"broken\"}", false);
        SdkTestSupport.setup(SdkTestSupport.TOKEN);
        // Both directories are consumed at setup, the broken one without being sent.
        assertTrue(SdkTestSupport.await(() -> !left.exists() && !broken.exists(), 5000));

        relaunch(); // uploads the chunk if this start's uploader ran before it was written
        // Found by session id, since the new session sends chunks too.
        Backend.Received chunk = received(Endpoint.EVENT_CHUNKS,
                r -> "left-over".equals(r.body.optJSONObject("context").optString("session_id")));
        assertEquals("deflate", chunk.header("Content-Encoding"));
        JSONObject event = chunk.body.getJSONArray("events").getJSONObject(0);
        assertEquals("cleared", event.getString("name"));
        assertEquals("2023-11-14T22:13:21.000Z", event.getString("tracked_at"));
        // The directory without response data or events is never uploaded.
        assertFalse(backend.received(Endpoint.EVENT_CHUNKS).stream()
                .anyMatch(r -> "broken".equals(r.body.optJSONObject("context").optString("session_id"))));
        SdkTestSupport.awaitState(Session.SessionState.ACTIVE);
    }

    @Test
    public void legacyClipsMoveToPendingUploadAndOldFilesGo() throws Exception {
        File sessions = new File(base, "sessions");
        // Six sessions, each with a clip JSON, a movieEvents directory and a png; only clip files
        // can move.
        for (int i = 1; i <= 6; i++) {
            File session = new File(sessions, "session" + i);
            assertTrue(new File(session, "movieEvents").mkdirs());
            write(new File(session, "clip" + i + ".json"), "{\"clip\":" + i + "}", false);
            write(new File(session, "movieEvents/move.json"), "{}", false);
            write(new File(session, "frame.png"), "png", false);
        }
        File crashReports = new File(base, "crash_reports");
        assertTrue(crashReports.mkdirs());
        write(new File(crashReports, "crash.json"), "{}", false);
        SdkTestSupport.setup(SdkTestSupport.TOKEN);

        // The old sessions and crash_reports directories must both be removed.
        assertTrue(SdkTestSupport.await(() -> !sessions.exists() && !crashReports.exists(), 5000));
        // Moved clips keep their names under a legacy_clip_ prefix; no png or movieEvents file is
        // moved.
        String[] moved = pending.list();
        Arrays.sort(moved);
        // Only the last five sessions by name are kept.
        assertArrayEquals(new String[] {"legacy_clip_clip2.json", "legacy_clip_clip3.json",
                "legacy_clip_clip4.json", "legacy_clip_clip5.json", "legacy_clip_clip6.json"}, moved);
        // Waits for the session to be active before the test ends.
        SdkTestSupport.awaitState(Session.SessionState.ACTIVE);
    }

    /**
     * Polls up to 8000 ms for any request to the endpoint that matches, failing with the
     * endpoint's name, then returns the first match in arrival order.
     */
    private Backend.Received received(Endpoint endpoint, Predicate<Backend.Received> match) throws Exception {
        assertTrue(endpoint + " received nothing that matches",
                SdkTestSupport.await(() -> backend.received(endpoint).stream().anyMatch(match), 8000));
        return backend.received(endpoint).stream().filter(match).findFirst().get();
    }

    /** The app's next start, after its process ended. */
    private static void relaunch() throws Exception {
        // The reset drops the in-memory SDK state and keeps the files on disk, so the next setup
        // sees what the last run left.
        SdkTestSupport.resetSdk();
        SdkTestSupport.setup(SdkTestSupport.TOKEN);
    }

    private static void crash(String threadName) throws InterruptedException {
        // The thread throws at once, so its crash goes through the uncaught-exception handling of
        // that thread.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, threadName);
        thread.start();
        // join returns only after the thread has died, which is after its uncaught-exception
        // handler has finished.
        thread.join();
    }

    /** Writes the file; a finished one is made read-only, as the SDK marks what it has written. */
    private static void write(File file, String text, boolean finished) throws Exception {
        Files.writeString(file.toPath(), text);
        // A false result from setReadOnly fails the test; unfinished files stay writable.
        assertTrue(!finished || file.setReadOnly());
    }
}
