// Stand-in for Google sign-in's options: which account fields a sign-in asks for.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    /**
     * Requests no Games scope, unlike the public one.
     */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(false, false, null);

    final boolean requestId;
    final boolean requestProfile;
    final String serverClientId;

    private GoogleSignInOptions(boolean requestId, boolean requestProfile, String serverClientId) {
        this.requestId = requestId;
        this.requestProfile = requestProfile;
        this.serverClientId = serverClientId;
    }

    public static final class Builder {
        private boolean requestId;
        private boolean requestProfile;
        private String serverClientId;

        public Builder(GoogleSignInOptions options) {
            requestId = options.requestId;
            requestProfile = options.requestProfile;
            serverClientId = options.serverClientId;
        }

        public Builder requestId() { requestId = true; return this; }

        public Builder requestProfile() { requestProfile = true; return this; }

        /**
         * Stores the id only; the public builder rejects a second, different id.
         */
        public Builder requestIdToken(String serverClientId) { this.serverClientId = serverClientId; return this; }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(requestId, requestProfile, serverClientId);
        }
    }
}
