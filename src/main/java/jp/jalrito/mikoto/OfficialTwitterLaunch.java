/*
 * Opens the system chooser with a send intent aimed at one fixed package, carrying post text, an
 * image shared through FileProvider, or both. A request is refused when that package has no launch
 * intent or when both inputs are empty.
 */
package jp.jalrito.mikoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class OfficialTwitterLaunch {
	private static final	String	OFFICIAL_TWITTER_PACKAGE_NAME = "com.twitter.android";
	private static final	String	FILE_PROVIDER = ".fileprovider";
	private static final	String	MIME_TYPE_PNG = "image/png";
	private static final	String	MIME_TYPE_TEXT = "text/plain";

	/**
	 * Twitterがインストールされているか否かを返します。
	 */
	public	static	boolean	IsApplication() {
		final	Activity		activity = UnityPlayer.currentActivity;
		return	activity.getPackageManager().getLaunchIntentForPackage(OFFICIAL_TWITTER_PACKAGE_NAME) != null;
	}

	/**
	 * Twitterを起動します。
	 */
	public	static	boolean	Request(
			final	String		text // ツイート文
		,	final	String		imagePath	// 画像ファイルのパス
	) {
		// インストールされていなければ何もしない
		if (!IsApplication()) { return	false; }

		boolean isText = false;
		boolean isImage = false;
		if (text != null && !text.isEmpty()) {
			isText = true;
		}
		if (imagePath != null && !imagePath.isEmpty()) {
			isImage = true;
		}
		// Text・Imageどちらもなければリクエストしない
		if (!isText && !isImage) { return false; }

		final	Activity		activity = UnityPlayer.currentActivity;

		// パッケージ名を指定
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setPackage(OFFICIAL_TWITTER_PACKAGE_NAME);
		// With an image the type is PNG, even when text is also attached.
		if (isImage) {
			intent.setType(MIME_TYPE_PNG);
		} else {
			intent.setType(MIME_TYPE_TEXT);
		}

		if (isText) {
			intent.putExtra(Intent.EXTRA_TEXT, text);
		}
		if (isImage) {
			File targetFile = new File(imagePath);
			final Context context = activity.getApplicationContext();
			// The authority is the app package name plus .fileprovider and must match a provider
			// declared in the manifest; a path outside that provider's configured roots makes this
			// throw.
			Uri uri = FileProvider.getUriForFile(context,
					context.getPackageName() + FILE_PROVIDER,
					targetFile);
			if (uri != null) {
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
		}
		// Returning true means the chooser was started, not that anything was posted.
		activity.startActivity(Intent.createChooser(intent, "ポストしよう！"));

		return	true;
	}
}
