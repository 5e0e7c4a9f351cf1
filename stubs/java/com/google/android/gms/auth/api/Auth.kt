// Stand-in for the Google sign-in service, written for this app: reads the sign-in result out of
// the Intent that comes back to onActivityResult. No Google account or network is involved.
package com.google.android.gms.auth.api

import android.content.Intent

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInResult

object Auth {

    @JvmField
    val GoogleSignInApi = SignInResultReader()

    class SignInResultReader internal constructor() {

        /**
         * Succeeds only when data carries a non-blank GoogleSignIn.EXTRA_EMAIL. A null Intent (the
         * sign-in screen was backed out of) or one without an email fails with no account.
         */
        fun getSignInResultFromIntent(data: Intent?): GoogleSignInResult {
            val email = data?.getStringExtra(GoogleSignIn.EXTRA_EMAIL)?.trim()
            if (email.isNullOrEmpty()) {
                return GoogleSignInResult(null)
            }
            return GoogleSignInResult(GoogleSignInAccount(email))
        }
    }
}
