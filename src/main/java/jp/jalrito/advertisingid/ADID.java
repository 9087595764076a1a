/*
 * Looks up the device advertising ID on a new thread and passes it as a string to the named Unity
 * object's method.
 */
package jp.jalrito.advertisingid;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

public class ADID {
	public 	static	final	void 	get(final String gameObjectName, final String methodName) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Context context = UnityPlayer.currentActivity.getApplicationContext();
				String	advertisingId = "";
				try {
					// Must run off the main thread; any exception leaves the empty string, which
					// is also what is sent when ad tracking is limited.
					AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					if (!adInfo.isLimitAdTrackingEnabled()) {
						advertisingId = adInfo.getId();
					}
				} catch (Exception e) {
				}
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, advertisingId);
			}
		}).start();
	}
}
