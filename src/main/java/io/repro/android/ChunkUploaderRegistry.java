/*
 * Keeps a process-wide synchronized map from a session directory's name to its uploader. register
 * is public, while lookup, removal and clear are package-private. Registering a name again
 * replaces the earlier uploader, and get returns null for a name never registered or already
 * removed.
 */
package io.repro.android;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import upload.EventChunkUploader;

/**
 * The running event chunk uploaders, keyed by the name of their session directory.
 */
public final class ChunkUploaderRegistry {

    private static final Map<String, EventChunkUploader> uploaders =
            Collections.synchronizedMap(new HashMap<String, EventChunkUploader>());

    public static void register(String name, EventChunkUploader uploader) {
        uploaders.put(name, uploader);
    }

    static EventChunkUploader get(String name) {
        return uploaders.get(name);
    }

    static void remove(String name) {
        uploaders.remove(name);
    }

    static void clear() {
        uploaders.clear();
    }
}
