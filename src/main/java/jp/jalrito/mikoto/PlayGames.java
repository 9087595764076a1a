/*
 * Wraps Google Sign-In configured for Play Games: a client is built from the activity's
 * server_client_id string resource, then used to start interactive sign-in or to sign out, while
 * the status check and ID-token read only consult the last signed-in account cached by
 * GoogleSignIn. Sign-in completes outside this class, in the activity's result callback for the
 * given request code, so token reads only reflect it afterwards.
 */
package jp.jalrito.mikoto;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayGames {
    public static boolean IsSignedInForPlayGames(Activity activity)
    {
        // Any stored account counts as signed in; the options it was granted with are not checked
        // here.
        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(
                    activity.getApplication().getApplicationContext());
        if (lastSignedInAccount == null)
        {
            return false;
        }
        return true;
    }

    public static void SignInForPlayGames(Activity activity, int requestCode)
    {
        GoogleSignInClient client = GetGoogleSignInClient(activity);
        // The result comes back through the activity's onActivityResult with this requestCode, and
        // the caller must handle it there.
        activity.startActivityForResult(client.getSignInIntent(), requestCode);
    }

    public static void SignOutFromPlayGames(Activity activity)
    {
        GoogleSignInClient client = GetGoogleSignInClient(activity);
        // The listener runs on a new background thread, which ends after it, and this method
        // returns before sign-out completes.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        client.signOut().addOnCompleteListener(executor,
            new OnCompleteListener<Void>()
            {
                @Override
                public void onComplete(Task<Void> task)
                {
                    if(task.isSuccessful())
                    {
                        Log.d(TAG, "SignOutFromPlayGames success");
                    }
                    else
                    {
                        Log.d(TAG, "SignOutFromPlayGames failed!");
                    }
                    executor.shutdown();
                }
            });
    }

    public static String GetPlayGamesIdToken(Activity activity)
    {
        // Returns an empty string rather than null when no account is cached.
        if(IsSignedInForPlayGames(activity) == false)
        {
            return "";
        }

        GoogleSignInAccount lastSignedInAccount = GoogleSignIn.getLastSignedInAccount(
                activity.getApplication().getApplicationContext());

        Log.d(TAG, "LastSignedInAccount");
        Log.d(TAG, "DisplayName: " + lastSignedInAccount.getDisplayName());
        Log.d(TAG, "ID:          " + lastSignedInAccount.getId());
        Log.d(TAG, "Email:       " + lastSignedInAccount.getEmail());

        return lastSignedInAccount.getIdToken();
    }

    public static GoogleSignInClient GetGoogleSignInClient(Activity activity)
    {
        Resources resources = activity.getResources();
        // The client ID is resolved by resource name at runtime; if no such string exists,
        // getIdentifier yields 0 and getString throws Resources.NotFoundException.
        int identifier = resources.getIdentifier("server_client_id", "string", activity.getPackageName());
        String clientId = resources.getString(identifier);

        Log.d(TAG, "ClientID: " + clientId);

        // requestIdToken with this client ID is what lets getIdToken on the signed-in account
        // return a token for that server.
        GoogleSignInOptions options =
                (new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN))
                .requestId()
                .requestProfile()
                .requestIdToken(clientId)
                .build();

        return GoogleSignIn.getClient(activity, options);
    }

    private static final String TAG = "PlayGames";
}
