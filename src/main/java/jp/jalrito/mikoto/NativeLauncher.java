package jp.jalrito.mikoto;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

public class NativeLauncher {
	/**
	 * ユニークなアプリ識別子のアプリが使用できるか問い合わせます。
	 * @param packageName このぱっけーじの識別させます。
	 * @return 使用できるか結果を返します
	 */
	public	static	boolean	IsApplication(
			final	String		packageName // アプリのパッケージ識別子
	) {
		if (	packageName == null
			||	packageName.isEmpty()
		) {
			return	false;
		}
		final	Activity		activity = UnityPlayer.currentActivity;
		// Only packages with a launcher entry count as available.
		return	activity.getPackageManager().getLaunchIntentForPackage(packageName) != null;
	}

	/**
	 * ユニークなアプリ識別子のアプリを起動します。
	 * @param packageName このぱっけーじの識別させます。
	 * @param uriString アプリに開かせるURIを指定します。
	 * @return起動リクエストを行った結果を返します。起動結果ではありません。
	 */
	public	static	boolean	Request(
			final	String		packageName	// アプリのパッケージ識別子
		,	final	String		uriString	// アプリに開かせるURI
	) {
		if (	uriString == null
			||	uriString.isEmpty()
		) {
			return	false;
		}
		final	Activity		activity = UnityPlayer.currentActivity;
		final	Uri				uri	= Uri.parse(uriString);
		Intent	intent	= new Intent(Intent.ACTION_VIEW, uri);
		// A null packageName leaves the intent unrestricted, so any app that handles the URI may
		// open it.
		intent.setPackage(packageName);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// No installed app (or not the named one) can open the URI.
			return	false;
		}
		// True means startActivity was called, not that the target app opened.
		return	true;
	}
}
