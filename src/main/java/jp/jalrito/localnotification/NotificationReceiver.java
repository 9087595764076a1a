/*
 * Turns a received broadcast into a posted notification. Title, text, id and channel come from the
 * intent extras, and tapping opens the app's launcher activity. The app icon and a drawable named
 * notification_icon supply the images. Nothing is posted if the app's own package info cannot be
 * read.
 */
package jp.jalrito.localnotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
	@Override
	public	void	onReceive(Context context, Intent intent) {
		String		strMessage	= intent.getStringExtra("MESSAGE");
		String		strTitle	= intent.getStringExtra("TITLE");
		// Used as the notification id, so a second broadcast with the same code replaces the shown
		// notification; a missing extra gives 0.
		int			requestCode	= intent.getIntExtra("REQUEST_CODE", 0);
		String		channel		= intent.getStringExtra("CHANNEL");

		PackageManager manager = context.getPackageManager();
		Intent startActivityIntent = manager.getLaunchIntentForPackage(context.getPackageName());
		// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
		// to the launcher activity; FLAG_IMMUTABLE is required on recent Android versions.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		ApplicationInfo appInfo;
		try {
			appInfo = manager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}
		int iconId = appInfo.icon;
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), iconId);

		// (1)初期化
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
		builder.setContentIntent(pendingIntent);
		builder.setTicker("");
		builder.setContentTitle(strTitle);
		builder.setContentText(strMessage);

		// 通知エリアの表示領域を展開した時の表示モード
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setBigContentTitle(strTitle);
		style.bigText(strMessage);
		style.setSummaryText(null);
		builder.setStyle(style);
		builder.setLargeIcon(largeIcon);

		// smallIcon(必須)
		// ステータスバーに表示されるアイコン。ユーザがアプリ特定しやすいアイコンの設定がベター
		builder.setSmallIcon(context.getResources().getIdentifier("notification_icon", "drawable", context.getPackageName()));

		// 通知した時刻を設定する。
		builder.setWhen(System.currentTimeMillis());

		// 通知時の音・バイブ・ライト
		int defaults = Notification.DEFAULT_LIGHTS;
		defaults |= Notification.DEFAULT_SOUND;
		defaults |= Notification.DEFAULT_VIBRATE;
		builder.setDefaults(defaults);

		// 通知をタップしたらすぐに通知を消すようにセットする
		builder.setAutoCancel(true);

		// (3)NotificationManagerに通知させる
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = builder.build();
		// Posts on the channel id from the intent; the channel is not created here, and on Android
		// 8 and later it must already exist for the notification to show.
		notificationManager.notify(requestCode, notification);
	}
}
