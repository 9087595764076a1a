package io.repro.android;

import android.graphics.Point;
import android.util.DisplayMetrics;

/**
 * The screen size in pixels, read from the application's display metrics.
 */
final class ScreenInfo {
    private static final ScreenInfo instance = new ScreenInfo();

    static ScreenInfo getInstance() {
        return instance;
    }

    Point getSize() {
        DisplayMetrics metrics = ReproUtils.getApplication().getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}
