/*
 * Unity player activity that wraps Play Games sign-in for the game. Sign-in, sign-out, token and
 * client lookups are handed to PlayGames with this activity, and the sign-in result comes back
 * through onActivityResult. A completion flag lets callers poll whether the last sign-in attempt
 * has finished, whatever its outcome.
 */
package jp.jalrito.mikoto;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;
import com.google.firebase.MessagingUnityPlayerActivity;

public class MikotoActivity extends MessagingUnityPlayerActivity {
		private	static	final	String TAG							= "MikotoActivity";
		private	static	final	int GOOGLE_SIGN_IN_REQUEST_CODE		= 9001;
		public	static			String permissionCallbackCatchGameObject = "";

		/**
		 * False from each SignInForPlayGames call until a GOOGLE_SIGN_IN_REQUEST_CODE result
		 * arrives. It is set true on success and failure alike, so it marks completion, not
		 * success.
		 */
		private	boolean		isSignInForPlayGamesCompleted			= false;

		private	boolean IsSignedInForPlayGames() {
			Log.d(TAG, "IsSignedInForPlayGames");

			return PlayGames.IsSignedInForPlayGames(this);
		}

		private	boolean IsSignInForPlayGamesCompleted() {
			Log.d(TAG, "IsSignInForPlayGamesCompleted");

			return	this.isSignInForPlayGamesCompleted;
		}

		private	void	SignInForPlayGames() {
			Log.d(TAG, "SignInForPlayGames");

			this.isSignInForPlayGamesCompleted		= false;

			// The flag is reset before the call so that a poll made while the attempt is pending
			// reports not completed.
			PlayGames.SignInForPlayGames(this, GOOGLE_SIGN_IN_REQUEST_CODE);
		}

		@Override
		protected	void	onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(TAG, "onActivityResult");

			// Results for other request codes are left to the superclass alone.
			super.onActivityResult(requestCode, resultCode, data);
			switch (requestCode) {
			case GOOGLE_SIGN_IN_REQUEST_CODE:
				// Playゲームスのログイン結果を処理する
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				Status status = result.getStatus();
				{
					Log.d(TAG, "GoogleSignInResult");
					Log.d(TAG, "StatusCode:    " + status.getStatusCode());
					Log.d(TAG, "StatusMessage: " + status.getStatusMessage());
				}
				if (result.isSuccess()) {
					// The signed in account is stored in the result.
					GoogleSignInAccount signedInAccount = result.getSignInAccount();
					Log.d(TAG, "SignInForPlayGames success");
					Log.d(TAG, "DisplayName: " + signedInAccount.getDisplayName());
					Log.d(TAG, "ID:          " + signedInAccount.getId());
					Log.d(TAG, "Email:       " + signedInAccount.getEmail());
				} else {
					// The user is not signed in. Check the error code
					// and handle it accordingly.
					Log.d(TAG, "SignInForPlayGames failure: " + status.toString());
					String	statusMessage	= status.getStatusMessage();
					// A null or empty status message is replaced by a fixed fallback text so the
					// error dialog is not blank.
					if (		statusMessage == null
						||	statusMessage.isEmpty()
					) {
						statusMessage	= "不明なエラー";
					}
					// The OK button has no listener; pressing it only dismisses the dialog.
					new AlertDialog.Builder(this)
										.setMessage(statusMessage)
										.setNeutralButton(android.R.string.ok, null)
										.show();
				}

				this.isSignInForPlayGamesCompleted	= true;
				break;
			}
		}

		private	void	SignOutFromPlayGames() {
			Log.d(TAG, "SignOutFromPlayGames");

			PlayGames.SignOutFromPlayGames(this);
		}

		/**
		 * Returns whatever PlayGames yields for this activity; nothing here checks sign-in state
		 * first.
		 */
		private	String	GetPlayGamesIdToken() {
			Log.d(TAG, "GetPlayGamesIdToken");

			return	PlayGames.GetPlayGamesIdToken(this);
		}

		private	GoogleSignInClient		GetGoogleSignInClient() {
			Log.d(TAG, "GetGoogleSignInClient");

			return	PlayGames.GetGoogleSignInClient(this);
		}
}
