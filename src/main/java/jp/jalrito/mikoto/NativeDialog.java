/*
 * Shows a native alert dialog on the UI thread at Unity's request and reports the pressed button
 * to a named Unity object and method as the string positive or negative. The last created dialog
 * is kept in a static field guarded by the class lock, so IsOpened can be polled from another
 * thread.
 */
package jp.jalrito.mikoto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.unity3d.player.UnityPlayer;

public class NativeDialog {
	/**
	 * 開かれている場合参照を保持しています。
	 */
	private	static	AlertDialog		alertDialog		= null;

	/**
	 * ネイティブのダイアログを表示させます。
	 * @param title ダイアログのタイトル
	 * @param message メッセージ
	 * @param positive 肯定的な選択を行う際のボタンの文字列
	 * @param negative 否定的な選択を行う際のボタンの文字列
	 * @param gameObjectName 選択結果を返す際のゲームオブジェクト名
	 * @param methodName 選択結果を返す際のメソッド名
	 * @return Android側で表示リクエストができたかの結果を返します
	 */
	public	static	boolean	Open(
				final	String		title
			,	final	String		message
			,	final	String		positive
			,	final	String		negative
			,	final	String		gameObjectName
			,	final	String		methodName
	) {
		final boolean isTitle			= title != null && !title.isEmpty();
		final boolean isMessage			= message != null && !message.isEmpty();
		final boolean isPositive		= positive != null && !positive.isEmpty();
		// Title, message and positive label are required; past this check isTitle, isMessage and
		// isPositive are all true.
		if (		!isTitle
			||	!isMessage
			||	!isPositive
		) {
			return	false;
		}
		final boolean isNegative		= negative != null && !negative.isEmpty();
		final boolean isGameObjectName	= gameObjectName != null && !gameObjectName.isEmpty();
		final boolean isMethodName		= methodName != null && !methodName.isEmpty();

		final	Activity		activity		= UnityPlayer.currentActivity;

		// Open returns before the dialog exists, so IsOpened can still report false right after
		// Open returns true.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(activity);
				if (isTitle) {
					dlgBuilder.setTitle(title);
				}
				if (isMessage) {
					dlgBuilder.setMessage(message);
				}
				// Without a negative button the dialog can be cancelled by back or an outside
				// touch, which sends nothing to Unity.
				dlgBuilder.setCancelable(!isNegative);
				if (isNegative) {
					dlgBuilder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isGameObjectName && isMethodName) {
								UnityPlayer.UnitySendMessage(gameObjectName, methodName, "negative");
							}
						}
					});
				}
				if (isPositive) {
					dlgBuilder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (isGameObjectName && isMethodName) {
								UnityPlayer.UnitySendMessage(gameObjectName, methodName, "positive");
							}
						}
					});
				}
				// Uses the same lock as the synchronized static IsOpened, so a poll does not see
				// the field mid-update.
				synchronized (NativeDialog.class) {
					alertDialog = dlgBuilder.create();
					alertDialog.show();
				}
			}
		});
		return	true;
	}

	/**
	 * ダイアログが開いてるか確認します。
	 * @return ダイアログが開いてるかの結果を返します。
	 */
	public	static	synchronized	boolean	IsOpened() {
		if (null == alertDialog) {
			return	false;
		}
		boolean	isShowing = alertDialog.isShowing();
		if (!isShowing) {
			// Dropping a closed dialog makes later polls return false at once without touching it.
			alertDialog = null;
		}
		return	isShowing;
	}
}
