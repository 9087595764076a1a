package storage;

import io.repro.android.EventModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class EventFiles {

    /**
     * The event files of a session directory in tracked order, which is their name order. Null
     * when the directory cannot be read.
     */
    public static File[] list(File sessionDir) {
        File[] files = sessionDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith(EventModel.FILE_PREFIX) && name.endsWith(EventModel.FILE_SUFFIX);
            }
        });
        if (files != null) {
            Arrays.sort(files);
        }
        return files;
    }
}
