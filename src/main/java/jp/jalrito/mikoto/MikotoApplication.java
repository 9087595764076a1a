/*
 * Hooks a receive handler into GrowthPush at application start so that opening a notification sets
 * a shared static flag, and a later static call turns that flag into one tracked launch event.
 */
package jp.jalrito.mikoto;

import android.content.Context;
import android.content.Intent;

import com.growthpush.GrowthPush;
import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.handler.DefaultReceiveHandler;

import io.fabric.unity.android.FabricApplication;

public class MikotoApplication extends FabricApplication
{
    /**
     * Stays false until a notification is opened, and is cleared again after each reported event.
     */
    private static boolean onOpenedByNotification = false;

    @Override
    public void onCreate()
    {
        super.onCreate();
        GrowthPush.getInstance().setReceiveHandler( new DefaultReceiveHandler( new BaseReceiveHandler.Callback()
        {

            @Override public void onOpen( final Context context, final Intent intent )
            {
                super.onOpen( context, intent );
                // 通知を開いた
                MikotoApplication.onOpenedByNotification = true;
            }
        } ) );
    }

    public static void SendLaunchViaPushNotificationEvent()
    {
        if( onOpenedByNotification )
        {
            GrowthPush.getInstance().trackEvent( "Launch via push notification" );
            // Clearing here means repeated calls send no further event until another notification
            // is opened.
            onOpenedByNotification = false;
        }
    }
}
