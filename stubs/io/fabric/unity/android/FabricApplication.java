// Stand-in for the crash-reporting SDK's Unity Application: a plain Application.
package io.fabric.unity.android;

import android.app.Application;

public class FabricApplication extends Application {
}
