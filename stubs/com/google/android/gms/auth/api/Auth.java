// Stand-in for Google sign-in's Auth entry point (the sign-in service can't run here). The result
// intent of a sign-in carries a Status and, on success, the account's fields as extras.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static final class SignInApi {
        public static final String EXTRA_STATUS = "googleSignInStatus";
        public static final String EXTRA_ID = "googleSignInId";
        public static final String EXTRA_DISPLAY_NAME = "googleSignInDisplayName";
        public static final String EXTRA_EMAIL = "googleSignInEmail";
        public static final String EXTRA_ID_TOKEN = "googleSignInIdToken";

        /** Reads a sign-in result intent; a successful sign-in becomes the last signed-in account. */
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            Status status = data == null ? null : (Status) data.getParcelableExtra(EXTRA_STATUS);
            if (status == null) {
                status = new Status(8, "no sign-in result");
            }
            GoogleSignInAccount account = null;
            if (status.isSuccess()) {
                account = new GoogleSignInAccount(data.getStringExtra(EXTRA_ID), data.getStringExtra(EXTRA_DISPLAY_NAME),
                        data.getStringExtra(EXTRA_EMAIL), data.getStringExtra(EXTRA_ID_TOKEN));
                GoogleSignIn.setLastSignedInAccount(account);
            }
            return new GoogleSignInResult(account, status);
        }
    }
}
