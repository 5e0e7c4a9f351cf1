// Stand-in for the Google sign-in service, written for this app: hands out a client whose sign-in
// Intent names the options asked for. Whoever answers that Intent (a run or a test) plays the
// sign-in service and returns an Intent carrying EXTRA_EMAIL.
package com.google.android.gms.auth.api.signin

import android.app.Activity

object GoogleSignIn {

    /** Action of the Intent that GoogleSignInClient.signInIntent returns. */
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN"

    /** Extra of the returned Intent that holds the signed-in account's email. */
    const val EXTRA_EMAIL = "email"

    /** Boolean extra of the sign-in Intent: true when the options asked for the email. */
    const val EXTRA_REQUEST_EMAIL = "requestEmail"

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        return GoogleSignInClient(activity, options)
    }
}
