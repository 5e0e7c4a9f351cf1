// Stand-in for the Google sign-in service, written for this app: the outcome of one sign-in. It
// succeeds exactly when it holds an account.
package com.google.android.gms.auth.api.signin

class GoogleSignInResult(val signInAccount: GoogleSignInAccount?) {

    val isSuccess: Boolean
        get() = signInAccount != null
}
