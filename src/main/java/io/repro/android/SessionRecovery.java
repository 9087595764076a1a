/*
 * Turns leftover session directories into event chunk files for upload. recover lists the pending
 * directories and hands each one to a SessionRecoveryTask on a shared pool. Each task skips the
 * live session and waits out any uploader still registered under the directory's name. It then
 * reads context.json, responded_at.json and every event_ file, rewrites each event's tracked_at
 * against the responded_at value, and writes one chunk, plain or deflated, into the pending upload
 * directory. Once a directory passes the existence check it is handed to deleteRecursively,
 * whether a chunk was written or not.
 */
package io.repro.android;

import compression.Compressor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import upload.EventChunkUploader;

class SessionRecovery {
    /**
     * Shared by every recover call and created with a size of 2, so tasks from all calls queue on
     * the same pool.
     */
    private static ExecutorService executor = ReproUtils.newFixedThreadPool(
            2,
            "io.repro.android.SessionRecovery");

    /**
     * Returns as soon as the tasks are queued, not when recovery ends.
     */
    static void recover() {
        File[] pendingSessionDirs = ReproUtils.listPendingRecoveryDirs();
        if (pendingSessionDirs == null || pendingSessionDirs.length == 0) {
            SdkLogger.logVerbose("SessionRecovery: Recovery Session Directory doesn't exist.");
            return;
        }

        // Checked up front because every task writes its chunk into this directory; when it is
        // missing, no task is queued and the session directories stay on disk.
        if (ReproUtils.getPendingUploadDir() == null) {
            ReproAssert.fail("pending Upload Directory doesn't exist for unknown reason.");
            return;

        }

        // One task per directory, so a failure while reading one directory only affects that
        // directory's chunk.
        for (File sessionDir : pendingSessionDirs) {
            executor.execute(new SessionRecoveryTask(sessionDir));
        }
    }

    private static class SessionRecoveryTask implements Runnable {
        private final File sessionDir;

        SessionRecoveryTask(File sessionDir) {
            this.sessionDir = sessionDir;
        }

        /**
         * Holds what loadRespondedAt reads: the value that events are converted against, and
         * whether the chunk is written deflated. Compression stays off when the key is absent.
         */
        private static class ResponseInfo {
            public Long respondedAt;
            public boolean allowDataCompression = false;
        }

        /**
         * Reads each file whose name starts with event_ as one event object. Returns null when
         * there is no such file, and an empty array when files exist but none survive; run treats
         * both cases the same way. A single event is dropped, not the whole batch, when its file
         * can't be opened, when tracked_at is missing (optString gives an empty string), when
         * conversion yields null or empty, or when put throws.
         */
        private JSONArray loadEvents(long respondedAt) {
            File[] files = sessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.startsWith("event_");
                }
            });

            if (files == null || files.length < 1) {
                SdkLogger.logVerbose("SessionRecovery: event json file doesn't exits.");
                return null;
            }

            JSONArray eventsJson = new JSONArray();
            for (File f : files) {
                try {
                    JSONObject eventJson = ReproUtils.readJson(new FileInputStream(f));
                    if (eventJson != null) {
                        String trackedAtUnixTime = eventJson.optString("tracked_at");
                        if (trackedAtUnixTime.isEmpty()) {
                            ReproAssert.fail("failed to get tracked_at from event json.");
                            continue;
                        }

                        // The stored tracked_at is replaced by what the converter returns for it
                        // together with respondedAt; the old value does not go into the chunk.
                        String trackedAt = TimeUtils.TimestampConverter.convert(trackedAtUnixTime, respondedAt);
                        if (trackedAt == null || trackedAt.isEmpty()) {
                            SdkLogger.logVerbose("SessionRecovery: failed to load json.");
                            continue;
                        }

                        eventJson.put("tracked_at", trackedAt);
                        eventsJson.put(eventJson);
                    } else {
                        SdkLogger.logVerbose("SessionRecovery: failed to load json.");
                    }
                } catch (FileNotFoundException e) {
                    SdkLogger.logVerbose("SessionRecovery: failed to load json from file.", e);
                } catch (JSONException e) {
                    SdkLogger.logVerbose("SessionRecovery: failed to load tracked_at.", e);
                }
            }

            return eventsJson;
        }

        /**
         * Requires exactly one match. A missing file, a failed listing, an unopenable file or a
         * null result from readJson all give null, which makes run delete the directory.
         */
        private JSONObject loadContext() {
            File[] files = sessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals("context.json");
                }
            });

            if (files == null || files.length != 1) {
                SdkLogger.logVerbose("SessionRecovery: context.json file doesn't exists, or multiply created");
                return null;
            }

            try {
                return ReproUtils.readJson(new FileInputStream(files[0]));
            } catch (FileNotFoundException e) {
                SdkLogger.logVerbose("SessionRecovery: failed to load json from context.json file.");
                return null;
            }
        }

        /**
         * The chunk file name embeds the session directory name. A directory named abc yields
         * event_chunk_abc.json.deflate when compressing and event_chunk_abc.json otherwise. Errors
         * are only logged, and run deletes the session directory afterwards either way.
         */
        private void writeEventChunk(final JSONObject context,
                                     final JSONArray events,
                                     boolean allowDataCompression) {
            try {
                // The puts run inside an anonymous subclass's initializer, so a JSONException they
                // throw still reaches the catch below.
                JSONObject eventChunk = new JSONObject() {{
                    put("context", context);
                    put("events", events);
                }};

                if (allowDataCompression) {
                    File saveTo = new File(
                            ReproUtils.getPendingUploadDir(),
                            "event_chunk_" + sessionDir.getName() + ".json.deflate");
                    Compressor.deflateToFile(eventChunk.toString(), saveTo);
                } else {
                    ReproUtils.writeJsonFile(eventChunk, new File(
                            ReproUtils.getPendingUploadDir(),
                            "event_chunk_" + sessionDir.getName() + ".json"), true);
                }
            } catch (JSONException e) {
                SdkLogger.logVerbose("SessionRecovery: failed to write event chunk to json", e);
                return;
            } catch (IOException e) {
                SdkLogger.logVerbose("SessionRecovery: failed to write event chunk to file", e);
                return;
            }

            SdkLogger.logVerbose("SessionRecovery: succeeded to save event chunk to file.");
        }

        /**
         * getLong throws when responded_at is missing or not numeric, so that key is mandatory,
         * while allow_data_compression is optional. Any failure returns null, and run then deletes
         * the directory.
         */
        private ResponseInfo loadRespondedAt() {
            File[] files = sessionDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.equals("responded_at.json");
                }
            });

            if (files == null || files.length != 1) {
                SdkLogger.logVerbose("SessionRecovery: responded_at.json file doesn't exists, or multiply created");
                return null;
            }

            try {
                JSONObject respondedAtJson = ReproUtils.readJson(new FileInputStream(files[0]));
                if (respondedAtJson == null) {
                    SdkLogger.logVerbose("SessionRecovery: failed to load responded_at file.");
                    return null;
                }

                ResponseInfo info = new ResponseInfo();
                info.respondedAt = respondedAtJson.getLong("responded_at");
                info.allowDataCompression = respondedAtJson.optBoolean("allow_data_compression", false);
                return info;

            } catch (FileNotFoundException e) {
                SdkLogger.logVerbose("SessionRecovery: failed to locate responded_at file.", e);
                return null;
            } catch (JSONException e) {
                SdkLogger.logVerbose("SessionRecovery: failed to get responded_at value.", e);
                return null;
            }
        }


        @Override
        public void run() {
            File currentSessionDir = Session.getSessionDir();
            if (sessionDir.equals(currentSessionDir)) {
                SdkLogger.logVerbose("SessionRecovery: current session directory was found.");
                return;
            }

            String sessionDirName = sessionDir.getName();
            EventChunkUploader uploader = ChunkUploaderRegistry.get(sessionDirName);
            if (uploader != null && uploader.isRunning()) {
                SdkLogger.logVerbose("SessionRecovery: start for waiting for EventChunkUploader's upload end.");
                uploader.setRunning(false);
                try {
                    // Waits one upload interval plus a 15 second margin; an interval of 10000 ms
                    // sleeps 25000 ms and holds one pool thread meanwhile. The registry entry is
                    // removed only after the full wait.
                    Thread.sleep(uploader.uploadIntervalMs + 15000);
                } catch (InterruptedException e) {
                    SdkLogger.logVerbose("SessionRecovery: thread was interrupted while waiting for EventChunkUploader's upload end.", e);
                    // On interruption the task returns before any deletion, so the directory stays
                    // for a later recover call.
                    return;
                }
                SdkLogger.logVerbose("SessionRecovery: finished waiting for EventChunkUploader's upload.");
                ChunkUploaderRegistry.remove(sessionDirName);
            }

            // Checked after the wait because the directory may be gone by then.
            if (!sessionDir.exists()) {
                SdkLogger.logVerbose("SessionRecovery: session dir does not exist.");
                return;
            }

            JSONObject context = loadContext();
            if (context == null) {
                SdkLogger.logVerbose("SessionRecovery: context json is null unexpectedly.");
                ReproUtils.deleteRecursively(sessionDir);
                return;
            }

            ResponseInfo respondedAt = loadRespondedAt();
            if (respondedAt == null) {
                ReproUtils.deleteRecursively(sessionDir);
                return;
            }

            // respondedAt was boxed from getLong's primitive result, so unboxing it here never
            // meets null.
            JSONArray events = loadEvents(respondedAt.respondedAt);
            if (events == null || events.length() == 0) {
                ReproUtils.deleteRecursively(sessionDir);
                return;
            }

            writeEventChunk(context, events, respondedAt.allowDataCompression);
            // Runs even when writeEventChunk only logged a failure, so the events are gone from
            // disk in that case too.
            ReproUtils.deleteRecursively(sessionDir);
        }
    }
}
