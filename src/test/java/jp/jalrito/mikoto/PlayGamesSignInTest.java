/*
 * Checks MikotoActivity's Play Games sign-in flow by invoking its private methods by name through
 * call. signIn runs the whole round trip: it starts sign-in, takes the intent started for a
 * result, and answers it with a result carrying the given status, an account id and an id token.
 * It also checks that completion is reported only after that answer. Each test clears the last
 * signed-in account before the activity is built, so no sign-in from an earlier test is seen.
 */
package jp.jalrito.mikoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/** The game's scripts call MikotoActivity's private Play Games methods through JNI; here by reflection. */
@RunWith(RobolectricTestRunner.class)
public class PlayGamesSignInTest {
    private MikotoActivity activity;

    @Before
    public void start() {
        GoogleSignIn.setLastSignedInAccount(null);
        activity = Robolectric.buildActivity(MikotoActivity.class).setup().get();
    }

    /**
     * getDeclaredMethod plus setAccessible reaches the private methods; invoke passes no
     * arguments, so only no-argument methods can be called this way.
     */
    private Object call(String name) throws Exception {
        Method method = MikotoActivity.class.getDeclaredMethod(name);
        method.setAccessible(true);
        return method.invoke(activity);
    }

    /** Signs in and answers the sign-in screen with the given status; returns the request made. */
    private ShadowActivity.IntentForResult signIn(Status status) throws Exception {
        call("SignInForPlayGames");
        // Completion stays false while the sign-in screen has not answered yet.
        assertEquals(false, call("IsSignInForPlayGamesCompleted"));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent result = new Intent().putExtra(Auth.SignInApi.EXTRA_STATUS, status)
                .putExtra(Auth.SignInApi.EXTRA_ID, "g-42").putExtra(Auth.SignInApi.EXTRA_ID_TOKEN, "id-token-42");
        // RESULT_OK is sent even for failures, because the outcome is read from the status extra,
        // not from the result code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(true, call("IsSignInForPlayGamesCompleted"));
        return request;
    }

    @Test
    public void signInStartsTheSignInScreenAndASuccessSignsIn() throws Exception {
        // Status code 0 is the success case; the other tests use non-zero codes.
        ShadowActivity.IntentForResult request = signIn(new Status(0));

        assertEquals(9001, request.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, request.intent.getAction());
        assertEquals(true, call("IsSignedInForPlayGames"));
        assertEquals("id-token-42", call("GetPlayGamesIdToken"));
    }

    @Test
    public void theClientAsksForTheServerClientIdOfTheResources() throws Exception {
        // The client is checked through its sign-in intent, whose extras show the options it was
        // built with: the server client id and requests for the id and profile.
        Intent intent = ((GoogleSignInClient) call("GetGoogleSignInClient")).getSignInIntent();
        assertEquals("000000000000-placeholder.apps.googleusercontent.com", intent.getStringExtra("serverClientId"));
        assertTrue(intent.getBooleanExtra("requestId", false) && intent.getBooleanExtra("requestProfile", false));
    }

    @Test
    public void aFailureShowsTheStatusMessageOrAFallback() throws Exception {
        signIn(new Status(7, "network error"));
        // A failed status shows its own message in an alert and leaves neither a signed-in account
        // nor a token, which reads as an empty string.
        assertEquals("network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(false, call("IsSignedInForPlayGames"));
        assertEquals("", call("GetPlayGamesIdToken"));

        // A failing status without a message shows a fixed fallback text instead.
        signIn(new Status(8));
        assertEquals("不明なエラー", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void signOutForgetsTheAccount() throws Exception {
        signIn(new Status(0));
        // After sign-out the token getter goes back to the same empty string as a failed sign-in.
        call("SignOutFromPlayGames");
        assertFalse((Boolean) call("IsSignedInForPlayGames"));
        assertEquals("", call("GetPlayGamesIdToken"));
    }
}
