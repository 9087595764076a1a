// Stand-in for GrowthPush's receive handler: an opened notification is handed to the callback.
package com.growthpush.handler;

import android.content.Context;
import android.content.Intent;

public class BaseReceiveHandler {
    private final Callback callback;

    public BaseReceiveHandler(Callback callback) {
        this.callback = callback;
    }

    /** Called when the user opens a push notification. */
    public void onOpen(Context context, Intent intent) {
        callback.onOpen(context, intent);
    }

    public static class Callback {
        /** Default handling of an opened notification: bring up the app's launch activity. */
        public void onOpen(Context context, Intent intent) {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (launch != null) {
                launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(launch);
            }
        }
    }
}
