/*
 * Gatekeeper activity that decides whether the main activity may start, and reruns that check each
 * time it comes to the front. If the manifest meta-data flag mikoto.CheckExpansionFile is false,
 * it goes straight on; otherwise it needs a readable main expansion file in the OBB directory.
 * When that file is missing or unreadable, it asks for storage read permission through an
 * explaining dialog. Each dialog's dismissal drives the next step: request, app settings or exit.
 * The permission result loops back into the same check.
 */
package jp.jalrito.mikoto;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import java.io.File;

public class FileCheckActivity extends Activity {
	private	static	final	String		TAG					= "FileCheckActivity";
	/**
	 * Passed to requestPermissions and matched in onRequestPermissionsResult; other codes go to
	 * the superclass.
	 */
	private	static	final	int			RC_PERMISSION_REQUEST = 9101;

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		// Runs on every start, so returning from the settings screen repeats the whole check.
		checkApkExtension();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case RC_PERMISSION_REQUEST:
			Log.d(TAG, "onRequestPermissionsResult");
			// Only a denial where the rationale can no longer be shown (the user chose not to be
			// asked again) leads to settings. A grant, an ordinary denial or an empty result from
			// a cancelled request reruns the check, which asks again.
			if (	grantResults.length > 0
				&&	grantResults[0] != PackageManager.PERMISSION_GRANTED
				&&	!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
			) {
				// 拒否された。
				// 「今後表示しない」をチェックされた。（パーミッションダイアログはもう表示されない）
				Log.d(TAG, "not rationale.");
				showAppSettings();
			} else {
				checkApkExtension();
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}
	}

	private void checkApkExtension() {
		// 追加データが必要か？
		try {
			final PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (!applicationInfo.metaData.getBoolean("mikoto.CheckExpansionFile")) {
				// 追加データは不要
				startApp();
				return;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// If the package info can't be read, the expansion check is skipped and the app starts
			// anyway.
			startApp();
			return;
		}

		// 追加データは必要。
		File obbFile = getMainObbFile();
		if (obbFile != null) {
			Log.d(TAG, "obb file exists.");
			// A file that is found but unreadable falls through to the permission check below.
			if (obbFile.canRead()) {
				startApp();
				return;
			}
		}

		// With read permission already held, asking cannot help a missing or unreadable file, so
		// the user is told to reinstall and the app exits.
		if (PermissionChecker.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PermissionChecker.PERMISSION_GRANTED) {
			Log.d(TAG, "unknown error.");
			suggestAppReinstall();
			return;
		}

		// ストレージパーミッションを要求する。
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setMessage("本アプリではゲームデータの一部をストレージに保存しています。この端末で本アプリを実行するにはストレージへのアクセス権限が必要になります。");
		dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// The dismiss listener fires however the dialog closes (OK, back or a touch outside), so
		// the permission request follows every closing.
		dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				requestPermission();
			}
		});
		dlgBuilder.show();
	}

	/**
	 * ストレージのパーミッションを要求します。
	 */
	private	void	requestPermission() {
		Log.d(TAG, "permission requested!.");
		ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, RC_PERMISSION_REQUEST);
	}

	/**
	 * Activity MikotoActivityを開始します。
	 */
	protected void startApp() {
		Intent intent = new Intent(this, MikotoActivity.class);
		intent.putExtras(getIntent());
		// Clearing the task replaces this activity, so back does not return here; the launching
		// intent's extras are copied along.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * メイン拡張ファイルを取得します。
	 * @return メイン拡張ファイル。見つからない場合は null
	 */
	private	File	getMainObbFile() {
		File obbDir = getObbDir();
		if (obbDir == null) {
			return	null;
		}
		File[] listFiles = obbDir.listFiles();
		if (listFiles == null) {
			return	null;
		}
		for (int i = 0; i < listFiles.length; ++i) {
			Log.d(TAG, "listFiles[" + i + "]: " + listFiles[i]);
		}
		for (File file : listFiles) {
			if (file.isFile()) {
				String fileName = file.getName();
				// Returns the first match in listFiles order, which File does not guarantee, so
				// with several main*.obb files the pick is arbitrary.
				if (fileName.startsWith("main") && fileName.endsWith(".obb")) {
					return	file;
				}
			}
		}
		return	null;
	}

	/**
	 * アプリを再インストールするように提案します。
	 */
	private	void	suggestAppReinstall() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setMessage("アプリのデータが壊れています。アプリを再インストールしてください。");
		dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				exitApp();
			}
		});
		dlgBuilder.show();
	}

	/**
	 * アプリを終了します。
	 */
	private	void	exitApp() {
		finishAndRemoveTask();
	}

	/**
	 * アプリのストレージアクセス設定を表示させます。
	 */
	private	void	showAppSettings() {
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
		dlgBuilder.setMessage("アプリの設定からストレージへのアクセス権限を許可してください。");
		dlgBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dlgBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				showAppPreference();
			}
		});
		dlgBuilder.show();
	}

	/**
	 * アプリの設定画面を開きます。
	 */
	private	void	showAppPreference() {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
}
